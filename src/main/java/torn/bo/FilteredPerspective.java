/*
 * Lists, in load order, the keys of a container's entities that fit a condition, loading them
 * through load() on the first request for size or keys; subclasses replace load and fits. As a
 * container listener it updates the key list in place and fires index-based events; while keys is
 * null nothing is loaded and events are ignored. unsaved remembers keys changed in memory, so that
 * discarding one of them forces a reload. An optional uploader and transfer listener take part in
 * each load.
 */
package torn.bo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import torn.bo.addins.SmartUploader;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityContainerListener;
import torn.bo.util.BOUtils;

/**
 * The entities of a container that fit a condition (the FILTER property). The keys are
 * loaded on first need and kept current on the container's events.
 */
public class FilteredPerspective extends AbstractPerspective implements EntityContainerListener {

  private final EntityContainer container;
  /**
   * Package-visible so DefaultEntityContainer can check a cached perspective's condition and
   * state.
   */
  Condition condition;
  boolean disposed = false;

  private List keys = null; // null: not loaded yet
  // keys of the entities created, changed or deleted in memory: their discarding needs a reload
  private final Set unsaved = new HashSet();

  /**
   * Built from the CONTENT accessors and run over the loaded entities.
   */
  private SmartUploader uploader = null;
  private AsynchronousDataTransferListener transferListener = null;


  public FilteredPerspective(EntityContainer container, Condition condition) {
    this.container = container;
    this.condition = condition;
    // Registered from the start; dispose() is the only way to unregister.
    container.addEntityContainerListener(this);
  }


  public EntityContainer getContainer() {
    return container;
  }


  /**
   * Properties other than these three are ignored.
   */
  public void setProperty(Property property, Object value) {
    if(property == FILTER) {
      condition = (Condition) value;
      reload();
    }

    else if(property == CONTENT) {
      uploader = SmartUploader.createUploader(container, (Accessor[]) value);
    }

    else if(property == ASYNCHRONOUS_DATA_TRANSFER_LISTENER) {
      transferListener = (AsynchronousDataTransferListener) value;
    }
  }


  /** The entities that belong to the perspective, read afresh. */
  Entity[] load() throws DBException {
    // Gives the stored rows plus the matching entities changed in memory.
    return container.getAll(condition);
  }


  /** Whether the entity belongs to the perspective. */
  boolean fits(Entity entity) {
    return condition.fits(entity, true) == Condition.YES;
  }


  private void ensureLoaded() throws DBException {
    if(keys != null) {
      return;
    }

    Entity[] loaded = load();
    UpdateInformation info = container.getUpdateInformation();

    // Rebuilt from the container's pending sets on every load.
    unsaved.clear();
    unsaved.addAll(BOUtils.keysOf(info.getEntitiesPendingCreate()));
    unsaved.addAll(BOUtils.keysOf(info.getEntitiesPendingSave()));
    unsaved.addAll(BOUtils.keysOf(info.getEntitiesPendingDelete()));
    // Set before the upload, so the keys stay loaded even if the upload fails. The failure only
    // reports dataLoadingAborted.
    keys = new ArrayList(BOUtils.keysOf(Arrays.asList(loaded)));

    if(transferListener != null) {
      transferListener.dataLoadingStarted(loaded.length);
    }

    try {
      // The upload is skipped when nothing was loaded.
      if(uploader != null && loaded.length > 0) {
        uploader.upload(loaded);
      }
    }
    catch(DBException e) {
      if(transferListener != null) {
        transferListener.dataLoadingAborted();
      }
      return;
    }

    if(transferListener != null) {
      transferListener.someDataLoaded(loaded.length);
      transferListener.dataLoadingDone();
    }
  }


  void reload() {
    // The next access loads again.
    keys = null;
    fireContentsChanged();
  }


  public int size() {
    try {
      return sizeImpl();
    }
    catch(DBException e) {
      // Load failures read as an empty perspective; sizeImpl lets them through.
      return 0;
    }
  }


  public int sizeImpl() throws DBException {
    ensureLoaded();
    return keys.size();
  }


  public Object getKey(int index) {
    try {
      return getKeyImpl(index);
    }
    catch(DBException e) {
      return null;
    }
  }


  public Object getKeyImpl(int index) throws DBException {
    ensureLoaded();
    return keys.get(index);
  }


  public Entity get(int index) throws DBException {
    // May fetch from the database when the entity is not cached.
    return container.getByKey(getKeyImpl(index));
  }


  public Entity[] getAll() throws DBException {
    Entity[] all = new Entity[sizeImpl()];

    for(int i = 0; i < all.length; i++) {
      all[i] = get(i);
    }

    return all;
  }


  public Object[] getKeys() throws DBException {
    ensureLoaded();
    return keys.toArray();
  }


  public int indexOfByKey(Object key) throws DBException {
    ensureLoaded();
    return keys.indexOf(key);
  }


  public int indexOf(Entity entity) throws DBException {
    return indexOfByKey(entity.getKey());
  }


  /** Adds the created entities that fit and are not shown yet, and returns them. */
  public Entity[] checkForNewEntities() throws DBException {
    ensureLoaded();
    List found = new ArrayList();

    for(Iterator i = container.getUpdateInformation().getEntitiesPendingCreate().iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      // Only created entities that fit and are not listed yet are appended, at the end.
      if(!keys.contains(entity.getKey()) && fits(entity)) {
        found.add(entity);
      }
    }

    append(BOUtils.keysOf(found));
    return Helper.asEntityArray(found);
  }


  public void dispose() {
    container.removeEntityContainerListener(this);
    disposed = true;
  }


  // EntityContainerListener -----------------------------------------

  public void entitiesAdded(EntityContainerEvent ev) {
    // Not loaded yet: the next load will include them anyway.
    if(keys == null) {
      return;
    }

    List added = new ArrayList();

    for(Iterator i = ev.involvedEntities().iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();

      // A non-CLEAN newcomer, such as a created entity, is remembered so that its rollback forces
      // a reload.
      if(entity.getState() != Entity.CLEAN) {
        unsaved.add(entity.getKey());
      }

      if(!keys.contains(entity.getKey()) && fits(entity)) {
        added.add(entity.getKey());
      }
    }

    append(added);
  }


  public void entitiesChanged(EntityContainerEvent ev) {
    if(keys == null) {
      return;
    }

    List removed = new ArrayList();
    List changed = new ArrayList();
    List added = new ArrayList();

    for(Iterator i = ev.involvedEntities().iterator(); i.hasNext();) {
      Entity entity = (Entity) i.next();
      Object key = entity.getKey();

      // CLEAN means the change was accepted, so a later discard needs no reload.
      if(entity.getState() == Entity.CLEAN) {
        unsaved.remove(key);
      }

      else {
        unsaved.add(key);
      }

      boolean fits = fits(entity);

      // A listed key that still fits is reported changed, one that no longer fits is removed, and
      // an unlisted key that now fits is appended.
      if(keys.contains(key)) {
        (fits ? changed : removed).add(key);
      }

      else if(fits) {
        added.add(key);
      }
    }

    // Removal runs first, so the changed indices refer to the list as it is after removal.
    remove(removed);

    if(!changed.isEmpty()) {
      fireEntitiesChanged(indicesOf(changed));
    }

    append(added);
  }


  public void entitiesRemoved(EntityContainerEvent ev) {
    if(keys == null) {
      return;
    }

    Collection removed = BOUtils.keysOf(ev.involvedEntities());
    // Removed keys are remembered, so a rollback that discards them reloads the list.
    unsaved.addAll(removed);
    remove(removed);
  }


  /**
   * A discarded entity has only left memory, and keeps its place; but one that was
   * created, changed or deleted may have been rolled back, so the contents are read again.
   */
  public void entitiesDiscarded(EntityContainerEvent ev) {
    if(keys == null) {
      return;
    }

    for(Iterator i = ev.involvedEntities().iterator(); i.hasNext();) {
      if(unsaved.contains(((Entity) i.next()).getKey())) {
        reload();
        return;
      }
    }
  }


  public void contentsChanged(EntityContainerEvent ev) {
    reload();
  }


  // keys ------------------------------------------------------------

  private int[] indicesOf(Collection someKeys) {
    // Keys not in the list are skipped. Asking for {c, x} in [a, b, c] gives [2].
    int[] indices = new int[someKeys.size()];
    int n = 0;

    for(Iterator i = someKeys.iterator(); i.hasNext();) {
      int index = keys.indexOf(i.next());

      if(index >= 0) {
        indices[n++] = index;
      }
    }

    int[] result = new int[n];
    System.arraycopy(indices, 0, result, 0, n);
    return result;
  }


  private void remove(Collection someKeys) {
    int[] indices = indicesOf(someKeys);

    if(indices.length == 0) {
      return;
    }

    // Sorting and removing from the highest index keeps lower indices valid. Indices [0, 2] on [a,
    // b, c] leave [b].
    Arrays.sort(indices);

    for(int i = indices.length - 1; i >= 0; i--) {
      keys.remove(indices[i]);
    }

    // The indices reported are positions from before the removal.
    fireEntitiesRemoved(indices);
  }


  private void append(Collection someKeys) {
    if(someKeys.isEmpty()) {
      return;
    }

    int first = keys.size();
    keys.addAll(someKeys);
    // The range is inclusive. With 3 keys and 2 appended, it is 3 to 4.
    fireEntitiesAdded(first, keys.size() - 1);
  }

}
