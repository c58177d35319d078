/*
 * Abstract contract for an entity cache keyed by each entity's key, offering lookup, bulk add and
 * remove, reference handles and sweeping.
 */
package torn.bo.cache;

import java.util.Collection;

import torn.bo.Entity;
import torn.bo.EntityReference;

public abstract class Cache {

    public abstract Entity getByKey(Object key);
    public abstract Collection objects();
    public abstract Collection keys();

    public abstract void add(Entity entity);
    public abstract void addAll(Collection collection);
    public abstract void remove(Entity entity);
    public abstract void removeAll(Collection collection);
    public abstract void removeByKey(Object key);
    public abstract void removeAllByKeys(Collection keys);
    public abstract void clear();
    public abstract EntityReference getReference(Entity e);
    /**
     * Hook for implementation-specific eviction; PersistentCache's version evicts nothing and
     * returns an empty array.
     */
    public abstract Entity[] sweepCache();
}
