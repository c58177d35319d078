/*
 * Keeps every added entity in a HashMap from entity key to a GenericEntityReference, so entries
 * persist until they are removed or cleared. Removal clears the stored reference first, so handles
 * given out by getReference report null afterwards. keys() and objects() are read-only live views
 * over the map, and sweepCache never evicts anything.
 */
package torn.bo.cache;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

import torn.bo.Entity;
import torn.bo.EntityReference;
import torn.bo.util.BOUtils;

/**
 * A cache designed to keep any object added to it until removed directly.
 */
public class PersistentCache extends Cache 
{
    HashMap cache;
    private Collection exportKeys;
    private Collection exportObjects;
            
    public PersistentCache() 
    {
        // Load factor 1.0 lets the table fill to its capacity (500, which HashMap rounds up to
        // 512) before it first resizes.
        this.cache = new HashMap(500, 1.0f);
        this.exportKeys = Collections.unmodifiableCollection(cache.keySet());
        // Live view that dereferences each stored reference as it iterates; removal through the
        // view or its iterator is refused.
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
                        
                        return ((EntityReference)valueIterator.next()).get();
                    }

                    public boolean hasNext() {
                        return valueIterator.hasNext();
                    }

                    public void remove() 
                    {
                        throw new UnsupportedOperationException();
                    }
                };
            }
        };
    }


    public EntityReference getReference(Entity e) 
    {
        EntityReference temp = (EntityReference)cache.get(e.getKey());
        
        // An entity that is not in the cache gets the shared empty reference instead of null.
        return temp != null ? temp : GenericEntityReference.empty;
    }

    
    public Entity getByKey(Object key) 
    {
        EntityReference temp = (EntityReference)cache.get(key);
        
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
        // A second add under the same key replaces the old reference without clearing it.
        cache.put(entity.getKey(), new GenericEntityReference(entity));
    }

    public void addAll(Collection collection) 
    {
        if (collection.isEmpty())
            return;
        
        Iterator it = collection.iterator();
        
        while(it.hasNext()) 
        {
            Entity temp = (Entity)it.next();
            cache.put(temp.getKey(), new GenericEntityReference(temp));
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
        // The cast holds because add and addAll store only GenericEntityReference values.
        GenericEntityReference temp = (GenericEntityReference)cache.get(key);
        
        if (temp != null)
            temp.clear();
        
        cache.remove(key);
    }

    public void removeAllByKeys(Collection keys) 
    {
        if (keys.isEmpty())
            return;
        
        Iterator it = keys.iterator();
        
        while(it.hasNext()) 
        {
            GenericEntityReference temp = (GenericEntityReference)cache.get(it.next());
            
            if (temp != null)
                temp.clear();
        }
        
        // References are cleared first, then all keys are removed in one bulk call; keys that are
        // not present are ignored.
        cache.keySet().removeAll(keys);
    }

    public void clear()
    {
        // Every reference is cleared before the map is emptied, so outstanding handles stop
        // returning entities.
        Iterator it = cache.values().iterator();

        while(it.hasNext())
            ((GenericEntityReference)it.next()).clear();
        
        cache.clear();
    }

    public Entity[] sweepCache() 
    {
        // Entries stay until they are removed explicitly, so a sweep evicts nothing.
        return new Entity[0];
    }
}
