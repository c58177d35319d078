/*
 * Stores a relation in one table, where each detail row holds its master's key in the master
 * column. Linking sets that column to the master key, and unlinking sets it to NULL, so only
 * UPDATE and SELECT statements are issued. The public RelationHandler methods forward to private
 * execute_ methods. These build SQL text with the sql_ builders and run it through
 * ConnectionContext. Key values are written inline with each column's SQLTypeHandler.format, and
 * IN/NOT IN lists go through SQLUtils, capped by the settings list limit. Fetches pass (master,
 * detail) pairs to a KeyPairConsumer.
 */
package torn.bo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.types.SQLTypeHandler;
import torn.bo.util.KeyPair;
import torn.bo.util.KeyPairConsumer;
import torn.bo.util.SQLUtils;

public class MasterDetailRelationHandler extends RelationHandler {

  /**
   * Supplies getMaxListItemsForSQLQuery for every IN/NOT IN list built below; it must be replaced
   * through useSettings before SQL is built for the new value to apply.
   */
  private BOSettings settings = BOSettings.getDefaultSettings();

  /**
   * The LEFT side's column is the master key and the RIGHT side's the detail key; fetch depends on
   * this same mapping when it reads result columns by position.
   */
  private static final Side MASTER = Side.LEFT;
  private static final Side DETAIL = Side.RIGHT;

  public void useSettings(BOSettings settings){
    this.settings = settings;
  }

  /**
   * Replaces the detail set of master key: rows linked to key but absent from keys are unlinked,
   * then every row in keys is linked to key.
   */
  public void saveRelation(ConnectionContext ctx, RelationMetaData md, Side side, Object key, Collection keys) throws SQLException{
    check_isMaster(side);
    execute_saveRelation(ctx, md, key, keys, false);
  }

  /**
   * Same as saveRelation but skips the unlinking step, so existing links of key stay in place.
   */
  public void createRelation(ConnectionContext ctx, RelationMetaData md, Side side, Object key, Collection keys) throws SQLException{
    check_isMaster(side);
    execute_saveRelation(ctx, md, key, keys, true);
  }

  public void clearRelation(ConnectionContext ctx, RelationMetaData md, Side side, Object key) throws SQLException {
    check_isMaster(side);
    execute_clear(ctx, md, key);
  }

  /**
   * Unlinks every detail row whose master column equals any of keys, in one statement.
   */
  public void clearAllRelations(ConnectionContext ctx, RelationMetaData md, Side side, Collection keys) throws SQLException {
    check_isMaster(side);
    execute_clearAll(ctx, md, keys);
  }

  /**
   * Sets the master column to NULL on every row of the table, since the statement has no WHERE
   * clause.
   */
  public void clearAll(ConnectionContext ctx, RelationMetaData md) throws SQLException {
    execute_deleteAll(ctx, md);
  }

  /**
   * Unlike the other methods, this does not call check_isMaster. The collection holds KeyPair
   * objects, and only their detail halves are used.
   */
  public void removeAll(ConnectionContext ctx, RelationMetaData md, Side side, Collection keys) throws SQLException {
    execute_deletePairs(ctx, md, side, keys);
  }

  /**
   * Issues one UPDATE per KeyPair; side tells which half of each pair is the master.
   */
  public void addAll(ConnectionContext ctx, RelationMetaData md, Side side, Collection pairs) throws SQLException {
    check_isMaster(side);
    execute_addPairs(ctx, md, side, pairs);
  }

  public void fetchRelatedObjects(ConnectionContext ctx, RelationMetaData md, Side side, Object key, KeyPairConsumer consumer) throws SQLException {
    check_isMaster(side);
    execute_fetchRelatedObjects(ctx, md, key, consumer);
  }

  public void fetchRelatedObjects(ConnectionContext ctx, RelationMetaData md, Side side, Collection keys, KeyPairConsumer consumer) throws SQLException {
    check_isMaster(side);
    execute_fetchRelatedObjects(ctx, md, keys, consumer);
  }

  public void fetchAll(ConnectionContext ctx, RelationMetaData md, Side side, KeyPairConsumer consumer) throws SQLException {
    check_isMaster(side);
    execute_fetchAll(ctx, md, consumer);
  }

  // the side is currently not checked
  private void check_isMaster(Side side){
  }

  //---------------------------------------------------------------------------
  // SQL Execution
  //---------------------------------------------------------------------------

  private String sql_clear(RelationMetaData md, Object key){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String tableName = md.getTableName();
    return new StringBuffer()
      .append("UPDATE ")
      .append(tableName)
      .append(" SET ")
      .append(masterName)
      .append(" = NULL")
      .append(" WHERE ")
      .append(masterName)
      .append(" = ")
      .append(masterTypeHandler.format(key))
    .toString();
  }

  /**
   * Like sql_clear(md, key), but rows whose detail key is in exceptions are left linked; a null or
   * empty exceptions collection yields the same statement as the two-argument form.
   */
  private String sql_clear(RelationMetaData md, Object key, Collection exceptions){
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String tableName = md.getTableName();
    StringBuffer sql = new StringBuffer(100);
    sql.append("UPDATE ")
       .append(tableName)
       .append(" SET ")
       .append(masterName)
       .append(" = NULL")
       .append(" WHERE ")
       .append(masterName)
       .append(" = ")
       .append(masterTypeHandler.format(key));
    if (exceptions != null && exceptions.size() > 0){
      sql.append(" AND ");
      SQLUtils.appendNotInStatement(sql, detail.getColumnName(), exceptions, detail.getSQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    }
    return sql.toString();
  }

  private String sql_clearAll(RelationMetaData md, Collection keys){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String tableName = md.getTableName();
    StringBuffer sql = new StringBuffer(100);
    sql.append("UPDATE ")
       .append(tableName)
       .append(" SET ")
       .append(masterName)
       .append(" = NULL")
       .append(" WHERE ");
    SQLUtils.appendInStatement(sql, masterName, keys, masterTypeHandler, settings.getMaxListItemsForSQLQuery());
    return sql.toString();
  }

  /**
   * Sets the master column to key on every row whose detail key is in keys. The WHERE clause does
   * not test the current master, so a row linked to another master is moved to this one.
   */
  private String sql_add(RelationMetaData md, Object key, Collection keys){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    SQLTypeHandler detailTypeHandler = detail.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    StringBuffer sql = new StringBuffer(200);
    sql.append("UPDATE ")
       .append(tableName)
       .append(" SET ")
       .append(masterName)
       .append(" = ")
       .append(masterTypeHandler.format(key))
       .append(" WHERE ");
    SQLUtils.appendInStatement(sql, detailName, keys, detailTypeHandler, settings.getMaxListItemsForSQLQuery());
    return sql.toString();
  }

  /**
   * Has no WHERE clause, so it unlinks all rows; the trailing space after NULL does not change the
   * statement.
   */
  private String sql_deleteAll(RelationMetaData md){
    String masterName = md.getColumnMetaData(MASTER).getColumnName();
    String tableName = md.getTableName();
    return new StringBuffer()
      .append("UPDATE ")
      .append(tableName)
      .append(" SET ")
      .append(masterName)
      .append(" = NULL ")
    .toString();
  }

  // EXECUTE STATEMENTS

  private void execute_clear(ConnectionContext ctx, RelationMetaData md, Object key) throws SQLException {
    String sql = sql_clear(md, key);
    ctx.executeUpdate(sql);
  }
	
  private void execute_clearAll(ConnectionContext ctx, RelationMetaData md, Collection keys) throws SQLException {
    String sql = sql_clearAll(md, keys);
    ctx.executeUpdate(sql);
  }
	
  private void execute_deleteAll(ConnectionContext ctx, RelationMetaData md) throws SQLException {
    String sql = sql_deleteAll(md);
    ctx.executeUpdate(sql);
  }

  /**
   * For table T, master column M and detail column D, side == MASTER and pair (7, 3) give UPDATE T
   * SET M = 7 WHERE D = 3, if both handlers format numbers plainly. An SQLException stops the loop
   * after earlier pairs have already been executed.
   */
  private void execute_addPairs(ConnectionContext ctx, RelationMetaData md, Side side, Collection pairs) throws SQLException {
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    SQLTypeHandler detailTypeHandler = detail.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    Object masterId;
    Object detailId;
    String sql;
    Iterator it_pairs = pairs.iterator();
    while (it_pairs.hasNext()){
      KeyPair pair = (KeyPair)it_pairs.next();
      // Side constants are compared by identity; any side other than MASTER makes the second half
      // of the pair the master.
      masterId = (side == MASTER) ? pair.getFirst() : pair.getSecond();
      detailId = (side == MASTER) ? pair.getSecond(): pair.getFirst();
      sql = new StringBuffer()
        .append("UPDATE ")
        .append(tableName)
        .append(" SET ")
        .append(masterName)
        .append(" = ")
        .append(masterTypeHandler.format(masterId))
        .append(" WHERE ")
        .append(detailName)
        .append(" = ")
        .append(detailTypeHandler.format(detailId))
      .toString();
      ctx.executeUpdate(sql);
    }
  }

  /**
   * Collects only the detail half of each pair and unlinks those rows in one statement. The master
   * half is ignored, so a detail row is unlinked whatever master it currently has.
   */
  private void execute_deletePairs(ConnectionContext ctx, RelationMetaData md, Side side, Collection pairs) throws SQLException {
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    SQLTypeHandler detailTypeHandler = detail.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    List detailIds = new ArrayList(pairs.size());
    Iterator it_pairs = pairs.iterator();
    while (it_pairs.hasNext()){
      KeyPair pair = (KeyPair)it_pairs.next();
      if (side == MASTER){ // get the detail
       detailIds.add(pair.getSecond());
      } else {
       detailIds.add(pair.getFirst());
      }
    }
    StringBuffer sql = new StringBuffer();
    sql.append("UPDATE ")
       .append(tableName)
       .append(" SET ")
       .append(masterName)
       .append(" = NULL")
       .append(" WHERE ");
    SQLUtils.appendInStatement(sql, detailName, detailIds, detailTypeHandler, settings.getMaxListItemsForSQLQuery());
    ctx.executeUpdate(sql.toString());
  }

  /**
   * When solo is true, the unlinking step is skipped; this is meant for a key that has no links
   * yet.
   */
  private void execute_saveRelation(ConnectionContext ctx, RelationMetaData md, Object key, Collection relatedObjects, boolean solo) throws SQLException{
    if (solo){
      // no need to execute clearRelation because no objects could be in
      // the relation yet
    } else {
      // Passing relatedObjects as the exceptions leaves rows that stay in the set untouched. With
      // a null relatedObjects, every detail of key is unlinked.
      String sql = sql_clear(md, key, relatedObjects);
      ctx.executeUpdate(sql);
    }
    // A null or empty set skips sql_add, so no IN list is built from an empty collection.
    if (relatedObjects != null){
      if (!relatedObjects.isEmpty()){
        String sql = sql_add(md, key, relatedObjects);
        ctx.executeUpdate(sql);
      }
    }
  }
	
  //---------------------------------------------------------------------------
  // fetches 
  //---------------------------------------------------------------------------
  
  private String sql_fetchRelatedObjects(RelationMetaData md, Object key){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    SQLTypeHandler detailTypeHandler = detail.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    StringBuffer sql = new StringBuffer(200);
    // The column order must stay master, then detail, because fetch reads column 1 with the LEFT
    // handler and column 2 with the RIGHT handler.
    sql.append("SELECT ")
       .append(masterName)
       .append(", ")
       .append(detailName)
       .append(" FROM ")
       .append(tableName)
       .append(" WHERE ")
       .append(masterName)
       .append(" = ")
       .append(masterTypeHandler.format(key));
    return sql.toString();
  }

  /**
   * Has no WHERE clause, so every row is returned, including rows whose master column is NULL.
   */
  private String sql_fetchAll(RelationMetaData md){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    return new StringBuffer()
      .append("SELECT ")
      .append(masterName)
      .append(", ")
      .append(detailName)
      .append(" FROM ")
      .append(tableName)
    .toString();
  }

  /**
   * Selects the rows whose master key is in keys; the caller has already rejected an empty
   * collection.
   */
  private String sql_fetchRelatedObjects(RelationMetaData md, Collection keys){
    ColumnMetaData master = md.getColumnMetaData(MASTER);
    ColumnMetaData detail = md.getColumnMetaData(DETAIL);
    SQLTypeHandler masterTypeHandler = master.getSQLTypeHandler();
    SQLTypeHandler detailTypeHandler = detail.getSQLTypeHandler();
    String masterName = master.getColumnName();
    String detailName = detail.getColumnName();
    String tableName = md.getTableName();
    StringBuffer sql = new StringBuffer(200);
    sql.append("SELECT ")
       .append(masterName)
       .append(", ")
       .append(detailName)
       .append(" FROM ")
       .append(tableName)
       .append(" WHERE ");
    // The list is built with the master column's handler, since keys are master keys.
    SQLUtils.appendInStatement(sql, masterName, keys, masterTypeHandler, settings.getMaxListItemsForSQLQuery());
    return sql.toString();
  }

  // EXECUTE STATEMENTS

  private void fetch(ConnectionContext ctx, RelationMetaData md, String sql, KeyPairConsumer out) throws SQLException {
    // Runs the query, converts each row to a (master, detail) pair through the column handlers,
    // and passes it to out.
    ResultSet rs = ctx.executeQuery(sql);	
    SQLTypeHandler left = md.getColumnMetaData(Side.LEFT).getSQLTypeHandler();
    SQLTypeHandler right = md.getColumnMetaData(Side.RIGHT).getSQLTypeHandler();
    Object first;
    Object second;
    try {
      // The finally block closes the ResultSet even when extract or the consumer throws. If
      // executeQuery itself throws, there is nothing to close.
      while (rs.next()){
        first = left.extract(rs, 1);
        second = right.extract(rs, 2);
        out.consume(first, second);
      }
    } finally {
      rs.close();
    }
  }

  /**
   * For a single key, the consumer receives one pair per detail row linked to it, and nothing if
   * there are none.
   */
  private void execute_fetchRelatedObjects(ConnectionContext ctx, RelationMetaData md, Object key, KeyPairConsumer out) throws SQLException {
    String sql = sql_fetchRelatedObjects(md, key);
    fetch(ctx, md, sql, out);
  }

  private void execute_fetchRelatedObjects(ConnectionContext ctx, RelationMetaData md, Collection keys, KeyPairConsumer out) throws SQLException {
    // With an empty keys collection the method returns early: the consumer gets nothing and no
    // query is sent.
    if (keys.isEmpty()) return;
    String sql = sql_fetchRelatedObjects(md, keys);
    fetch(ctx, md, sql, out);
  }

  /**
   * Passes every row of the table to out, unfiltered.
   */
  private void execute_fetchAll(ConnectionContext ctx, RelationMetaData md, KeyPairConsumer out) throws SQLException{
    String sql = sql_fetchAll(md);
    fetch(ctx, md, sql, out);
  }
}
