/*
 * Keeps the entities of one table in a cache and records the ones created, changed and deleted in
 * memory, in the order they were marked, until acceptChanges or discardChanges clears that record.
 * Every database read goes through load, which runs a DatabaseOperation on the module, lets the
 * relations see the fresh rows in register, caches them as CLEAN and fires entitiesAdded. Deleting
 * marks an entity PENDING_DELETE, or DISCARDED if it was only created, and can cascade through the
 * relations inside a single database operation. The cascade gathers DeferredRoutines whose events
 * fire only after all marking is done. getNeededDatabaseUpdates turns the pending maps into
 * DELETE, MODIFY and CREATE updates.
 */
package torn.bo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import torn.bo.cache.Cache;
import torn.bo.cache.SweepableCache;
import torn.bo.meta.EntityMetaData;
import torn.bo.tools.ConditionGenerator;
import torn.bo.util.BOUtils;
import torn.bo.util.DeferredRoutine;

/**
 * The entity container: keeps the entities of one table in a cache (a SweepableCache
 * unless the caller chooses another one), tracks the entities pending create, save and
 * delete until the module commits or rolls back, and keeps the relations informed.
 */
public class DefaultEntityContainer extends AbstractEntityContainer {

  /**
   * Any Cache implementation works here; setCache swaps it and moves the held entities across.
   */
  private Cache cache = new SweepableCache();

  /**
   * Pending maps keyed by entity key; insertion order makes the CREATE and MODIFY updates handle
   * entities in the order they were marked.
   */
  private final Map created = new LinkedHashMap();
  private final Map saved = new LinkedHashMap();
  private final Map deleted = new LinkedHashMap();
  /**
   * The DeletionMode per deleted key, read back through UpdateInformation.getDeletionMode, which
   * answers null for a key not deleted.
   */
  private final Map deletionModes = new HashMap();
  // keys of the saved entities whose columns changed (the others changed only in relations)
  private final Set modified = new HashSet();
  // entities read while a related container was dirty: the relations adjusted them to its changes
  private final List adjusted = new ArrayList();
  /**
   * Set by deleteAll(). While true, uncached keys are never fetched, getAll(Condition) skips the
   * database, and the DELETE update removes every row.
   */
  private boolean allDeleted = false;

  /**
   * Each getter returns a new list, so a caller may iterate it while the container goes on
   * changing.
   */
  private final UpdateInformation updateInformation = new UpdateInformation() {
    public Collection getEntitiesPendingDelete() {
      return new ArrayList(deleted.values());
    }

    public Collection getEntitiesPendingSave() {
      return new ArrayList(saved.values());
    }

    public Collection getEntitiesPendingCreate() {
      return new ArrayList(created.values());
    }

    public boolean areAllEntitiesPendingDelete() {
      return allDeleted;
    }

    public DeletionMode getDeletionMode(Entity e) {
      return (DeletionMode) deletionModes.get(e.getKey());
    }
  };


  public DefaultEntityContainer(EntityMetaData metaData) {
    super(metaData);
  }


  public DefaultEntityContainer(EntityMetaData metaData, EntityHandler handler) {
    super(metaData, handler);
  }


  /**
   * Chooses the cache that keeps the entities (e.g. cache/PersistentCache); the
   * entities held so far move into it.
   */
  public void setCache(Cache cache) {
    // The objects are copied into the new cache before the old one is cleared, so clearing cannot
    // empty what is being handed over.
    cache.addAll(new ArrayList(this.cache.objects()));
    this.cache.clear();
    this.cache = cache;
  }


  // loading ---------------------------------------------------------

  public Entity getByKey(final Object key, boolean fullLoad) throws DBException {
    // A cache hit also covers entities pending create or changed in memory, so callers see the
    // in-memory state.
    Entity entity = cache.getByKey(key);

    if(entity != null) {
      return entity;
    }

    // This path goes through lookUp, which leaves out deleted keys, so a deleted or unknown key
    // yields null instead of an exception.
    if(!fullLoad) {
      Entity[] found = getAll(Collections.singleton(key), false);
      return found.length == 0 ? null : found[0];
    }

    // With fullLoad, a deleted key fails with RecordDoesNotExistException wrapped in a
    // DBException.
    if(allDeleted || deleted.containsKey(key)) {
      throw new DBException(new RecordDoesNotExistException("No record with key " + key + " found in " + getMetaData().getTableName()));
    }

    // The single fetched entity still passes through load, so register can substitute a copy that
    // is already cached.
    return load(new DatabaseOperation() {
      public Object run(ConnectionContext ctx) throws SQLException {
        return new Entity[] { getHandler().fetch(ctx, getMetaData(), key) };
      }
    })[0];
  }


  public Entity getCachedByKey(Object key) {
    return cache.getByKey(key);
  }


  public Entity[] getAll() throws DBException {
    return getAll(ConditionGenerator.ALWAYS_TRUE);
  }


  /**
   * Cached entities come first, in key order, followed by the fetched ones. For keys [a, b, c]
   * with only b uncached, the result is [a, c, b]. Deleted keys are simply absent.
   */
  public Entity[] getAll(Collection keys, boolean load) throws DBException {
    List result = new ArrayList(keys.size());
    final List missing = new ArrayList();
    lookUp(keys, result, missing);

    if(!missing.isEmpty()) {
      result.addAll(Arrays.asList(load(new DatabaseOperation() {
        public Object run(ConnectionContext ctx) throws SQLException {
          return getHandler().fetchAll(ctx, getMetaData(), missing);
        }
      })));
    }

    return Helper.asEntityArray(result);
  }


  /**
   * Puts the entities held for the keys into <code>found</code>, and the keys that are
   * to be read from the database into <code>missing</code>.
   */
  private void lookUp(Collection keys, List found, List missing) {
    // A key that is not cached and is deleted, or any uncached key once allDeleted is set, goes
    // into neither list.
    for(Iterator i = keys.iterator(); i.hasNext();) {
      Object key = i.next();
      Entity entity = cache.getByKey(key);

      if(entity != null) {
        found.add(entity);
      }

      else if(!allDeleted && !deleted.containsKey(key)) {
        missing.add(key);
      }
    }
  }


  /**
   * Rows from the database, less the entities changed in memory, and the created and
   * changed entities that fit the condition.
   */
  public Entity[] getAll(final Condition cond) throws DBException {
    List result = new ArrayList();

    if(!allDeleted) {
      // Database rows for keys changed in memory are excluded, because only their in-memory
      // version counts. A saved entity whose edited column no longer fits is then left out, even
      // though its stored row still fits.
      final Collection exclude = new ArrayList(created.keySet());
      exclude.addAll(saved.keySet());
      exclude.addAll(deleted.keySet());

      result.addAll(Arrays.asList(load(new DatabaseOperation() {
        public Object run(ConnectionContext ctx) throws SQLException {
          return getHandler().fetchAll(ctx, getMetaData(), cond, exclude);
        }
      })));
    }

    // Created and saved entities are tested in memory; deleted ones are never added back.
    List changed = new ArrayList(created.values());
    changed.addAll(saved.values());

    for(Iterator i = changed.iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      // Only a YES answer counts.
      if(cond.fits(entity, true) == Condition.YES) {
        result.add(entity);
      }
    }

    return Helper.asEntityArray(result);
  }


  /**
   * Runs the fetch through the module, registers the result and fires entitiesAdded only for
   * entities that were not already cached.
   */
  private Entity[] load(DatabaseOperation fetch) throws DBException {
    Entity[] fetched = (Entity[]) getModule().execute(fetch);
    List added = new ArrayList();
    Entity[] result;

    try {
      result = register(fetched, added);
    }
    catch(DatabaseComodificationException e) {
      // A DatabaseComodificationException from the relations is rethrown wrapped in a DBException.
      throw new DBException(e);
    }

    // The event fires after registering, so listeners find the new entities already in the cache.
    fireEntitiesAdded(Helper.asEntityArray(added));
    return result;
  }


  /**
   * Puts freshly fetched entities into the cache, after the relations have seen them;
   * an entity already held stands for its fetched copy. The new ones go to <code>added</code>.
   */
  private Entity[] register(Entity[] fetched, List added) throws DatabaseComodificationException {
    Entity[] result = new Entity[fetched.length];
    List fresh = new ArrayList(fetched.length);

    for(int i = 0; i < fetched.length; i++) {
      // A cached entity wins over its fetched copy, which keeps unsaved edits.
      result[i] = cache.getByKey(fetched[i].getKey());

      if(result[i] == null) {
        result[i] = fetched[i];
        fresh.add(fetched[i]);
      }
    }

    // With nothing new, the relations are not consulted at all.
    if(fresh.isEmpty()) {
      return result;
    }

    // True when the container on the other side of any relation is dirty. The relations may then
    // shape the fresh entities to uncommitted changes, so discardChanges has to drop them.
    boolean adjusting = false;

    for(Iterator i = getRelations().iterator(); i.hasNext();) {
      Relation relation = (Relation) i.next();
      Side[] sides = sidesOf(relation);

      for(int s = 0; s < sides.length; s++) {
        // The non-short-circuit |= still lets every side call handleFetchedEntities.
        adjusting |= relation.getContainer(sides[s].other()).isDirty();
        relation.handleFetchedEntities(sides[s], fresh);
      }
    }

    if(adjusting) {
      adjusted.addAll(fresh);
    }

    // The fresh entities become CLEAN and cached only after every relation has handled them.
    for(Iterator i = fresh.iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();
      entity.setContainer(this);
      entity.setState(Entity.CLEAN);
      cache.add(entity);
    }

    added.addAll(fresh);
    return result;
  }


  private Side[] sidesOf(Relation relation) {
    // Both flags are true for a relation between the container and itself. When neither matches,
    // the RIGHT side is returned.
    boolean left = relation.getMetaData().getContainerId(Side.LEFT).equals(getId());
    boolean right = relation.getMetaData().getContainerId(Side.RIGHT).equals(getId());

    return left && right ? new Side[] { Side.LEFT, Side.RIGHT }
      : left ? new Side[] { Side.LEFT } : new Side[] { Side.RIGHT };
  }


  // creating --------------------------------------------------------

  public Entity create() throws DBException {
    // The key is generated inside a database operation; the entity itself is created in memory
    // only.
    return create(getModule().execute(new DatabaseOperation() {
      public Object run(ConnectionContext ctx) throws SQLException {
        return getMetaData().generateKey(ctx);
      }
    }));
  }


  public Entity create(Object key) {
    Entity entity = getMetaData().createEntity(key);
    entity.setContainer(this);
    // It stays out of the database until the CREATE update of the commit.
    entity.setState(Entity.PENDING_CREATE);
    created.put(key, entity);
    cache.add(entity);
    fireEntitiesAdded(new Entity[] { entity });
    return entity;
  }


  // deleting --------------------------------------------------------

  public void delete(Entity entity, DeletionMode mode) throws DBException {
    // Repeating a delete, or reaching the same entity again through a cascade cycle, does nothing.
    if(entity.getState() == Entity.PENDING_DELETE || entity.getState() == Entity.DISCARDED) {
      return;
    }

    DeferredRoutine cascade = null;

    // The cascade is worked out before markDeleted runs. At that point cascade() still finds the
    // master in the cache and reads its in-memory collections, and the relation pairs still exist.
    if(mode == DeletionMode.CASCADE && requiresCascadeOnDelete()) {
      final Collection keys = Collections.singleton(entity.getKey());

      cascade = (DeferredRoutine) getModule().execute(new DatabaseOperation() {
        public Object run(ConnectionContext ctx) throws SQLException {
          return cascade(keys);
        }
      });
    }

    markDeleted(entity, mode);

    if(cascade != null) {
      // The dependants' events fire first and this entity's removal fires last.
      cascade.run();
    }

    fireEntitiesRemoved(new Entity[] { entity });
  }


  public void deleteAll(Collection keys, DeletionMode mode) throws DBException {
    Entity[] entities = getAll(keys);

    // Each entity is deleted and cascaded on its own, with the same mode.
    for(int i = 0; i < entities.length; i++) {
      delete(entities[i], mode);
    }
  }


  public void deleteAll() {
    // Relation contents on this container's sides are cleared before the entities change state.
    for(Iterator i = getRelations().iterator(); i.hasNext();) {
      Relation relation = (Relation) i.next();
      Side[] sides = sidesOf(relation);

      for(int s = 0; s < sides.length; s++) {
        relation.removeAll(sides[s]);
      }
    }

    for(Iterator i = new ArrayList(cache.objects()).iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      // Entities created only in memory need no DELETE and are simply discarded; the rest are
      // recorded with DEEP mode.
      if(entity.getState() == Entity.PENDING_CREATE) {
        entity.setState(Entity.DISCARDED);
      }

      else {
        entity.setState(Entity.PENDING_DELETE);
        deleted.put(entity.getKey(), entity);
        deletionModes.put(entity.getKey(), DeletionMode.DEEP);
      }
    }

    cache.clear();
    created.clear();
    saved.clear();
    modified.clear();
    // Uncached rows are covered by allDeleted rather than by entries in deleted. One
    // contentsChanged event stands for all the removals.
    allDeleted = true;
    fireContentsChanged();
  }


  /**
   * Runs inside a database operation: marks the records with the given keys deleted,
   * and the ones that depend on them through the relations.
   */
  DeferredRoutine propagateCascadeDeletion(Collection keys) throws SQLException {
    // Already runs inside a database operation, so it uses the module's connection context
    // directly instead of calling execute.
    ConnectionContext ctx = getModule().getConnectionContext();
    final List entities = new ArrayList();
    List missing = new ArrayList();
    lookUp(keys, entities, missing);

    final List added = new ArrayList();

    if(!missing.isEmpty()) {
      // Missing dependants are fetched through register, so the relations see them and they are
      // cached before the cascade reads their collections.
      entities.addAll(Arrays.asList(register(getHandler().fetchAll(ctx, getMetaData(), missing), added)));
    }

    // Computed before marking, for the same reason as in delete.
    final DeferredRoutine further = requiresCascadeOnDelete()
      ? cascade(new ArrayList(BOUtils.keysOf(entities))) : null;

    for(Iterator i = entities.iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      // Entities already deleted are dropped from the list, so the removal event does not repeat
      // them and cycles end here.
      if(entity.getState() == Entity.PENDING_DELETE || entity.getState() == Entity.DISCARDED) {
        i.remove();
      }

      else {
        markDeleted(entity, DeletionMode.CASCADE);
      }
    }

    // The events fire in order: added (for the rows fetched just now), the further cascade, then
    // removed.
    return new DeferredRoutine() {
      public void run() {
        fireEntitiesAdded(Helper.asEntityArray(added));

        if(further != null) {
          further.run();
        }

        fireEntitiesRemoved(Helper.asEntityArray(entities));
      }
    };
  }


  /**
   * Cascades the deletion of the given keys to the containers that need it.
   */
  private DeferredRoutine cascade(Collection keys) throws SQLException {
    final List routines = new ArrayList();

    // Every slot whose relation demands cascading contributes the keys on the other side that
    // depend on the given keys.
    for(int i = 0, cnt = getMetaData().getSlotCount(); i < cnt; i++) {
      Relation relation = getRelation(i);
      Side side = relation == null ? null : getRelationSide(i);

      if(relation != null && relation.requiresCascadeOnDelete(side)) {
        // Database referents are merged with the keys held in the masters' in-memory collections,
        // without duplicates. Referents {x, y} and a collection {y, z} give {x, y, z}.
        Set referents = new LinkedHashSet(Arrays.asList(relation.getReferents(side, keys)));

        // the details that belong to the masters only in memory
        for(Iterator k = keys.iterator(); k.hasNext();) {
          Entity master = cache.getByKey(k.next());

          if(master != null) {
            referents.addAll(Arrays.asList(master.getCollection(i).getKeys()));
          }
        }

        // A slot with no referents adds no routine.
        if(!referents.isEmpty()) {
          routines.add(relation.getContainer(side.other()).propagateCascadeDeletion(referents));
        }
      }
    }

    // The routines run in slot order.
    return new DeferredRoutine() {
      public void run() {
        for(Iterator i = routines.iterator(); i.hasNext();) {
          ((DeferredRoutine) i.next()).run();
        }
      }
    };
  }


  private void markDeleted(Entity entity, DeletionMode mode) {
    Object key = entity.getKey();
    // An entity that was only created leaves no trace to delete in the database.
    boolean wasCreated = created.remove(key) != null;

    saved.remove(key);
    modified.remove(key);
    // Removing it from the cache and from every relation pair makes later lookups treat the key as
    // deleted.
    cache.remove(entity);

    for(Iterator i = getRelations().iterator(); i.hasNext();) {
      Relation relation = (Relation) i.next();
      Side[] sides = sidesOf(relation);

      for(int s = 0; s < sides.length; s++) {
        relation.removeAllPairs(sides[s], key);
      }
    }

    if(wasCreated) {
      entity.setState(Entity.DISCARDED);
    }

    else {
      entity.setState(Entity.PENDING_DELETE);
      deleted.put(key, entity);
      deletionModes.put(key, mode);
    }
  }


  // changes ---------------------------------------------------------

  void notify_objectModified(Entity entity, int slot) {
    // A key enters modified only if markDirty accepted the entity, the entity is DIRTY (a
    // PENDING_CREATE one is written whole by CREATE) and the slot is a column or ALL_SLOTS. A
    // change to a relation alone then produces no MODIFY.
    if(markDirty(entity) && entity.getState() == Entity.DIRTY
       && (slot == Entity.ALL_SLOTS || getMetaData().hasColumn(slot))) {
      modified.add(entity.getKey());
    }
  }


  void notify_objectIsDirty(Entity entity) {
    markDirty(entity);
  }


  /**
   * Only CLEAN, DIRTY and PENDING_CREATE entities are accepted; deleted or discarded ones get
   * false and no event. CLEAN turns DIRTY and goes into saved, and the change event fires even for
   * an entity that was already dirty.
   */
  private boolean markDirty(Entity entity) {
    Entity.State state = entity.getState();

    if(state != Entity.CLEAN && state != Entity.DIRTY && state != Entity.PENDING_CREATE) {
      return false;
    }

    if(state == Entity.CLEAN) {
      saved.put(entity.getKey(), entity);
    }

    entity.setState(state == Entity.CLEAN ? Entity.DIRTY : state);
    fireEntitiesChanged(new Entity[] { entity });
    return true;
  }


  public boolean isDirty() {
    // modified is not checked, because each of its keys is also in saved.
    return allDeleted || !created.isEmpty() || !saved.isEmpty() || !deleted.isEmpty();
  }


  public UpdateInformation getUpdateInformation() {
    return updateInformation;
  }


  /**
   * Updates come out in the order DELETE, MODIFY, CREATE. DELETE carries null items when every row
   * is to go, and MODIFY takes only the saved entities whose columns changed.
   */
  Collection getNeededDatabaseUpdates() {
    Collection updates = new ArrayList();

    if(allDeleted || !deleted.isEmpty()) {
      updates.add(new Update(DatabaseUpdate.DELETE, allDeleted ? null : new ArrayList(deleted.keySet())));
    }

    if(!modified.isEmpty()) {
      List entities = new ArrayList();

      for(Iterator i = modified.iterator(); i.hasNext();) {
        entities.add(saved.get(i.next()));
      }

      updates.add(new Update(DatabaseUpdate.MODIFY, entities));
    }

    if(!created.isEmpty()) {
      updates.add(new Update(DatabaseUpdate.CREATE, new ArrayList(created.values())));
    }

    return updates;
  }


  /**
   * One Update per type, acting on all its items in a single run.
   */
  private class Update extends AbstractDatabaseUpdate {

    // the entities to create or save, or the keys to delete (null: all of them)
    private final Collection items;

    Update(int type, Collection items) {
      super(DefaultEntityContainer.this, type);
      this.items = items;
    }

    public Object run(ConnectionContext ctx) throws SQLException {
      if(getType() == DatabaseUpdate.DELETE) {
        if(items == null) {
          getHandler().deleteAll(ctx, getMetaData(), false);
        }

        else {
          getHandler().deleteAll(ctx, getMetaData(), items);
        }

        return null;
      }

      for(Iterator i = items.iterator(); i.hasNext();) {
        Entity entity = (Entity) i.next();

        if(getType() == DatabaseUpdate.CREATE) {
          getHandler().create(ctx, entity);
        }

        else {
          getHandler().save(ctx, entity);
        }
      }

      return null;
    }

    /**
     * A CREATE may not run before this container's DELETE when that DELETE removes every row or
     * shares a key with it. For key 7 deleted and created again, DELETE [7] and CREATE [entity 7]
     * overlap, so the answer is false. After that, each relation may still refuse.
     */
    public boolean canBeExecutedBefore(DatabaseUpdate other) {
      // an entity deleted and created again under its key: the DELETE goes first
      if(other.getExecutor() == getExecutor() && getType() == DatabaseUpdate.CREATE && other.getType() == DatabaseUpdate.DELETE
         && (((Update) other).items == null || !Collections.disjoint(BOUtils.keysOf(items), ((Update) other).items))) {
        return false;
      }

      for(Iterator i = getRelations().iterator(); i.hasNext();) {
        if(!((Relation) i.next()).canBeExecutedBefore(this, other)) {
          return false;
        }
      }

      return true;
    }
  }


  /**
   * Called after the commit. Created and saved entities become CLEAN and stay cached, deleted ones
   * become DISCARDED, and the events are held back in the returned routine.
   */
  DeferredRoutine acceptChanges() {
    final List changed = new ArrayList(created.values());
    changed.addAll(saved.values());
    final List gone = new ArrayList(deleted.values());

    for(Iterator i = changed.iterator(); i.hasNext();) {
      ((Entity) i.next()).setState(Entity.CLEAN);
    }

    for(Iterator i = gone.iterator(); i.hasNext();) {
      ((Entity) i.next()).setState(Entity.DISCARDED);
    }

    clearChanges();

    return new DeferredRoutine() {
      public void run() {
        fireEntitiesChanged(Helper.asEntityArray(changed));
        fireEntitiesDiscarded(Helper.asEntityArray(gone));
      }
    };
  }


  /**
   * Drops the created, changed and deleted entities from memory, and the ones adjusted
   * to changes of related containers: the next read fetches them fresh.
   */
  DeferredRoutine discardChanges() {
    final List gone = new ArrayList(created.values());
    gone.addAll(saved.values());
    gone.addAll(deleted.values());

    // Adjusted entities that were since changed are already in saved; only the ones still CLEAN
    // are added here.
    for(Iterator i = adjusted.iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      if(entity.getState() == Entity.CLEAN) {
        gone.add(entity);
      }
    }

    for(Iterator i = gone.iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();
      cache.remove(entity);
      entity.setState(Entity.DISCARDED);
    }

    // Read before clearChanges resets it. After deleteAll the cache was emptied and the rows come
    // back, so a contents change replaces the per-entity discards.
    boolean wasAllDeleted = allDeleted;
    clearChanges();

    if(wasAllDeleted) {
      return new DeferredRoutine() {
        public void run() {
          fireContentsChanged();
        }
      };
    }

    return new DeferredRoutine() {
      public void run() {
        fireEntitiesDiscarded(Helper.asEntityArray(gone));
      }
    };
  }


  private void clearChanges() {
    created.clear();
    saved.clear();
    deleted.clear();
    deletionModes.clear();
    modified.clear();
    adjusted.clear();
    allDeleted = false;
  }


  // cache -----------------------------------------------------------

  DeferredRoutine discardContents() {
    // Deleted entities are no longer cached, so they are added to be discarded as well.
    List gone = new ArrayList(cache.objects());
    gone.addAll(deleted.values());

    for(Iterator i = gone.iterator(); i.hasNext();) {
      ((Entity) i.next()).setState(Entity.DISCARDED);
    }

    cache.clear();
    clearChanges();

    for(Iterator i = getRelations().iterator(); i.hasNext();) {
      Relation relation = (Relation) i.next();
      Side[] sides = sidesOf(relation);

      for(int s = 0; s < sides.length; s++) {
        // The relations drop whatever they hold for this container's sides.
        relation.handleAllObjectsDiscarded(sides[s]);
      }
    }

    return new DeferredRoutine() {
      public void run() {
        fireContentsChanged();
      }
    };
  }


  public void flushCachedData() {
    // The events fire at once instead of being deferred.
    discardContents().run();
  }


  public void flushCachedData(Collection keysToFlush) {
    List gone = new ArrayList();

    // Only cached keys are affected. Deleted entities are not cached, so they stay pending.
    for(Iterator i = keysToFlush.iterator(); i.hasNext();) {
      Object key = i.next();
      Entity entity = cache.getByKey(key);

      if(entity != null) {
        cache.remove(entity);
        created.remove(key);
        saved.remove(key);
        modified.remove(key);
        entity.setState(Entity.DISCARDED);
        gone.add(entity);
      }
    }

    fireEntitiesDiscarded(Helper.asEntityArray(gone));
  }


  /**
   * Lets the cache drop entities it no longer needs; created and changed ones stay.
   */
  DeferredRoutine sweepCachedData() {
    // The cache picks what to drop; any swept entity that is not CLEAN is put back, so pending
    // changes survive.
    Entity[] swept = cache.sweepCache();
    final List gone = new ArrayList(swept.length);

    for(int i = 0; i < swept.length; i++) {
      if(swept[i].getState() == Entity.CLEAN) {
        swept[i].setState(Entity.DISCARDED);
        gone.add(swept[i]);
      }

      else {
        cache.add(swept[i]);
      }
    }

    return new DeferredRoutine() {
      public void run() {
        fireEntitiesDiscarded(Helper.asEntityArray(gone));
      }
    };
  }


  public Collection getCacheContent() {
    return new ArrayList(cache.objects());
  }


  public EntityReference getReference(Entity entity) {
    return cache.getReference(entity);
  }


  // perspectives ----------------------------------------------------

  // the perspective made last for each condition, handed out again unless isNew
  private final Map perspectives = new HashMap();

  /**
   * The cached perspective is reused unless isNew is set, it was disposed, or its condition was
   * replaced through setProperty. The map lookup uses equality while the check at 842 uses
   * identity.
   */
  public Perspective createFilteredPerspective(Condition cond, boolean isNew) {
    FilteredPerspective perspective = (FilteredPerspective) perspectives.get(cond);

    if(isNew || perspective == null || perspective.disposed || perspective.condition != cond) {
      perspective = new FilteredPerspective(this, cond);
      perspectives.put(cond, perspective);
    }

    return perspective;
  }


  public Perspective createCollectionPerspective() {
    // A fresh perspective on each call; it is not kept.
    return new CollectionPerspective(this);
  }

}
