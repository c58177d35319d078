/*
 * Keeps entities per cache in a map from key to reference, while every reference of every instance
 * also sits in one static, circular, doubly linked recency queue headed by a sentinel. Creating a
 * reference, or reading it through get(), puts it at the front; clearing it unlinks it and lowers
 * the shared count. sweepCache marks everything past the newest survivorsCount entries, then walks
 * from the oldest end and evicts only the marked references its own instance owns, returning their
 * entities.
 */
package torn.bo.cache;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

import torn.bo.Entity;
import torn.bo.EntityReference;
import torn.bo.util.BOUtils;

/**
 * A cache keeping the most recently used objects. Objects are disposed in delayed
 * sweeps when their total count exceeds the threshold, or when removed directly.
 */
public class SweepableCache extends Cache {

    /**
     * Taken only around idCounter in the constructor.
     */
    private static final Object lock = new Object();
    private static final QueuedEntityReference lruQueueHead = new QueuedEntityReference();
    private static int totalCount = 0;
    /**
     * True while the markedToSweep flags match the current queue order; adding, reordering or
     * clearing any reference sets it false, so the next sweep re-marks.
     */
    private static boolean queueMarkedForSweep = true;
    /**
     * With stale marks, a sweep starts once totalCount exceeds this value, and it keeps the newest
     * survivorsCount references.
     */
    private static int sweepThreshold = 2000;
    private static int survivorsCount = 1000;
    private static int idCounter = 0;

    private int id;
    HashMap cache;

    private Collection exportKeys;
    private Collection exportObjects;

    public SweepableCache() 
    {
        // HashMap rounds capacity 503 up to a 512-bucket table, and load factor 1.0 delays
        // resizing until there are more than 512 entries.
        this.cache = new HashMap(503, 1.0f);
        this.exportKeys = Collections.unmodifiableCollection(cache.keySet());
        // Read-only view that yields entities rather than references; each next() goes through
        // get(), so iterating moves every visited entry to the front of the shared queue.
        this.exportObjects = new AbstractCollection()
        {
            public int size()
            {
                return cache.size();
            }

            public Iterator iterator()
            {
                return new Iterator()
                {
                    final Iterator valueIterator = cache.values().iterator();

                    public Object next()
                    {
                        if (!valueIterator.hasNext())
                            throw new NoSuchElementException();

                        return ((QueuedEntityReference)valueIterator.next()).get();
                    }

                    public boolean hasNext()
                    {
                        return valueIterator.hasNext();
                    }

                    public void remove()
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };

        synchronized (lock) 
        {
            // Each reference stores this id as parentId, so a sweep can tell its own references
            // from those of other instances in the shared queue.
            this.id = idCounter++;
        }
    }


    public EntityReference getReference(Entity e)
    {
        QueuedEntityReference temp = (QueuedEntityReference)cache.get(e.getKey());
        
        // A miss yields the shared empty reference, never null.
        return temp != null ? temp : EntityReference.empty;
    }

    
    public Entity getByKey(Object key)
    {
        QueuedEntityReference temp = (QueuedEntityReference)cache.get(key);
        
        return temp != null ? temp.get() : null;
    }

    
    public Collection objects() 
    {
        return exportObjects;
    }

    public Collection keys() 
    {
        return exportKeys;
    }

    public void add(Entity entity)
    {
        // The new reference goes to the queue front; a replaced one is cleared so it leaves the
        // queue and totalCount drops by one.
        QueuedEntityReference old = (QueuedEntityReference)cache.put(entity.getKey(), new QueuedEntityReference(entity, id));

        if (old != null)
            old.clear();
    }

    public void addAll(Collection collection) 
    {
        if (collection.isEmpty())
            return;

        Iterator it = collection.iterator();

        while (it.hasNext()) 
        {
            Entity temp = (Entity)it.next();
            add(temp);
        }
    }

    public void remove(Entity entity)
    {
        removeByKey(entity.getKey());
    }

    public void removeAll(Collection collection)
    {
        if (collection.isEmpty())
            return;

        removeAllByKeys(BOUtils.keysOf(collection));
    }

    public void removeByKey(Object key)
    {
        // Clearing before removal unlinks the reference from the queue; dropping only the map
        // entry would leave it counted and linked.
        QueuedEntityReference temp = (QueuedEntityReference)cache.get(key);

        if (temp != null)
            temp.clear();

        cache.remove(key);
    }

    public void removeAllByKeys(Collection keys) 
    {
        if (keys.isEmpty())
            return;

        Iterator it = keys.iterator();

        while (it.hasNext()) 
        {
            QueuedEntityReference temp = (QueuedEntityReference)cache.get(it.next());

            if (temp != null)
                temp.clear();
        }

        // Each key's reference was already cleared above, so the bulk removal only drops map
        // entries.
        cache.keySet().removeAll(keys);
    }

    public void clear()
    {
        Iterator it = cache.values().iterator();

        while (it.hasNext())
            ((QueuedEntityReference)it.next()).clear();

        cache.clear();
    }

    /**
     * Walks from newest to oldest: with survivorsCount 1000 and 1500 queued, positions 1001 to
     * 1500 are marked and the rest are unmarked.
     */
    private void markForSweep()
    {
        int count = 0;
        QueuedEntityReference ref = lruQueueHead.next;

        while (ref != lruQueueHead) 
        {
            count++;
            ref.markedToSweep = count > survivorsCount;
            ref = ref.next;
        }
    }

    public Entity[] sweepCache()
    {
        // With fresh marks, a sweep is skipped at or below survivorsCount; with stale marks, at or
        // below sweepThreshold. With the defaults, 2001 stale references re-mark and proceed,
        // while 1500 return an empty array.
        if (queueMarkedForSweep && totalCount <= survivorsCount || !queueMarkedForSweep && totalCount <= sweepThreshold)
            return new Entity[0];

        if (!queueMarkedForSweep)
            markForSweep();

        Collection sweepedObjects = new LinkedList();
        QueuedEntityReference ref = lruQueueHead.prev;
        QueuedEntityReference temp;

        // Marked references form a run at the oldest end, and the sentinel is never marked, so the
        // walk stops at it at the latest. Entries owned by other instances are stepped over but
        // stay marked and linked.
        while (ref.markedToSweep) 
        {
            // The predecessor is saved first because clear() nulls prev.
            temp = ref.prev;

            if (ref.parentId == id) 
            {
                Entity entity = ref.entity;

                sweepedObjects.add(entity);
                cache.remove(entity.getKey());
                ref.clear();
            }

            ref = temp;
        }

        // The marks stay valid after this sweep, so another instance sweeping next reuses them and
        // evicts its own marked entries without re-marking.
        queueMarkedForSweep = true;

        return (Entity[])sweepedObjects.toArray(new Entity[sweepedObjects.size()]);
    }



    public static void setParameters(int sweepThreshold, int minSurvivorsCount)
    {
        SweepableCache.sweepThreshold = sweepThreshold;
        SweepableCache.survivorsCount = minSurvivorsCount;
    }

    
    // Reference kept in the LRU queue shared by all sweepable caches
    static class QueuedEntityReference extends EntityReference
    {
        private Entity entity;
        private int parentId;
        private QueuedEntityReference prev;
        private QueuedEntityReference next;
        private boolean markedToSweep;

        /**
         * Sentinel constructor: it links to itself as an empty ring, and parentId -1 matches no
         * instance id.
         */
        public QueuedEntityReference() {
            this.entity = null;
            this.parentId = -1;
            this.prev = this;
            this.next = this;
        }

        public QueuedEntityReference(Entity entity, int parentId)
        {
            this.entity = entity;
            this.parentId = parentId;
            // Inserts right after the sentinel, as the newest entry.
            prev = lruQueueHead;
            next = lruQueueHead.next;
            prev.next = this;
            next.prev = this;
            queueMarkedForSweep = false;
            totalCount++;
        }

        public Entity get()
        {
            // A cleared reference returns null without touching its links, which clear() has
            // nulled.
            if (entity == null)
                return null;

            // Skipped when the entry is already newest, so repeated reads of it leave the marks
            // valid.
            if (lruQueueHead.next != this) 
            {
                prev.next = next;
                next.prev = prev;
                prev = lruQueueHead;
                next = lruQueueHead.next;
                prev.next = this;
                next.prev = this;
                queueMarkedForSweep = false;
            }

            return entity;
        }

        /**
         * Returns the entity without moving it in the queue or invalidating the marks.
         */
        public Entity getDirectly()
        {
            return entity;
        }


        public void clear()
        {
            prev.next = next;
            next.prev = prev;
            prev = null;
            next = null;
            // After this, get() and getDirectly() return null.
            entity = null;
            queueMarkedForSweep = false;
            totalCount--;
        }
    }
}
