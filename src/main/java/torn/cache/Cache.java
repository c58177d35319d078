package torn.cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A key/value cache. Values are held through soft references: under memory
 * pressure the collector may drop them, and get() then answers null as for
 * a key never put, so callers must be able to recompute the value.
 */
public class Cache {

	private final HashMap map = new HashMap();
	private final ReferenceQueue queue = new ReferenceQueue();

	public synchronized Object get(Object key) {
		expunge();
		Value value = (Value)map.get(key);
		return value == null ? null : value.get();
	}

	public synchronized void put(Object key, Object value) {
		expunge();
		map.put(key, new Value(key, value, queue));
	}

	public synchronized void remove(Object key) {
		expunge();
		map.remove(key);
	}

	/** Removes the entries whose values have been collected. */
	private void expunge() {
		Value value;
		while( (value = (Value)queue.poll()) != null ) {
			if( map.get(value.key) == value )
				map.remove(value.key);
		}
	}

	private static class Value extends SoftReference {
		final Object key;

		Value(Object key, Object value, ReferenceQueue queue) {
			super(value, queue);
			this.key = key;
		}
	}
}
