/*
 * Builds Accessor objects that read and write one slot of the entities in a container. The slot is
 * either a slot of the entity itself or a slot reached by following reference slots through other
 * containers. A slot can be named by index, by id, by an array of either, or by a dot-separated
 * string. Ids and strings are resolved to index paths through the container metadata, and each hop
 * finds the next metadata through the module's relation for the reference slot. The type of the
 * last slot picks the accessor class, and indirect accessors walk the reference chain before
 * touching that slot.
 */
package torn.bo.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import torn.bo.Accessor;
import torn.bo.DBException;
import torn.bo.DatabaseModule;
import torn.bo.Entity;
import torn.bo.EntityCollection;
import torn.bo.EntityContainer;
import torn.bo.EntityRef;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.util.TextUtils;

public class AccessorGenerator
{
    /**
     * All three come from the container at construction, and metaData describes the slots that
     * single indexes and the first element of a path refer to.
     */
    private final DatabaseModule module;
    private final EntityContainer container;
    private final EntityMetaData metaData;

    /**
     * Rejects a null container and a container without a module, because reference paths are
     * resolved through the module's relations.
     */
    public AccessorGenerator(EntityContainer container)
    {
        if(container == null)
            throw new IllegalArgumentException();
        if(container.getModule() == null)
            throw new IllegalArgumentException();

        this.container = container;
        this.module = container.getModule();
        this.metaData = container.getMetaData();
    }

    /**
     * Follows a reference or collection slot to the container on the far side of its relation: the
     * slot's relation id selects the relation in the module, and the opposite of the slot's
     * relation side selects which container of it is returned.
     */
    private EntityContainer getReferencedContainer(SlotMetaData slotMetaData)
    {
        return module.getRelation(slotMetaData.getRelationId()).getContainer(slotMetaData.getRelationSide().other());
    }

    /**
     * Name of a direct accessor: the string form of the slot id at that index in this container's
     * metadata.
     */
    private String createName(int slotIndex)
    {
        return metaData.getSlotId(slotIndex).toString();
    }

    /**
     * Builds a dotted name for an index path, switching metadata at each hop so each index is
     * looked up in the container it belongs to; for path {2, 0} the first id comes from this
     * container and the second from the container referenced by slot 2.
     */
    private String createName(int[] path)
    {
        StringBuffer buffer = new StringBuffer(10 * path.length);
        EntityMetaData metaData = this.metaData;
        int lastIndex = path.length - 1;
        for(int i = 0; i < lastIndex; i++)
        {
            buffer.append(metaData.getSlotId(path[i])).append(".");
            metaData = getReferencedContainer(metaData.getSlotMetaData(path[i])).getMetaData();
        }

        // The last index is the target slot, so it is appended after the loop and gets no trailing
        // dot.
        buffer.append(metaData.getSlotId(path[lastIndex]));

        return new String(buffer);
    }

    /**
     * Same dispatch as createAccessor(int) for paths longer than one; slotMetaData must describe
     * the last slot, taken from the metadata of the container reached at the end of the walk, and
     * any other slot type throws IllegalArgumentException.
     */
    private Accessor createIndirectAccessor(int[] path, SlotMetaData slotMetaData)
    {
        SlotType slotType = slotMetaData.getType();
        if(slotType == SlotType.FIELD)
            return new IndirectFieldAccessor(path, slotMetaData.getJavaClass());
        else if(slotType == SlotType.LOB)
            return new IndirectLobAccessor(path, slotMetaData.getJavaClass());
        else if(slotType == SlotType.REFERENCE)
            return new IndirectObjectAccessor(path);
        else if(slotType == SlotType.COLLECTION)
            return new IndirectCollectionAccessor(path);
        else
            throw new IllegalArgumentException();
    }

    /**
     * Picks the direct accessor class from the slot type; field and LOB accessors report the Java
     * class from the slot metadata, while reference and collection accessors report Entity and
     * Collection.
     */
    public Accessor createAccessor(int slotIndex)
    {
        SlotMetaData slotMetaData = metaData.getSlotMetaData(slotIndex);
        SlotType slotType = slotMetaData.getType();

        if(slotType == SlotType.FIELD)
            return new FieldAccessor(slotIndex, slotMetaData.getJavaClass());
        else if(slotType == SlotType.LOB)
            return new LobAccessor(slotIndex, slotMetaData.getJavaClass());
        else if(slotType == SlotType.REFERENCE)
            return new ObjectAccessor(slotIndex);
        else if(slotType == SlotType.COLLECTION)
            return new CollectionAccessor(slotIndex);
        else
            throw new IllegalArgumentException();
    }

    /**
     * A one-element path is the direct case. Longer paths walk the metadata through each
     * intermediate slot only to learn the type of the last slot; the accessor itself keeps the
     * whole index path.
     */
    public Accessor createAccessor(int[] path)
    {
        if(path.length == 1)
            return createAccessor(path[0]);

        EntityMetaData metaData = this.metaData;
        int lastIndex = path.length - 1;

        for(int i = 0; i < lastIndex; i++)
            metaData = getReferencedContainer(metaData.getSlotMetaData(path[i])).getMetaData();

        return createIndirectAccessor(path, metaData.getSlotMetaData(path[lastIndex]));
    }

    public Accessor createAccessor(Object slotId)
    {
        return createAccessor(metaData.getSlotIndex(slotId));
    }

    /**
     * Converts ids to indexes hop by hop, because each id after the first must be resolved in the
     * metadata of the container referenced by the previous slot; for ids {a, b}, a is looked up
     * here and b in the container that slot a refers to.
     */
    public Accessor createAccessor(Object[] slotIdPath)
    {
        if(slotIdPath.length == 1)
            return createAccessor(slotIdPath[0]);

        EntityMetaData metaData = this.metaData;
        int[] path = new int[slotIdPath.length];
        int lastIndex = slotIdPath.length - 1;

        for(int i = 0; i < lastIndex; i++)
        {
            path[i] = metaData.getSlotIndex(slotIdPath[i]);
            metaData = getReferencedContainer(metaData.getSlotMetaData(path[i])).getMetaData();
        }

        path[lastIndex] = metaData.getSlotIndex(slotIdPath[lastIndex]);
        return createIndirectAccessor(path, metaData.getSlotMetaData(path[lastIndex]));
    }

    /**
     * A name without dots is one slot id, cast to Object to select the id overload rather than
     * calling this one again; a dotted name is split into an id path, so "a.b" resolves like {"a",
     * "b"}.
     */
    public Accessor createAccessor(String name)
    {
        if(TextUtils.countChars(name, '.') == 0)
            return createAccessor((Object) name);
        else
            return createAccessor(TextUtils.split(name, '.'));
    }

    /**
     * Returns accessors in the same order as the names; an exception for any name propagates and
     * no set is returned.
     */
    public Accessor[] createAccessorSet(String[] names)
    {
        int size = names.length;
        Accessor[] result = new Accessor[size];
        for(int i = 0; i < size; i++)
           result[i] = createAccessor(names[i]);

        return result;
    }

    /**
     * Base of the accessors for a slot of the entity itself; the name is computed once, at
     * construction.
     */
    private abstract class SlotAccessor implements Accessor
    {
        final int slotIndex;
        final String name;
        final Class clazz;
        /**
         * Built on the first getPath call and then reused, so all callers get the same one-element
         * array.
         */
        int[] slotPath = null;

        public SlotAccessor(int slotIndex, Class clazz)
        {
            this.slotIndex = slotIndex;
            this.name = createName(slotIndex);
            this.clazz = clazz;
        }

        public int[] getPath()
        {
            if(slotPath == null)
                slotPath = new int[]{slotIndex};

            return slotPath;
        }

        public String getName()
        {
            return name;
        }

        public Class getAccessedObjectClass()
        {
            return clazz;
        }

        /**
         * Final and empty, so each subclass call to check passes for any entity.
         */
        public final void check(Entity e)
        {
            // no checks are performed
        }
    }

    private class FieldAccessor extends SlotAccessor
    {
        public FieldAccessor(int slotIndex, Class clazz)
        {
            super(slotIndex, clazz);
        }

        public Object get(Entity entity)
        {
            check(entity);
            return entity.getField(slotIndex);
        }

        /**
         * Reads the field exactly as get does, with no cache lookup.
         */
        public Object getCached(Entity entity)
        {
            check(entity);
            return entity.getField(slotIndex);
        }

        public void set(Entity entity, Object value)
        {
            check(entity);
            entity.setField(slotIndex, value);
        }
    }

    private class LobAccessor extends SlotAccessor
    {
        public LobAccessor(int slotIndex, Class clazz)
        {
            super(slotIndex, clazz);
        }

        public Object get(Entity entity)
        {
            check(entity);
            return entity.getLob(slotIndex);
        }

        public Object getCached(Entity entity)
        {
            check(entity);
            return entity.getLob(slotIndex);
        }

        /**
         * LOB slots are read-only through accessors: set always throws RuntimeException.
         */
        public void set(Entity entity, Object value)
        {
            check(entity);
            throw new RuntimeException("Cannot set LOB value");
        }
    }

    private class ObjectAccessor extends SlotAccessor
    {
        public ObjectAccessor(int slotIndex)
        {
            // The accessed class is Entity, loaded by name the first time and kept in the shared
            // static entityClass for later accessors.
            super(slotIndex, entityClass == null? (entityClass = loadClass("torn.bo.Entity")): entityClass);
        }

        /**
         * Resolves the reference through its get, which can throw DBException.
         */
        public Object get(Entity entity) throws DBException
        {
            check(entity);
            return entity.getRef(slotIndex).get();
        }

        /**
         * Returns null for an empty reference, the referenced entity when its container has it
         * cached by key, and NOT_ACCESSIBLE otherwise, so callers can tell an empty reference from
         * an uncached one.
         */
        public Object getCached(Entity entity)
        {
            check(entity);
            EntityRef entityRef = entity.getRef(slotIndex);
            Object key = entityRef.getKey();
            if(key == null)
                return null;

            Object result;
            if((result = entityRef.getReferencedContainer().getCachedByKey(key)) == null)
                return Accessor.NOT_ACCESSIBLE;
            else
                return result;
        }

        public void set(Entity entity, Object value) throws DBException
        {
            check(entity);
            // The value must be an Entity or null; any other type throws ClassCastException.
            entity.getRef(slotIndex).set((Entity) value);
        }
    }

    private class CollectionAccessor extends SlotAccessor implements EntityCollectionAccessor
    {
        public CollectionAccessor(int slotIndex)
        {
            // The accessed class is Collection, loaded by name the first time and kept in the
            // shared static collectionClass.
            super(slotIndex, collectionClass == null? (collectionClass = loadClass("java.util.Collection")): collectionClass);
        }

        public Object get(Entity entity) throws DBException
        {
            check(entity);
            // Wraps the array from getAll in a fixed-size list backed by that array.
            return Arrays.asList(entity.getCollection(slotIndex).getAll());
        }

        /**
         * All-or-nothing: the list is built in collection order, and the first key missing from
         * the referenced container's cache makes the whole result NOT_ACCESSIBLE; an empty
         * collection gives an empty list.
         */
        public Object getCached(Entity entity)
        {
            check(entity);
            EntityCollection entityCollection = entity.getCollection(slotIndex);
            ArrayList result = new ArrayList(entityCollection.size());

            for(int i = 0, size = entityCollection.size(); i < size; i++)
            {
                Object key = entityCollection.getKey(i);
                Object entityInstance = entityCollection.getReferencedContainer().getCachedByKey(key);
                if(entityInstance == null)
                    return Accessor.NOT_ACCESSIBLE;

                result.add(entityInstance);
            }

            return result;
        }

        public void set(Entity entity, Object value) throws DBException
        {
            check(entity);
            // The value must be a Collection and is passed whole to setAll.
            entity.getCollection(slotIndex).setAll((Collection) value);
        }

        /**
         * Unlike getCached, skips entities that are not cached, so it returns the cached subset in
         * collection order and never NOT_ACCESSIBLE; for keys k1, k2, k3 with only k2 cached, the
         * result holds one entity.
         */
        public Collection getAvailable(Entity entity)
        {
            check(entity);
            EntityCollection entityCollection = entity.getCollection(slotIndex);
            ArrayList result = new ArrayList(entityCollection.size());

            for(int i = 0, size = entityCollection.size(); i < size; i++)
            {
                Object key = entityCollection.getKey(i);
                Object entityInstance = entityCollection.getReferencedContainer().getCachedByKey(key);
                if(entityInstance != null)
                    result.add(entityInstance);
            }

            return result;
        }
    }

    /**
     * Base of the accessors for paths of two or more slots; subclasses handle only the last slot,
     * while this class walks the intermediate reference slots.
     */
    private abstract class IndirectAccessor implements Accessor
    {
        final int[] slotPath;
        final String name;
        final Class clazz;

        public IndirectAccessor(int[] slotPath, Class clazz)
        {
            // Copied so that later changes to the caller's array cannot change the path this
            // accessor walks.
            this.slotPath = slotPath.clone();
            this.name = createName(slotPath);
            this.clazz = clazz;
        }

        abstract Object _get(Entity entity, int slotIndex) throws DBException;

        abstract Object _getCached(Entity entity, int slotIndex);

        abstract void _set(Entity entity, int slotIndex, Object value) throws DBException;

        public final void check(Entity e)
        {
            // no checks are performed
        }

        /**
         * Resolves each intermediate reference in turn, and a null link anywhere returns null
         * instead of reaching the last slot; for path {1, 4, 2}, slots 1 and 4 are followed and
         * slot 2 is read on the final entity.
         */
        public Object get(Entity entity) throws DBException
        {
            check(entity);
            for(int i = 0, lastIndex = slotPath.length - 1; i < lastIndex; i++)
            {
                entity = entity.getRef(slotPath[i]).get();
                if(entity == null)
                    return null;
            }

            return _get(entity, slotPath[slotPath.length - 1]);
        }

        /**
         * Walks by key through each referenced container's cache without calling the references'
         * get; an empty reference gives null and an uncached entity gives NOT_ACCESSIBLE, the same
         * distinction the one-hop getCached makes.
         */
        public Object getCached(Entity entity)
        {
            check(entity);
            for(int i = 0, lastIndex = slotPath.length - 1; i < lastIndex; i++)
            {
                EntityRef entityRef = entity.getRef(slotPath[i]);
                Object key = entityRef.getKey();
                if(key == null)
                    return null;

                entity = entityRef.getReferencedContainer().getCachedByKey(key);
                if(entity == null)
                    return Accessor.NOT_ACCESSIBLE;
            }

            return _getCached(entity, slotPath[slotPath.length - 1]);
        }

        /**
         * If a link on the path is null there is no entity to write to, so the method returns
         * without writing and without error.
         */
        public void set(Entity entity, Object value) throws DBException
        {
            check(entity);
            for(int i = 0, lastIndex = slotPath.length - 1; i < lastIndex; i++)
            {
                entity = entity.getRef(slotPath[i]).get();
                if(entity == null)
                    return;
            }

            _set(entity, slotPath[slotPath.length - 1], value);
        }

        /**
         * Returns the internal copy itself, not a fresh array.
         */
        public int[] getPath()
        {
            return slotPath;
        }

        public String getName()
        {
            return name;
        }

        public Class getAccessedObjectClass()
        {
            return clazz;
        }
    }

    private class IndirectFieldAccessor extends IndirectAccessor
    {
        public IndirectFieldAccessor(int[] slotPath, Class clazz)
        {
            super(slotPath, clazz);
        }

        Object _get(Entity entity, int slotIndex)
        {
            return entity.getField(slotIndex);
        }

        Object _getCached(Entity entity, int slotIndex)
        {
            return entity.getField(slotIndex);
        }

        void _set(Entity entity, int slotIndex, Object value)
        {
            entity.setField(slotIndex, value);
        }
    }

    private class IndirectLobAccessor extends IndirectAccessor
    {
        public IndirectLobAccessor(int[] slotPath, Class clazz)
        {
            super(slotPath, clazz);
        }

        Object _get(Entity entity, int slotIndex)
        {
            return entity.getLob(slotIndex);
        }

        Object _getCached(Entity entity, int slotIndex)
        {
            return entity.getLob(slotIndex);
        }

        /**
         * Same read-only rule as LobAccessor; it throws only after set has walked the path and
         * resolved its references.
         */
        void _set(Entity entity, int slotIndex, Object value)
        {
            throw new RuntimeException("Cannot set LOB value");
        }
    }

    private class IndirectObjectAccessor extends IndirectAccessor
    {
        public IndirectObjectAccessor(int[] slotPath)
        {
            super(slotPath, entityClass == null? (entityClass = loadClass("torn.bo.Entity")): entityClass);
        }

        Object _get(Entity entity, int slotIndex) throws DBException
        {
            return entity.getRef(slotIndex).get();
        }

        /**
         * Same three outcomes as ObjectAccessor.getCached (null, cached entity or NOT_ACCESSIBLE),
         * applied to the entity at the end of the path.
         */
        Object _getCached(Entity entity, int slotIndex)
        {
            EntityRef entityRef = entity.getRef(slotIndex);
            Object key = entityRef.getKey();
            if(key == null)
                return null;

            Object result;
            if((result = entityRef.getReferencedContainer().getCachedByKey(key)) == null)
                return Accessor.NOT_ACCESSIBLE;
            else
                return result;
        }

        void _set(Entity entity, int slotIndex, Object value) throws DBException
        {
            entity.getRef(slotIndex).set((Entity) value);
        }
    }

    private class IndirectCollectionAccessor extends IndirectAccessor implements EntityCollectionAccessor
    {
        public IndirectCollectionAccessor(int[] slotPath)
        {
            super(slotPath, collectionClass == null? (collectionClass = loadClass("java.util.Collection")): collectionClass);
        }

        Object _get(Entity entity, int slotIndex) throws DBException
        {
            return Arrays.asList(entity.getCollection(slotIndex).getAll());
        }

        /**
         * Fails as a whole with NOT_ACCESSIBLE on the first uncached member, like
         * CollectionAccessor.getCached.
         */
        public Object _getCached(Entity entity, int slotIndex)
        {
            EntityCollection entityCollection = entity.getCollection(slotIndex);
            ArrayList result = new ArrayList(entityCollection.size());

            for(int i = 0, size = entityCollection.size(); i < size; i++)
            {
                Object key = entityCollection.getKey(i);
                Object entityInstance = entityCollection.getReferencedContainer().getCachedByKey(key);
                if(entityInstance == null)
                    return Accessor.NOT_ACCESSIBLE;

                result.add(entityInstance);
            }

            return result;
        }

        /**
         * Walks the path through the caches like getCached, but an uncached intermediate entity
         * gives an empty list instead of NOT_ACCESSIBLE, and an empty reference on the path gives
         * null.
         */
        public Collection getAvailable(Entity entity)
        {
            check(entity);
            for(int i = 0, lastIndex = slotPath.length - 1; i < lastIndex; i++)
            {
                EntityRef entityRef = entity.getRef(slotPath[i]);
                Object key = entityRef.getKey();
                if(key == null)
                    return null;

                entity = entityRef.getReferencedContainer().getCachedByKey(key);
                if(entity == null)
                    return Collections.EMPTY_LIST;
            }

            return _getAvailable(entity, slotPath[slotPath.length - 1]);
        }

        /**
         * Keeps only the members found in the referenced container's cache, in collection order,
         * like CollectionAccessor.getAvailable.
         */
        private Collection _getAvailable(Entity entity, int slotIndex)
        {
            EntityCollection entityCollection = entity.getCollection(slotIndex);
            ArrayList result = new ArrayList(entityCollection.size());

            for(int i = 0, size = entityCollection.size(); i < size; i++)
            {
                Object key = entityCollection.getKey(i);
                Object entityInstance = entityCollection.getReferencedContainer().getCachedByKey(key);
                if(entityInstance != null)
                    result.add(entityInstance);
            }

            return result;
        }

        void _set(Entity entity, int slotIndex, Object value) throws DBException
        {
            entity.getCollection(slotIndex).setAll((Collection) value);
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so the accessor constructors need
     * no checked exception handling.
     */
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Static, so they are shared by all generators; each is filled by the first accessor of its
     * kind to be constructed and reused after that.
     */
    static Class entityClass;
    static Class collectionClass;

}
