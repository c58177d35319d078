/*
 * Keeps a compact list of entity keys, each paired at the same index with an optional entity
 * reference, in two parallel arrays that grow on demand. Callers add keys alone or whole entities,
 * then attach references later with setObject or put. A slot whose reference is missing, or whose
 * entity is discarded, counts as dangling, and the dangling-key queries report such keys so they
 * can be resolved. Removal shifts later entries left, so the order of addition is kept.
 */
package torn.bo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This is a class used internally in a parent object. The purpose of this
 * class is to hold the objects that are part of a many-to-one
 * things pointing to the parent object and the parent object has no direct way
 * to get hold of them. We assume there are plenty of them and we need to keep
 * the footprint of such a list minimized.
 */
final class EntityStubList {

	/**
	 * Slot i of keyList and slot i of refList describe the same entry; only the first size slots
	 * hold data.
	 */
	private Object[] keyList;
	private EntityReference[] refList;
	private int size;
	private int capacity;

	public EntityStubList() {
		this(5);
	}

	/**
	 * Keys stay in place, so every entry becomes dangling until setObject or put restores its
	 * reference.
	 */
	public void clearReferences() {		
		for (int i=size-1; i>=0; --i)
			refList[i] = null;
	}	
	
	public EntityStubList(int capacity) {
		this.keyList = new Object[capacity];
		this.refList = new EntityReference[capacity];
		this.size = 0;
		this.capacity = capacity;
	}
	
	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	public Object getKey(int i) {
		return keyList[i];
	}
	
	public Entity getEntity(int i) {
		EntityReference ref = refList[i];
		if (ref == null)
			return null;

		Entity entity = ref.get();

		// Clearing a discarded entity's slot means later lookups return null at once; null is
		// returned both for an unresolved and a discarded entity.
		if (entity != null && entity.getState() == Entity.DISCARDED) {
			refList[i] = null;
			return null;
		}

		return entity;		
	}

	public void setObject(int i, Entity entity) {
		refList[i] = entity.getReference();
	}

	public Object[] getKeys() {
		Object[] keys = new Object[size];
		System.arraycopy(keyList, 0, keys, 0, size);
		return keys;
	}

	public int getDanglingKeysCount() {
		int n = 0;

		for (int i=size-1; i>=0; --i)
			if (getEntity(i) == null)
				++n;

		return n;
	}

	/**
	 * Returns null rather than an empty list when no key dangles.
	 */
	public List getDanglingKeys() {
		List keys = null;

		for (int i=0; i<size; ++i) {
			if (getEntity(i) == null) {
				if (keys == null)
					keys = new ArrayList(size);

				keys.add(keyList[i]);
			}
		}

		return keys;
	}

	/**
	 * This method will only gather dangling keys from the vecinity (left and
	 * right) of a given index passed as parameter.
	 */
	public List getDanglingKeys(int vecinity, int limit) {
		// Scans outward from the given index, alternating left then right; with vecinity 2 and
		// size 5 the order is 2, 3, 1, 4, 0, stopping once limit dangling keys are found.
		ArrayList list = new ArrayList();

		int i = vecinity;
		int j = vecinity+1;

		while (i >= 0 || j < size) {
			if (i >= 0) {
				if (getEntity(i) == null) {
					list.add(keyList[i]);
					if (--limit == 0)
						break;
				}

				--i;
			}

			if (j < size) {
				if (getEntity(j) == null) {
					list.add(keyList[j]);
					if (--limit == 0)
						break;
				}

				++j;
			}
		}

		return list;
	}

	public Entity[] getEntities() {
		Entity[] entities = new Entity[size];

		for (int i=0; i<size; ++i)
			entities[i] = getEntity(i);

		return entities;
	}
	
	public void addKey(Object key) {
		ensureCapacity(size+1);		
		keyList[size] = key;
		refList[size] = null;
		++size;
	}

	public void addKeys(Collection keys) {
		// Space for the whole collection is reserved once, so the loop never grows the arrays.
		ensureCapacity(size+keys.size());		
		
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			keyList[size] = it.next();
			refList[size] = null;
			++size;
		}
	}
	
	public void addObject(Entity entity) {
		ensureCapacity(size+1);		
		keyList[size] = entity.getKey();		
		refList[size] = entity.getReference();
		++size;
	}

	public void addObjects(Collection entities) {
		ensureCapacity(size+entities.size());		
		
		Iterator it = entities.iterator();
		while (it.hasNext()) {
			Entity entity = (Entity)it.next();
			keyList[size] = entity.getKey();		
			refList[size] = entity.getReference();
			++size;
		}		
	}
	
	public void addObjects(Entity[] array) {
		ensureCapacity(size+array.length);
		
		for (int i=0; i<array.length; ++i) {
			Entity entity = array[i];
			keyList[size] = entity.getKey();
			refList[size] = entity.getReference();
			++size;
		}
	}

	private void ensureCapacity(int toMeet) {
		if (toMeet <= capacity)
			return;

		// Grows by half plus one, so capacity 5 becomes 8; if that is still short, as when adding
		// 10 keys to 5, the needed size is used instead.
		int n = capacity*3/2+1;

		if (n < toMeet)
			n = toMeet;

		Object[] nkl = new Object[n];
		EntityReference[] nrl = new EntityReference[n];

		System.arraycopy(keyList, 0, nkl, 0, size);
		System.arraycopy(refList, 0, nrl, 0, size);
		keyList = nkl;
		refList = nrl;
		capacity = n;
	}

	public void clear() {		
		for (int i=size-1; i>=0; --i) {
			keyList[i] = null;
			refList[i] = null;
		}
		
		size = 0;		
	}

	public boolean contains(Entity entity) {
		return containsKey(entity.getKey());
	}

	public boolean containsKey(Object key) {
		// Scanning from the end returns the last match when a key occurs more than once.
		for (int i=size-1; i>=0; --i)
			if (keyList[i].equals(key))
				return true;
			
		return false;
	}

	public boolean removeKey(Object key) {
		for (int i=size-1; i>=0; --i)
			if (keyList[i].equals(key)) {
				removeAtIndex(i);
				return true;
			}

		return false;
	}

	public void removeAtIndex(int index) {
		// Shifting later entries down keeps the remaining order and the two arrays aligned.
		for (int i=index; i<size-1; ++i) {
			keyList[i] = keyList[i+1];
			refList[i] = refList[i+1];
		}

		// The freed last slot is nulled so the array does not keep the old key and reference
		// reachable.
		keyList[size-1] = null;
		refList[size-1] = null;
		--size;
	}
	
	public int indexOf(Entity entity) {
		return indexOfByKey(entity.getKey());
	}

	public int indexOfByKey(Object key) {
		for (int i=size-1; i>=0; --i)
			if (keyList[i].equals(key))
				return i;
		return -1;
	}
	
	/**
	 * Only refreshes the reference of a key already present; an entity whose key is absent is
	 * ignored, not added.
	 */
	public void put(Entity entity) {
		int i = indexOfByKey(entity.getKey());
		if (i != -1)
			refList[i] = entity.getReference();
	}
}
