/*
 * Runs a fetch of relation rows as a ConcurrentTask: perform builds SQL through the handler from
 * the context, metadata, the given keys and the collection status, then hands it to the handler's
 * multiple_fetchRelated_stage1 and returns that result.
 */
package torn.bo;

import java.sql.SQLException;
import java.util.Collection;

import torn.bo.meta.EntityMetaData;

/*package*/ class FetchRelationRowsForKeysTask extends ConcurrentTask
{
private final ConnectionContext context;
private final EntityMetaData metaData;
private final Collection keys;
private final CollectionStatus collectionStatus;
private final StandardEntityHandler handler;

FetchRelationRowsForKeysTask(StandardEntityHandler handler, ConnectionContext context, EntityMetaData metaData, Collection keys, CollectionStatus collectionStatus) throws SQLException
{
super();
this.handler = handler;
this.context = context;
this.metaData = metaData;
this.keys = keys;
this.collectionStatus = collectionStatus;
}

protected Object perform() throws SQLException
{
// Unlike the no-keys overload, the keys are passed to the SQL builder, so the generated statement
// depends on them too.
String sql = handler.sql_fetchMultipleRelations(context, metaData, keys, collectionStatus);
return handler.multiple_fetchRelated_stage1(context, metaData, sql, collectionStatus);
}
}
