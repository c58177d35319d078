package torn.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

	/** A read-only view of the array; an empty list for null. */
	public static List asUnmodifiableList(Object[] array) {
		if( array == null )
			return Collections.EMPTY_LIST;
		return Collections.unmodifiableList(Arrays.asList(array));
	}

	/** A new collection of the elements of a that are not in b, in the order of a. */
	public static Collection difference(Collection a, Collection b) {
		Set excluded = new HashSet(b);
		Collection result = new ArrayList(a.size());
		for(Iterator it = a.iterator(); it.hasNext();) {
			Object o = it.next();
			if( !excluded.contains(o) )
				result.add(o);
		}
		return result;
	}

	public static Collection singleton(Object o) {
		return Collections.singleton(o);
	}

	public static boolean contains(Object[] array, Object o) {
		for(int i = 0; i < array.length; i++) {
			if( o == null ? array[i] == null : o.equals(array[i]) )
				return true;
		}
		return false;
	}
}
