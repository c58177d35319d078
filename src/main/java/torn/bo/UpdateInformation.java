/*
 * Read-only view of entities pending delete, save and create, plus each entity's deletion mode.
 */
package torn.bo;

import java.util.Collection;

public interface UpdateInformation {

public Collection getEntitiesPendingDelete();
public Collection getEntitiesPendingSave();
public Collection getEntitiesPendingCreate();

public boolean areAllEntitiesPendingDelete();
public DeletionMode getDeletionMode(Entity e);
}
