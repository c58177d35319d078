/*
 * Holds one slot of an entity: an ordered collection of keys of related entities, kept in an
 * EntityStubList where each key may also carry its loaded entity. Reads resolve missing entities
 * lazily. The first read loads every key in bulk from the referenced container; after that,
 * dangling keys are fetched on demand. Public mutators change the contents and then, unless the
 * owning entity is NEW, mirror the change into the shared Relation pairs and report the slot as
 * modified to the container. The impl_ variants change only the contents and mark the entity
 * dirty. The relation, its side and the referenced container are looked up from slot metadata on
 * first use and cached.
 */
package torn.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This collection class is used for internal implementation of
 * container and entity.
 */
public class AbstractEntityCollection extends EntityCollection {

  /**
   * Index of this collection's slot in the owning entity's metadata; every relation lookup and
   * notification uses it.
   */
  protected final int slotIndex;
  protected final Entity entity;

  /**
   * These three caches are filled on first use and never reset.
   */
  private EntityContainer referencedContainer = null;
  private Relation relation = null;
  private Side relationSide = null;

  /**
   * Stays null until the first mutation; every reader treats null as empty.
   */
  private EntityStubList contents = null;
  /**
   * Stays true until a bulk load runs or any add, remove or clear switches it off; from then on,
   * missing entities are fetched one at a time.
   */
  private boolean shouldLoadInBulk = true;


  public final DatabaseModule getModule() {
    return entity
      .getContainer().getModule();
  }


  protected final void checkRead() {
  }


  protected final void checkWrite() {
  }


  public final EntityContainer getReferencedContainer() {
    if(referencedContainer == null) {
      // The referenced entities live in the container on the opposite side of the relation from
      // this slot.
      referencedContainer = getRelation().getContainer(getRelationSide().other());
    }

    return referencedContainer;
  }


  public final Relation getRelation() {
    if(relation == null) {
      Object id = entity.getMetaData().getSlotMetaData(slotIndex).getRelationId();
      relation = getModule().getRelation(id);
    }

    return relation;
  }


  protected final Side getRelationSide() {
    if(relationSide == null) {
      relationSide = entity.getMetaData().getSlotMetaData(slotIndex).getRelationSide();
    }

    return relationSide;
  }


  protected final void notifyObjectIsDirty() {
    // NEW entities are never reported to the container, here or in notifyObjectModified.
    if(entity.getState() != Entity.NEW) {
      entity.getContainer().notify_objectIsDirty(entity);
    }
  }


  protected final void notifyObjectModified() {
    if(entity.getState() != Entity.NEW) {
      entity.getContainer().notify_objectModified(entity, slotIndex);
    }
  }


  public AbstractEntityCollection(Entity entity, int slotIndex) {
    super();
    this.entity = entity;
    this.slotIndex = slotIndex;
  }


  /**
   * @see EntityCollection#isEmpty
   */
  public boolean isEmpty() {
    return contents == null || contents.isEmpty();
  }


  /**
   * Loads all referenced entities at once, the first time they are needed.
   */
  private void loadInBulk() throws DBException {
    // Callers guarantee contents is non-null (getAll checks it, and get goes through checkIndex).
    // Keys the container does not return stay dangling and are fetched later.
    if(shouldLoadInBulk) {
      Object[] keys = contents.getKeys();

      if(keys.length != 0) {
        Entity[] entities = getReferencedContainer()
          .getAll(Arrays.asList(keys), true);

        for(int i = 0; i < entities.length; i++) {
          contents.put(entities[i]);
        }
      }

      // The flag is cleared even when there were no keys, so a bulk load is attempted at most
      // once.
      shouldLoadInBulk = false;
    }
  }

  /**
   * @see EntityCollection#getAll
   */
  public Entity[] getAll() throws DBException {
    if(contents == null) {
      return Helper.emptyEntityList;
    }

    if(shouldLoadInBulk) {
      loadInBulk();
    }

    int size = contents.size();
    Entity[] entities = contents.getEntities();
    // A null result means every position already holds an entity.
    List danglingKeys = contents.getDanglingKeys();

    if(danglingKeys != null) {
      // preserve the order of entities in collection
      Entity[] loaded = getReferencedContainer().getAll(danglingKeys);

      for(int i = 0; i < size; i++) {
        if(entities[i] == null) {
          Object key = contents.getKey(i);

          int loadedSize = loaded.length;
          for(int n = 0; n < loadedSize; n++) {
            Entity entity = loaded[n];
            if(entity.getKey().equals(key)) {
              entities[i] = entity;
              break;
            }
          }
        }
      }
    }

    return entities;
  }


  public Object[] getKeys() {
    if(contents == null) {
      // Returns a new empty array rather than null.
      return new Object[0];
    }

    return contents.getKeys();
  }


  /**
   * @see EntityCollection#setAll
   */
  public void setAll(Collection items) {
    if(items == null) {
      throw new IllegalArgumentException();
    }

    // Checks and the isBeingModified hook run before the contents are touched.
    checkWrite();
    isBeingModified();

    if(contents == null) {
      // The list is created with room for exactly the new item count.
      contents = new EntityStubList(items.size());
    }

    else {
      contents.clear();
    }

    if(items.size() != 0) {
      Iterator i = items.iterator();

      while(i.hasNext()) {
        Entity e = (Entity) i.next();
        contents.addObject(e);
      }
    }

    // Rewrites all of this entity's relation pairs for the slot, not just the differences.
    notifyContentsChanged();
  }


  public void setKeys(Collection keys) {
    if(keys == null) {
      throw new IllegalArgumentException();
    }

    checkWrite();
    isBeingModified();

    if(contents == null) {
      contents = new EntityStubList(keys.size());
    }

    else {
      contents.clear();
    }

    if(keys.size() != 0) {
      Iterator i = keys.iterator();

      while(i.hasNext()) {
        Object key = i.next();
        contents.addKey(key);
      }
    }

    notifyContentsChanged();
  }


  /**
   * @see EntityCollection#size
   */
  public int size() {
    return contents == null ? 0 : contents.size();
  }


  /**
   * Any index fails while contents is null. Example message: "Index : 3 size : 2".
   */
  private void checkIndex(int index) {
    if(contents == null || index < 0 || index >= contents.size())
      throw new IndexOutOfBoundsException(
        new StringBuffer().append( "Index : " ).append( index ).append( " size : " ).append( size() ).toString());
  }


  /**
   * @see EntityCollection#get
   */
  public Entity get(int index) throws DBException {
    checkRead();
    checkIndex(index);

    // The first indexed read loads every key at once instead of only this one.
    if(shouldLoadInBulk) {
      loadInBulk();
    }

    Entity entity = contents.getEntity(index);

    // For a dangling key, only that entity is fetched and then stored at its index, so later reads
    // of this index do not fetch it again.
    if(entity == null) {
      Object key = contents.getKey(index);
      entity = getReferencedContainer().getByKey(key);
      contents.setObject(index, entity);
    }

    return entity;
  }


  /**
   * @see EntityCollection#getKey
   */
  public Object getKey(int index) {
    checkRead();
    checkIndex(index);
    return contents.getKey(index);
  }


  /**
   * @see EntityCollection#add
   */
  public void add(Entity entity) {
    if(entity == null) {
      throw new IllegalArgumentException();
    }

    checkWrite();
    // Bulk loading is switched off before the duplicate check, so even an ignored add disables it.
    shouldLoadInBulk = false;

    isBeingModified();

    if(contents == null) {
      contents = new EntityStubList();
    }

    // A duplicate is ignored silently, with no notification.
    if(contents.contains(entity)) {
      return;
    }

    contents.addObject(entity);
    notifyObjectAdded(entity.getKey());
  }


  /**
   * @see EntityCollection#addByKey
   */
  public void addByKey(Object key) {
    if(key == null) {
      throw new IllegalArgumentException();
    }

    checkWrite();
    shouldLoadInBulk = false;

    isBeingModified();

    if(contents == null) {
      contents = new EntityStubList();
    }

    if(contents.containsKey(key)) {
      return;
    }

    contents.addKey(key);
    notifyObjectAdded(key);
  }


  /**
   * @see EntityCollection#remove
   */
  public void remove(Entity entity) {
    // A null entity raises NullPointerException from getKey, not IllegalArgumentException.
    removeByKey(entity.getKey());
  }


  /**
   * @see EntityCollection#removeByKey
   */
  public void removeByKey(Object key) {
    if(key == null) {
      throw new IllegalArgumentException();
    }

    checkWrite();
    shouldLoadInBulk = false;

    isBeingModified();

    // Removing from a collection that was never filled does nothing, though bulk loading is still
    // switched off.
    if(contents == null) {
      return;
    }

    // Only a key that was actually present produces a notification.
    if(contents.removeKey(key)) {
      notifyObjectRemoved(key);
    }
  }


  /**
   * @see EntityCollection#addAll
   */
  public void addAll(Collection entities) {
    if(entities == null) {
      throw new IllegalArgumentException();
    }

    checkWrite();
    shouldLoadInBulk = false;

    isBeingModified();

    // Empty input returns after the hook runs but before contents is created.
    if(entities.size() == 0) {
      return;
    }

    if(contents == null) {
      contents = new EntityStubList(entities.size());
    }

    Iterator i = entities.iterator();
    Collection added = new ArrayList(entities.size());

    while(i.hasNext()) {
      Entity e = (Entity) i.next();

      // Repeats inside the input are also skipped, because earlier items are already in contents.
      // Example: adding [A,B,A] to {B} adds only A and reports [A].
      if(!contents.contains(e)) { // as add() does
        contents.addObject(e);
        added.add(e);
      }
    }

    // All added items go out in one batched notification.
    if(!added.isEmpty()) {
      notifyObjectsAdded(added);
    }
  }


  /**
   * @see EntityCollection#clear()
   */
  public void clear() {
    checkWrite();
    shouldLoadInBulk = false;

    isBeingModified();

    // Clearing an empty collection sends no notification.
    if(contents == null || contents.size() == 0) {
      return;
    }

    contents.clear();

    notifyContentsCleared();
  }



  /**
   * @see EntityCollection#clear()
   */
  public void impl_clear() {
    // Unlike clear, this leaves the relation pairs alone and only marks the entity dirty.
    if(contents == null || contents.isEmpty()) {
      return;
    }

    contents.clear();
    notifyObjectIsDirty();
  }



  /**
   * @see EntityCollection#contains
   */
  public boolean contains(Entity entity) {
    // A null entity raises NullPointerException from getKey.
    return containsByKey(entity.getKey());
  }


  /**
   * @see EntityCollection#containsByKey
   */
  public boolean containsByKey(Object key) {
    if(key == null) {
      throw new IllegalArgumentException();
    }

    // A null key is rejected even when the collection is empty.
    return contents != null && contents.containsKey(key);
  }


  /**
   * @see EntityCollection#indexOf
   */
  public int indexOf(Entity entity) {
    return contents == null ? -1 : contents.indexOf(entity);
  }


  /**
   * @see EntityCollection#indexOfByKey
   */
  public int indexOfByKey(Object key) {
    return contents == null ? -1 : contents.indexOfByKey(key);
  }


  /**
   * Hook called before the collection is modified.
   */
  protected void isBeingModified() {
  }


  /**
   * @see EntityCollection#impl_removeByKey
   */
  public void impl_removeByKey(Object key) {
    // Changes the contents only and marks the entity dirty, without touching relation pairs or
    // firing slot-modified.
    if(contents != null && contents.removeKey(key)) {
      notifyObjectIsDirty();
    }
  }


  /**
   * @see EntityCollection#impl_addByKey
   */
  public void impl_addByKey(Object key) {
    if(contents == null) {
      contents = new EntityStubList();
    }

    if(!contents.containsKey(key)) {
      contents.addKey(key);
      notifyObjectIsDirty();
    }
  }


  private void notifyContentsChanged() {
    // For a NEW entity nothing is recorded in the relation.
    if(entity.getState() == Entity.NEW) {
      return;
    }

    Relation r = getRelation();
    Side s = getRelationSide();
    Object oneKey = entity.getKey();

    // Every pair for this entity on its side is removed, then each key is added back in order.
    // Example: contents [k1,k2] leave the pairs (oneKey,k1) and (oneKey,k2).
    r.removeAllPairs(s, oneKey);
    int size = contents.size();

    for(int i = 0; i < size; i++) {
      r.addPair(s, oneKey, contents.getKey(i));
    }

    entity.getContainer().notify_objectModified(entity, slotIndex);
  }


  private void notifyContentsCleared() {
    if(entity.getState() == Entity.NEW) {
      return;
    }

    getRelation().removeAllPairs(getRelationSide(), entity.getKey());
    entity.getContainer().notify_objectModified(entity, slotIndex);
  }


  private void notifyObjectAdded(Object manyKey) {
    if(entity.getState() == Entity.NEW) {
      return;
    }

    getRelation().addPair(getRelationSide(), entity.getKey(), manyKey);
    entity.getContainer().notify_objectModified(entity, slotIndex);
  }


  private void notifyObjectRemoved(Object manyKey) {
    if(entity.getState() == Entity.NEW) {
      return;
    }

    getRelation().removePair(getRelationSide(), entity.getKey(), manyKey);
    entity.getContainer().notify_objectModified(entity, slotIndex);
  }


  private void notifyObjectsAdded(Collection manyEntities) {
    if(entity.getState() == Entity.NEW) {
      return;
    }

    Relation r = getRelation();
    Side s = getRelationSide();
    Object oneKey = entity.getKey();
    Iterator i = manyEntities.iterator();

    while(i.hasNext()) {
      Entity e = (Entity) i.next();
      r.addPair(s, oneKey, e.getKey());
    }

    entity.getContainer().notify_objectModified(entity, slotIndex);
  }


  public String toString() {
    // The buffer is sized at about 20 characters per key. Output looks like "( #1, #2 )", and an
    // empty collection gives "(  )".
    StringBuffer b = new StringBuffer(20 * size());
    b.append("( ");

    int size = size();

    for(int i = 0; i < size; i++) {
      if(i > 0) {
        b.append(", ");
      }

      b.append('#').append(contents.getKey(i));
    }

    b.append(" )");

    return new String(b);
  }

}
