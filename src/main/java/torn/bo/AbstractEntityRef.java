/*
 * Holds one entity's reference slot as the key of the entity it points to, plus a cached handle
 * used to find that entity again without a lookup. get() tries the cached handle first and falls
 * back to the referenced container's getByKey. set() and setKey() replace the key and drop or
 * refresh the handle. They then update the relation's pairs by removing the old key and adding the
 * new one, and finally notify the owning entity's container. The relation, this slot's side and
 * the referenced container are each looked up on first use and kept, and entities in the NEW state
 * get no notifications.
 */
package torn.bo;

public class AbstractEntityRef extends EntityRef
{
//PUBLIC
  
  public final DatabaseModule getModule ()
    {
         // shouldn't we insist that each of our Entities have 
         // containers?
      return entity.getContainer().getModule();
    }
    
  protected final void checkRead ()
    {
    }
      
  protected final void checkWrite ()
    {
    }
      
  /** Returns the container containing the entity we reference. This is
        the "other" container of our relation w.r.t. the container of our
        entity. */    

  public final EntityContainer getReferencedContainer ()
    {
      // Resolved on first call and then cached; it is the relation's container on the side
      // opposite this slot's own side.
      if (referencedContainer == null)
        referencedContainer = getRelation().getContainer( getRelationSide().other() );
      
      return referencedContainer;
    }
    
  public final Relation getRelation()
    {
      if (relation == null)
        {
        // The owning entity's metadata for slotIndex names the relation id, which the module turns
        // into the relation once.
        Object id = entity.getMetaData().getSlotMetaData(slotIndex).getRelationId();
        relation = getModule().getRelation(id);
        }
        
      return relation;
    }
    
  protected final Side getRelationSide () 
    {
      if (relationSide == null)
        relationSide = entity.getMetaData().getSlotMetaData(slotIndex).getRelationSide();
      return relationSide;
    }
    
  protected final void notifyObjectIsDirty ()
    {
      // NEW entities are skipped, so a key set while an entity is still new neither marks it dirty
      // nor reaches its container.
      if (entity.getState() != Entity.NEW)
        entity.getContainer().notify_objectIsDirty( entity );      
    }

  protected final void notifyObjectModified ()
    {
      if (entity.getState() != Entity.NEW)
        entity.getContainer().notify_objectModified( entity, slotIndex );      
    }
    
    
    
  public AbstractEntityRef (Entity entity, int index)
    {
      this.entity = entity;
      slotIndex = index;
    }

  public boolean isNull ()
    {
      return key == null;
    }
    
  public boolean is (Entity obj)
    {
      return 
        obj == null ?
          key == null
          :
          key != null && obj.getKey().equals( key );
    }        
    
      // not for public use!!
  public void impl_setKey (Object key)
    {
      this.key = key;
      // Drops the handle and only marks the entity dirty; unlike setKey it skips isBeingModified
      // and leaves the relation's pairs alone.
      ref = null;
      notifyObjectIsDirty();
    }

    /** Returns the referenced entity, or <code>null</code> if there is none. */
  public Entity get () throws DBException
    {
      checkRead();
      
      if (key == null) return null;
    
      Entity obj = null;
      
      if (ref != null)
        obj = ref.get();
        
      // A cleared handle or a DISCARDED entity cannot be returned, so the entity is reloaded by
      // key and its fresh handle cached.
      if (obj == null || obj.getState() == Entity.DISCARDED)
        {
        obj = getReferencedContainer().getByKey(key);
        ref = obj.getReference();
        }
        
      return obj;
    }        
    
    /** If obj == null links Entity to nothing. */
  public void set (Entity obj)
    {
      checkWrite();
      isBeingModified();
    
      if (obj == null)
        {
        // Clearing an already null reference still sends the plain slot-modified notice but adds
        // or removes no relation pair.
        if (key == null) // no change
          {
          notifyObjectModified();
          return;
          }
          
        Object oldKey = key;
        key = null;
        ref = null;
        notifyObjectModified( oldKey, (key = null) );
        }
      else
        { 
        Object newKey = obj.getKey();
        
        // Keys are compared with equals, so a different entity object with an equal key counts as
        // no change.
        if (newKey.equals(key)) // no change
          {
          notifyObjectModified();
          return;
          }

        Object oldKey = key;
        key = newKey;
        // The handle is taken from the passed entity, so the next get() can usually return it
        // without asking the container.
        ref = obj.getReference();
        
        notifyObjectModified( oldKey, newKey );
        }
        
    }
    
  public void setKey (Object key)
    {
      checkWrite();
      isBeingModified();
      
      if (key == null ? this.key == null : key.equals(this.key)) // no change
        {
        notifyObjectModified();
        return;
        }
    
      Object old = this.key;
      this.key = key;
      // Only a key is known here, so the handle is dropped and the next get() reloads through the
      // container.
      this.ref = null;
      
      notifyObjectModified( old, key );
    }
    
  public Object getKey ()
    {
      checkRead();
      return key;
    }
    
//
// PRIVATE
//

  private void notifyObjectModified (Object oldKey, Object newKey)
    {
      if (entity.getState() == Entity.NEW)
        return;  // not needed

      Relation rel = getRelation();
      Side me = getRelationSide();
      
      // Removal comes before addition: moving from key 3 to key 7 calls removePair(me, ownKey, 3)
      // and then addPair(me, ownKey, 7), and a null key on either side skips that step.
      if (oldKey != null)
        rel.removePair( me, entity.getKey(), oldKey );
      
      if (newKey != null)
        rel.addPair( me, entity.getKey(), newKey );
    
      entity.getContainer().notify_objectModified( entity, slotIndex );
    }

    // hook called before the reference is modified
  protected void isBeingModified ()
    {
    }
      
  public String toString ()
    {
      return key == null ? "null" : "#"+key;
    }

  protected final int slotIndex;
  protected final Entity entity;
  private EntityContainer referencedContainer = null;
  private Relation relation = null;
  private Side relationSide = null;
  
  private Object key = null;
  private EntityReference ref = null;
}
