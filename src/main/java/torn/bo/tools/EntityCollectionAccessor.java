/*
 * A package-private contract that returns a collection of available items for a given Entity.
 */
package torn.bo.tools;

import java.util.Collection;

import torn.bo.Entity;

interface EntityCollectionAccessor
{
    Collection getAvailable(Entity entity);
}
