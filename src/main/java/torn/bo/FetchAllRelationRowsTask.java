/*
 * Runs a fetch of relation rows as a ConcurrentTask: perform asks the handler to build SQL from
 * the stored context, metadata and collection status, then passes that SQL back to the handler's
 * multiple_fetchRelated_stage1 and returns what it yields.
 */
package torn.bo;

import java.sql.SQLException;

import torn.bo.meta.EntityMetaData;

/*package*/ class FetchAllRelationRowsTask extends ConcurrentTask
{
private final ConnectionContext context;
private final EntityMetaData metaData;
private final CollectionStatus collectionStatus;
private final StandardEntityHandler handler;

FetchAllRelationRowsTask(StandardEntityHandler handler, ConnectionContext context, EntityMetaData metaData, CollectionStatus collectionStatus) throws SQLException
{
super();
this.handler = handler;
this.context = context;
this.metaData = metaData;
this.collectionStatus = collectionStatus;
}

protected Object perform() throws SQLException
{
// The same collectionStatus feeds both the SQL builder and stage1, so the query and its processing
// agree.
String sql = handler.sql_fetchMultipleRelations(context, metaData, collectionStatus);
return handler.multiple_fetchRelated_stage1(context, metaData, sql, collectionStatus);
}
}
