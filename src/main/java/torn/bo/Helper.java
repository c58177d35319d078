/*
 * Static helpers for entity arrays: shared empty key and entity arrays, conversion of a collection
 * to an Entity array, and removal of nulls from an array, which uses a null count to size the
 * result.
 */
package torn.bo;

import java.util.Collection;

final class Helper {
	/**
	 * An empty entity key collection. This instance can safely be shared.
	 */
	static final Object[] emptyKeyList = new Object[0];
	
	/**
	 * An empty entity collection. This instance can safely be shared.
	 */
	static final Entity[] emptyEntityList = new Entity[0];
	
	static Entity[] asEntityArray(Collection list) {
		return (Entity[])list.toArray(new Entity[list.size()]);
	}

	/**
	 * When the array has no nulls, the same instance is returned, not a copy. For example, [a,
	 * null, b] gives a new array [a, b] of length 3 - 1 = 2, keeping the order.
	 */
	static Object[] compressArray(Object[] list) {
		int n = countNulls(list);
		if (n == 0)
			return list;

		Object[] newList = new Object[list.length-n];
		int j = 0;

		for (int i=0; i<list.length; ++i)
			if (list[i] != null)
				newList[j++] = list[i];

		return newList;
	}
	
	static Entity[] compressArray(Entity[] list) {
		int n = countNulls(list);
		if (n == 0)
			return list;
		
		Entity[] newList = new Entity[list.length-n];
		int j = 0;
		
		for (int i=0; i<list.length; ++i)
			if (list[i] != null)
				newList[j++] = list[i];

		return newList;
	}	

	/**
	 * Scans from the end and counts null slots; an empty array gives 0.
	 */
	static final int countNulls(Object[] list) {
		int n = 0;

		for (int i=list.length-1; i>=0; --i)
			if (list[i] == null)
				++n;

		return n;
	}
}
