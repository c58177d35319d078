/*
 * Base entity that owns an immutable key and metadata, a mutable lifecycle state and a container
 * bound only once. The id-based slot methods turn an id into an index through the metadata and
 * then call the index-based methods that subclasses implement. The container carries deletion,
 * reference lookup and change notices, so most of those calls need setContainer to have run first.
 * toString caches its text until the next state change.
 */
package torn.bo;

import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.bo.types.LobHandler;
import torn.util.Formatter;

/**
 * Base Entity implementation holding key, metadata, state and owning container.
 * Slot access by id is resolved to slot indexes through the metadata.
 */
public abstract class AbstractEntity extends Entity {

  private String cachedPresentation = null;
  private State state = Entity.NEW;
  private EntityContainer container = null;

  private final Object key;
  private long timestamp = 0L;
  private final EntityMetaData metaData;


  public AbstractEntity(EntityMetaData metaData, Object key) {
    if(metaData == null || key == null) {
      throw new IllegalArgumentException();
    }

    this.metaData = metaData;
    this.key = key;
  }


  /**
   * Each id-based overload throws IllegalArgumentException for an unknown id, because getSlotIndex
   * throws before any subclass code runs.
   */
  public final Object getSlot(Object slotId) {
    return getSlot(getSlotIndex(slotId));
  }


  public final Object getField(Object slotId) {
    return getField(getSlotIndex(slotId));
  }


  public final EntityRef getRef(Object slotId) {
    return getRef(getSlotIndex(slotId));
  }


  public final EntityCollection getCollection(Object slotId) {
    return getCollection(getSlotIndex(slotId));
  }


  public final LobHandler getLob(Object slotId) {
    return getLob(getSlotIndex(slotId));
  }


  public final void setField(Object slotId, Object value) {
    setField(getSlotIndex(slotId), value);
  }


  public String toString() {
    // Only setState clears the cache, so a field change made without a state change still shows
    // the old text.
    if(cachedPresentation != null) {
      return cachedPresentation;
    }

    // Deleted or discarded entities get a placeholder, and it is not cached.
    if(getState() == Entity.DISCARDED || getState() == Entity.PENDING_DELETE) {
      return "<INVALID OBJECT>";
    }

    else {
      Formatter formatter = getMetaData().getPresentation();

      cachedPresentation = formatter != null
                              ? formatter.format(this)
                              : defaultToString();
      return cachedPresentation;
    }
  }


  private static String keyToString(Object key) {
    // For example, key 42 becomes "#42".
    return key == null ? "null" : new StringBuffer().append("#").append(key).toString();
  }


  /**
   * Builds text such as "[Entity ( key : 7 ) ( slots : [ name : Bob ] [ owner : #3 ] [ items : (
   * #1, #2 ) ] )]". The buffer starts at 20 characters per slot.
   */
  protected String defaultToString() {
    EntityMetaData metaData = getMetaData();
    StringBuffer b = new StringBuffer(20 * metaData.getSlotCount());

    b.append("[Entity ( key : ")
     .append(getKey())
     .append(" ) ( slots : ");

    int number = metaData.getSlotCount();

    for(int i = 0; i < number; i++) {
      SlotMetaData slotMetaData = metaData.getSlotMetaData(i);
      Object slotId = slotMetaData.getId();
      Object slotValue = null;

      SlotType type = slotMetaData.getType();

      if(type == SlotType.FIELD) {
        slotValue = getField(i);
      }

      else if(type == SlotType.REFERENCE) {
        EntityRef ref = getRef(i);
        slotValue = keyToString(ref.getKey());
      }

      else {
        EntityCollection collection = getCollection(i);

        if(collection.size() != 0) {
          StringBuffer buffer = new StringBuffer(collection.size() * 20);
          buffer.append("( ");

          int size = collection.size();
          for(int j = 0; j < size; j++) {
            if(j > 0) {
              buffer.append(", ");
            }

            Object key = collection.getKey(j);
            buffer.append(keyToString(key));
          }

          buffer.append(" )");
          slotValue = new String(buffer);
        }

        else {
          slotValue = "()";
        }
      }

      b.append("[ ")
       .append(slotId)
       .append(" : ")
       .append(slotValue)
       .append(" ] ");
    }

    b.append(")]");
    return b.toString();
  }


  public final void delete(DeletionMode mode) throws DBException {
    // Needs a bound container; until setContainer runs, getContainer returns null.
    getContainer().delete(this, mode);
  }


  public final State getState() {
    return state;
  }


  /**
   * Sets the state; entering the clean state refreshes the local timestamp.
   */
  public void setState(State state) {
    if(state == null) {
      throw new IllegalArgumentException();
    }

    // Only the clean state stamps the time, so getLocalTimestamp stays 0 until the entity first
    // becomes clean.
    if(state == Entity.CLEAN) {
      timestamp = System.currentTimeMillis();
    }

    this.state = state;
    this.cachedPresentation = null;
  }


  public void touch(int slot) {
    EntityContainer cnt = getContainer();

    if(cnt != null) {
      // Silently does nothing while the entity is not yet bound to a container.
      cnt.notify_objectModified(this, slot);
    }
  }


  /**
   * Notifies the owning container that the given slot was modified.
   */
  protected void slotChanged(int slot) {
    EntityContainer cnt = getContainer();

    if(cnt != null) {
      cnt.notify_objectModified(this, slot);
    }
  }


  public boolean equals(Object other) {
    // The identity check comes first, so a discarded entity still equals itself but no other
    // entity.
    if(this == other) {
      return true;
    }

    if(!(other instanceof Entity)) {
      return false;
    }

    Entity e = (Entity) other;

    // Metadata is compared by identity, and keys with equals, so hashCode can use the key alone.
    if(getMetaData() != e.getMetaData() || !getKey().equals(e.getKey())) {
      return false;
    }

    if(getState() == Entity.DISCARDED || e.getState() == Entity.DISCARDED) {
      return false;
    }

    return true;
  }


  public int hashCode() {
    return getKey().hashCode();
  }


  public int compareTo(Object o) {
    Entity e = (Entity) o;
    // Orders by key alone; a key that is not Comparable throws ClassCastException.
    return ( (Comparable) getKey()).compareTo(e.getKey());
  }


  public final EntityContainer getContainer() {
    return container;
  }


  /**
   * Bind object to container.
   */
  public void setContainer(EntityContainer container) {
    if(container == null) {
      throw new IllegalArgumentException();
    }

    // A second binding is refused, so an entity belongs to one container for its lifetime.
    if(this.container != null) {
      throw new IllegalStateException("Can only set owner once");
    }

    this.container = container;
  }


  public final Object getKey() {
    return key;
  }


  /**
   * Time when this object was last set to the clean state, or 0.
   */
  public long getLocalTimestamp() {
    return timestamp;
  }


  public final EntityMetaData getMetaData() {
    return metaData;
  }


  public final EntityReference getReference() {
    return getContainer().getReference(this);
  }


  public final int getSlotIndex(Object slotId) {
    int slotIdx = metaData.getSlotIndex(slotId);

    // The metadata returns -1 for an id it does not know.
    if(slotIdx == -1) {
      throw new IllegalArgumentException( new StringBuffer().append( "No slot with id : " ).append( slotId ).toString() );
    }

    return slotIdx;
  }


  /**
   * Empty hooks that subclasses may override; the code shown never calls them.
   */
  protected void checkRead() {
  }


  protected void checkWrite() {
  }

}
