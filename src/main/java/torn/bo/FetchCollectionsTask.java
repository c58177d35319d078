/*
 * Runs the handler's execute_fetchCollections for one entity as a ConcurrentTask, using the
 * context and collection status fixed at construction.
 */
package torn.bo;

import java.sql.SQLException;

/*package*/ class FetchCollectionsTask extends ConcurrentTask
{
private final ConnectionContext context;
private final Entity entity;
private final CollectionStatus collectionStatus;
private final StandardEntityHandler handler;

FetchCollectionsTask(StandardEntityHandler handler, ConnectionContext context, Entity entity, CollectionStatus collectionStatus) throws SQLException
{
super();
this.handler = handler;
this.context = context;
this.entity = entity;
this.collectionStatus = collectionStatus;
}

protected Object perform() throws SQLException
{
handler.execute_fetchCollections(context, entity, collectionStatus);
// The handler call gives no value, so the task always completes with null; failures surface only
// as SQLException.
return null;
}
}
