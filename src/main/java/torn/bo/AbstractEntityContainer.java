/*
 * Base entity container holding its metadata, an id taken from that metadata, an entity handler
 * and its owning module. Once setModule has been called, it looks up relations per slot through
 * the module. Listeners are stored in one ListenerList under two categories, so Perspective
 * listeners get each event before plain EntityContainerListeners. The fire methods skip building
 * an event when no listener would receive it. Whether deletes must cascade is worked out once from
 * the slot relations and cached.
 */
package torn.bo;

import java.util.ArrayList;
import java.util.Collection;

import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityContainerListener;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.util.ListenerList;

public abstract class AbstractEntityContainer extends EntityContainer {

  /**
   * Shared by every container built without an explicit handler.
   */
  private static final StandardEntityHandler standardEntityHandler = new StandardEntityHandler();

  private final Object id;
  private EntityHandler handler;
  private DatabaseModule module = null;

  private final EntityMetaData metaData;
  /**
   * These caches are filled on first call, which needs the module to be set, and are never
   * refreshed.
   */
  private Collection relations_list = null;
  private Relation[] relations_array = null;
  /**
   * Three states: 0 means not yet computed, -1 means no cascade, 1 means cascade.
   */
  private int cascade = 0;

  private final ListenerList listeners = new ListenerList(true);


  /**
   * Uses the standard entity handler.
   */
  public AbstractEntityContainer(EntityMetaData metaData) {
    this(metaData, standardEntityHandler);
  }


  public AbstractEntityContainer(EntityMetaData metaData, EntityHandler handler) {
    super();

    if(metaData == null || handler == null) {
      throw new IllegalArgumentException();
    }

    this.id = metaData.getId();
    this.metaData = metaData;
    this.handler = handler;
  }


  public Object getId() {
    return id;
  }


  public String toString() {
    return new StringBuffer().append( "[EntityContainer : " ).append( getId() ).append( "]" ).toString();
  }


  /**
   * @see EntityContainer#setHandler
   */
  public void setHandler(EntityHandler handler) {
    if(handler == null) {
      throw new IllegalArgumentException();
    }

    this.handler = handler;
  }


  /**
   * @see EntityContainer#getHandler
   */
  public EntityHandler getHandler() {
    return handler;
  }


  /**
   * @see EntityContainer#setModule
   */
  public void setModule(DatabaseModule module) {
    // A second call throws even with the same module. Passing null first leaves the module unset,
    // so a later call can still succeed.
    if(this.module != null) {
      throw new IllegalStateException("Can only set module once");
    }

    this.module = module;
  }


  /**
   * @see EntityContainer#getModule
   */
  public DatabaseModule getModule() {
    return module;
  }


  /**
   * @see EntityContainer#getMetaData
   */
  public EntityMetaData getMetaData() {
    return metaData;
  }


  protected Collection getRelations() {
    if(getModule() == null) {
      throw new IllegalStateException("First add this container to a module");
    }

    if(relations_list == null) {
      // Takes a copy of the module's list once.
      relations_list = new ArrayList(
        getModule().getRelationsForContainer(getId())
      );
    }

    return relations_list;
  }


  protected Relation getRelation(int slot) {
    if(getModule() == null) {
      throw new IllegalStateException("First add this container to a module");
    }

    if(relations_array == null) {
      EntityMetaData meta = getMetaData();
      int slotCount = meta.getSlotCount();
      // The array is indexed by slot. Slots that are neither COLLECTION nor REFERENCE stay null,
      // so callers must check for null, as requiresCascadeOnDelete does.
      relations_array = new Relation[slotCount];

      for(int i = 0; i < slotCount; i++) {
        SlotMetaData slotMeta = meta.getSlotMetaData(i);
        SlotType type = slotMeta.getType();

        if(type == SlotType.COLLECTION || type == SlotType.REFERENCE) {
          relations_array[i] = getModule().getRelation(slotMeta.getRelationId());
        }
      }
    }


    return relations_array[slot];
  }


  protected Side getRelationSide(int slot) {
    return getMetaData().getSlotMetaData(slot).getRelationSide();
  }


  protected boolean requiresCascadeOnDelete() {
    Relation r;

    if(cascade == 0) {
      // Setting -1 before the scan lets a "no cascade" result be cached too. The scan stops at the
      // first cascading slot; for example, if slot 1 of 4 cascades, slots 2 and 3 are never
      // checked.
      cascade = -1;

      for(int i = 0, cnt = getMetaData().getSlotCount(); i < cnt; i++) {
        r = getRelation(i);
        if(r != null && r.requiresCascadeOnDelete(getRelationSide(i))) {
          cascade = 1;
          break;
        }
      }
    }

    return cascade == 1;
  }


  /**
   * @see EntityContainer#addEntityContainerListener
   */
  public void addEntityContainerListener(EntityContainerListener listener) {
    // Perspectives get their own category so that forwardEvent can reach them first.
    if(listener instanceof Perspective) {
      listeners.add(listener, Perspective.class);
    }

    else {
      listeners.add(listener, EntityContainerListener.class);
    }
  }


  /**
   * @see EntityContainer#removeEntityContainerListener
   */
  public void removeEntityContainerListener(EntityContainerListener listener) {
    listeners.remove(listener);
  }


  protected ListenerList getListeners() {
    return listeners;
  }

  /**
   * Sends a contents-changed event to the listeners.
   */
  protected void fireContentsChanged() {
    // No event object is allocated while there are no listeners.
    if(listeners.isEmpty()) {
      return;
    }

    forwardEvent(new EntityContainerEvent(this, EntityContainerEvent.CONTENTS_CHANGED, null));
  }


  /**
   * Sends an objects-changed event to the listeners.
   */
  protected void fireEntitiesChanged(Entity[] objects) {
    // An empty array sends nothing; a null array throws NullPointerException.
    if(objects.length <= 0 || listeners.isEmpty()) {
      return;
    }

    forwardEvent(new EntityContainerEvent(this, EntityContainerEvent.ENTITIES_CHANGED, objects));
  }


  /**
   * Sends an objects-added event to the listeners.
   */
  protected void fireEntitiesAdded(Entity[] objects) {
    if(objects.length <= 0 || listeners.isEmpty()) {
      return;
    }

    forwardEvent(new EntityContainerEvent(this, EntityContainerEvent.ENTITIES_ADDED, objects));
  }


  /**
   * Sends an objects-removed event to the listeners.
   */
  protected void fireEntitiesRemoved(Entity[] objects) {
    if(objects.length <= 0 || listeners.isEmpty()) {
      return;
    }

    forwardEvent(new EntityContainerEvent(this, EntityContainerEvent.ENTITIES_REMOVED, objects));
  }


  /**
   * Sends an objects-discarded event to the listeners.
   */
  protected void fireEntitiesDiscarded(Entity[] objects) {
    if(objects.length <= 0 || listeners.isEmpty()) {
      return;
    }

    forwardEvent(new EntityContainerEvent(this, EntityContainerEvent.ENTITIES_DISCARDED, objects));
  }


  // Perspectives are notified before ordinary listeners.
  private void forwardEvent(EntityContainerEvent event) {
    // Perspectives are dispatched first, so they have seen the change before ordinary listeners
    // react to it.
    listeners.dispatchEvent(EntityContainerEvent.dispatcher, Perspective.class, event);
    listeners.dispatchEvent(EntityContainerEvent.dispatcher, EntityContainerListener.class, event);
  }

}
