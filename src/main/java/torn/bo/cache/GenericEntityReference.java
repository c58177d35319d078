/*
 * Holds a strong reference to one entity until clear() drops it, after which get() returns null.
 */
package torn.bo.cache;

import torn.bo.Entity;
import torn.bo.EntityReference;

public class GenericEntityReference extends EntityReference
{
    private Entity entity;

    public GenericEntityReference(Entity entity)
    {
        this.entity = entity;
    }
    
    public Entity get()
    {
        return entity;
    }


    public void clear()
    {
        entity = null;
    }
}
