/*
 * Base for a relation between two entity containers, built from relation metadata, with a handler
 * and the module it belongs to. The module can be set only once. The left and right containers,
 * and the slot index that holds the relation on each side, are resolved through that module on the
 * first call to getContainer or getSlotIndex. This delay exists because the containers may not be
 * set up when the relation is created.
 */
package torn.bo;

import torn.bo.meta.RelationMetaData;

public abstract class AbstractRelation extends Relation
{
  public AbstractRelation (RelationMetaData metaData, RelationHandler handler)
    {
      if (metaData == null)
        throw new IllegalArgumentException();
      
      this.id       = metaData.getId();
      this.metaData = metaData;
      this.handler  = handler;
    }
    
//PUBLIC
  
  public final RelationMetaData getMetaData()
    {
      return metaData;
    }
    
  public final Object getId()
    {
      return id;
    }
    
  public void setModule (DatabaseModule module)
    {
      if (module == null)
        throw new IllegalArgumentException();

      // A second call fails even with the same module, so the binding cannot change once made.
      if (this.module != null)
        throw new IllegalStateException ("Can only set module once");

      this.module = module;
    }    
    
  public final DatabaseModule getModule()
    {
      return module;
    }
    
//PROTECTED
    
  protected final boolean isInitialized ()
    {
      return initialized;
    }
    
  protected void initialize()
    {
      // Requires setModule to have run first, since both containers are looked up through the
      // module.
      leftContainer = module.getContainer( metaData.getContainerId(Side.LEFT) );
      rightContainer = module.getContainer( metaData.getContainerId(Side.RIGHT) );
      
      Object s = getMetaData().getSlotId(Side.LEFT);
      
      // A side whose metadata has no slot id keeps NONE (-1), so callers of getSlotIndex must
      // check for it.
      if (s != null)
        leftSlot = leftContainer.getMetaData().getSlotIndex(s);

      s = getMetaData().getSlotId(Side.RIGHT);
      
      if (s != null)
        rightSlot = rightContainer.getMetaData().getSlotIndex(s);
      
      initialized = true;
    }

    /* Returns the relation slot index of the given side, or NONE. */
  protected int getSlotIndex (Side side)
    {
        // - lazy initialization, modules may not be set up by now
      if (!initialized)
        initialize();
      
      return side == Side.LEFT ? leftSlot : rightSlot;
    }
    
//
// public
//
    
  public EntityContainer getContainer (Side side)
    {
        // - lazy initialization, modules may not be set up upon creation of the relation
      if (!initialized)
        initialize();
      
      return side == Side.LEFT ? leftContainer : rightContainer;
    }
    
  public void setHandler (RelationHandler _handler)
    {
      // The constructor accepts a null handler, but replacing it with null here is rejected.
      if (_handler == null) 
        throw new IllegalArgumentException();
      
      handler = _handler;
    }
    
  public final RelationHandler getHandler()
    {
      return handler;
    }
    
//
// 
//

  public String toString ()
    {
      return "[Relation : "+getId()+"]";
    }
    
//
//
    
  public final int NONE = -1;
  
  private final RelationMetaData metaData;
  private final Object           id;
  private DatabaseModule         module;
  
  private EntityContainer        leftContainer, rightContainer;
  private int                    leftSlot = NONE, rightSlot = NONE;
  private boolean                initialized = false;
  private RelationHandler        handler;
}
