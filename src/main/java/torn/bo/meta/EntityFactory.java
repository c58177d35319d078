/*
 * Creates an entity object from its entity metadata and an id.
 */
package torn.bo.meta;

import torn.bo.Entity;

public interface EntityFactory {

	public Entity createEntity(EntityMetaData meta, Object id);
	
}
