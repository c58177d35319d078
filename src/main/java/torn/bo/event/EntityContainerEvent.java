/*
 * Carries a change notification from an EntityContainer: a type code and the array of affected
 * entities. Listeners look up affected entities by key or by equality, and the shared dispatcher
 * turns the type code into the matching EntityContainerListener call.
 */
package torn.bo.event;

import java.util.Collection;
import java.util.EventObject;

import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.util.CollectionUtils;
import torn.util.EventDispatcher;

/**
 * Class EntityContainerEvent.
 */
public class EntityContainerEvent extends EventObject {

  public static final int ENTITIES_ADDED = 1;
  public static final int ENTITIES_REMOVED = 2;
  public static final int ENTITIES_CHANGED = 3;
  public static final int ENTITIES_DISCARDED = 4;
  public static final int CONTENTS_CHANGED = 10;

  private int type;
  private Entity[] entities;

  public EntityContainerEvent(EntityContainer container, int eventType, Entity[] affectedObjects) {
    super(container);
    // Accepts only codes from 1 to 10 inclusive; for example 0 or 11 throws, while 3 is kept.
    if (eventType < ENTITIES_ADDED || eventType > CONTENTS_CHANGED) {
      throw new IllegalArgumentException();
    }
    this.type = eventType;
    this.entities = affectedObjects;
  }

  public int getType() {
    return type;
  }

  /**
   * Callers get an unmodifiable list of the affected entities, so they cannot alter the event
   * through it.
   */
  public Collection involvedEntities() {
    return CollectionUtils.asUnmodifiableList(entities);
  }

  /**
   * Linear scan that stops at the first entity whose key equals the argument; isInvolved scans the
   * same way using entity equality.
   */
  public boolean isInvolvedByKey(Object objectKey) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i].getKey().equals(objectKey)) {
        return true;
      }
    }
    return false;
  }

  public boolean isInvolved(Entity object) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i].equals(object)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same key scan as isInvolvedByKey, but returns the first matching entity, or null if no key
   * matches.
   */
  public Entity getInvolvedObjectByKey(Object objectKey) {
    for (int i = 0; i < entities.length; i++) {
      if (entities[i].getKey().equals(objectKey)) {
        return entities[i];
      }
    }
    return null;
  }

  /**
   * EventDispatcher.
   */
  public final static EventDispatcher dispatcher = new EventDispatcher() {
    // Both casts run before the switch, so any other listener or event type throws
    // ClassCastException.
    public void dispatchEvent(Object listener, EventObject ev) {
      EntityContainerListener lis = (EntityContainerListener)listener;
      EntityContainerEvent bev = (EntityContainerEvent)ev;
      switch (bev.getType()) {
        case ENTITIES_ADDED:
          lis.entitiesAdded(bev);
          break;
        case ENTITIES_REMOVED:
          lis.entitiesRemoved(bev);
          break;
        case ENTITIES_CHANGED:
          lis.entitiesChanged(bev);
          break;
        case ENTITIES_DISCARDED:
          lis.entitiesDiscarded(bev);
          break;
        case CONTENTS_CHANGED:
          lis.contentsChanged(bev);
          break;
      }
    }
  };
}
