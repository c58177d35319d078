/*
 * Maps entities to SQL tables, building each statement from entity and relation metadata and
 * running it through the ConnectionContext. Slot values are read from and written to inline SQL
 * literals produced by each column's SQLTypeHandler. A fetch reads rows into entities with
 * storeData, then fills collection slots from relation tables in one of three ways: one query per
 * slot, a single UNION ALL query whose rows carry a part number, or, when the whole table is
 * loaded, from the rows already read for recursive master-detail relations. When settings allow it
 * and all collections fit one query, the relation rows are read by a background task while the
 * main query runs. That task is joined in a finally block and its rows are attached afterwards.
 */
package torn.bo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.meta.SlotType;
import torn.bo.tools.ConditionGenerator;
import torn.bo.types.SQLTypeHandler;
import torn.bo.util.BOUtils;
import torn.bo.util.EntityFinder;
import torn.bo.util.FinderUtils;
import torn.bo.util.KeyPairConsumer;
import torn.bo.util.SQLUtils;
import torn.util.CollectionUtils;

public class StandardEntityHandler extends EntityHandler {
  /**
   * Read on each call: the IN-list size limit when SQL strings are built, and the concurrency
   * switch in the fetch methods. useSettings replaces it as a whole.
   */
  private BOSettings settings = BOSettings.getDefaultSettings();
  /**
   * Alias given to the entity table whenever a condition or a NOT IN test follows, so both can
   * qualify columns against it.
   */
  private static final String mainTableAlias = "table$main";
  private static final String mainTableAliasDot = mainTableAlias+".";
  
  /**
   * Adjusts the behaviour of this handler, e.g. the maximum number of values put into a single
   * SQL IN-clause and whether concurrent queries are allowed.
   */
  public void useSettings(BOSettings settings) {
    // Takes effect for every later SQL string and fetch call on this handler.
    this.settings = settings;
  }

  /**
   * Writes the state of the passed entity to the database.
   * @throws RecordCouldNotBeSavedException
   */
  public void save(final ConnectionContext context, final Entity entity) throws SQLException {
    // The check receives the row count of the UPDATE. Zero rows means no record with that key
    // exists any more, and this becomes a RecordCouldNotBeSavedException instead of passing
    // silently.
    context.executeUpdate(sql_update(entity), new ConnectionContext.UpdateCheck() {
      public void checkUpdate(int updateCount) throws SQLException {
        if (updateCount == 0) {
          throw new RecordCouldNotBeSavedException("Record with key "+entity.getKey()+" could not saved (no longer exists)");
        }
      }
    });
  }

  /**
   * Inserts the passed object into the database.
   */
  public void create(ConnectionContext context, final Entity entity) throws SQLException {
    context.executeUpdate(sql_insert(entity));
  }

  /**
   * @throws RecordDoesNotExistException
   */
  public Entity fetch(ConnectionContext context, EntityMetaData meta, Object key) throws SQLException {
    // false means no slot is treated as recursive for a single row, so every collection slot is
    // loaded by query.
    CollectionStatus status = getCollectionStatus(context, meta, false);
    // Background loading needs at least one collection and a single UNION ALL query covering all
    // of them. Otherwise collections are loaded after the row, on this thread.
    final boolean allowConcurrentQueries = status.hasCollections && status.canLoadInOneQuery && settings.getAllowConcurrentQueries();
    final Entity entity = meta.createEntity(key);
    ConcurrentTask t = null;
    if (allowConcurrentQueries) {// collections are loaded in the background while the row is read
      t = new FetchCollectionsTask(this, context, entity, status);
      t.start();
    }
    ResultSet rs = null;
    try {
      rs = context.openQuery(sql_fetchObject(meta, key));
      // sql_fetchObject selects only slot columns and not the key, so storeData starts at column
      // 1.
      if (!rs.next()) {
        throw new RecordDoesNotExistException("No record with key "+key+" found in "+meta.getTableName());
      }
      storeData(entity, rs, 1);
      // Reached only when no task was started. Collections are loaded only after the row is known
      // to exist.
      if (t == null && status.hasCollections) {
        execute_fetchCollections(context, entity, status);
      }
    } finally {
      if (rs != null) context.closeQuery(rs);
      // The task is joined even when the row is missing or reading fails, so no background query
      // outlives this call.
      if (t != null) {
        t.joinUninterruptibly();
      }
    }
    // A background failure is rethrown only after the row was read; a missing row raises its own
    // exception first.
    if (t != null && t.getError() != null) throw t.getError();
    return entity;
  }

  /**
   * Collects the keys of matching rows, in result order, through the key-only SELECT.
   */
  public Object[] fetchKeys(ConnectionContext context, EntityMetaData meta, Condition c) throws SQLException {
    ArrayList keys = new ArrayList();
    execute_fetchKeys(context, meta, c, keys);
    return keys.toArray();
  }

  public Entity[] fetchAll(ConnectionContext context, EntityMetaData meta, Collection keys) throws SQLException {
    // false, because recursive master-detail slots are only resolved from loaded rows when the
    // whole table is read. For a key list, every collection comes from queries.
    final CollectionStatus status = getCollectionStatus(context, meta, false);
    final boolean allowConcurrentQueries = status.hasCollections && status.canLoadInOneQuery && settings.getAllowConcurrentQueries();
    ConcurrentTask t = null;
    if (allowConcurrentQueries) {
      // The task reads relation rows as RelationRow values without entities, since the roots do
      // not exist yet. Stage 2 attaches them after the join.
      t = new FetchRelationRowsForKeysTask(this, context, meta, keys, status);
      t.start();
    }
    ResultSet rs = null;
    Entity[] roots = null;
    try {
      rs = context.openQuery(sql_fetchAll(meta, keys));
      // A null exclude keeps every returned row.
      roots = fetchResults(rs, meta, null);
      // Closed early and rs cleared, so the finally block does not close it a second time.
      context.closeQuery(rs); rs = null;
      // Skipped when no rows came back, since there is then no entity to attach collection entries
      // to.
      if (t == null && roots.length > 0 && status.hasCollections) {
        execute_fetchCollections(context, meta, roots, status, false);
      }
    } finally {
      if (rs != null) context.closeQuery(rs);
      if (t != null) {
        t.joinUninterruptibly();
      }
    }
    if (t != null) {
      if (t.getError() != null) throw t.getError();
      // Stage 2 drops relation rows whose owner key matches no loaded root, for example a
      // requested key that had no row.
      multiple_fetchRelated_stage2(context, meta, FinderUtils.createFinder(roots), (RelationRow[])t.getEffect());
    }
    return roots;
  }

  /**
   * @param exclude List of keys of objects that should not be loaded. Small lists are excluded in the
   * SQL query itself, larger ones by fetching the matching keys first.
   */
  public Entity[] fetchAll(ConnectionContext context, EntityMetaData meta, Condition condition, Collection exclude) throws SQLException {
    // There are three paths. With no condition and no exclusions, the whole table is loaded. Up to
    // inListMax excluded keys go into a NOT IN clause. With more than that, for example 500
    // excluded keys against a limit of 100, all matching keys are read first, the excluded ones
    // are subtracted in memory, and the rest are loaded by key list.
    int inListMax = settings.getMaxListItemsForSQLQuery();
    if (condition.isEmpty() && exclude.isEmpty()) {
      return fetchAll(context, meta);
    } else if (exclude.size() <= inListMax) {
      // On this path collections always come from queries after the main read, never from a
      // background task.
      CollectionStatus status = getCollectionStatus(context, meta, false);
      ResultSet rs = context.openQuery(sql_fetchAll(meta, condition, exclude));
      try {
        // exclude is also checked per row while reading, in addition to the NOT IN clause.
        Entity[] roots = fetchResults(rs, meta, exclude);
        if (status.hasCollections && roots.length > 0) {
          execute_fetchCollections(context, meta, roots, status, false);
        }
        return roots;
      } finally {
        context.closeQuery(rs);
      }
    } else {
      LinkedList roots = new LinkedList();
      execute_fetchKeys(context, meta, condition, roots);
      Collection include = CollectionUtils.difference(roots, exclude);
      // An empty difference returns the shared empty array without another query.
      return include.isEmpty() ? Helper.emptyEntityList : fetchAll(context, meta, include);
    }
  }

  private Entity[] fetchAll(ConnectionContext context, EntityMetaData meta) throws SQLException {
    // true, so recursive master-detail slots are filled from the loaded rows; every parent row is
    // among them when the whole table is read.
    CollectionStatus status = getCollectionStatus(context, meta, true);
    // Only non-recursive slots need relation queries, so only they can start the background task.
    final boolean allowConcurrentQueries = status.hasNonRecursiveCollections() && status.canLoadInOneQuery && settings.getAllowConcurrentQueries();
    ConcurrentTask t = null;
    if (allowConcurrentQueries) {
      t = new FetchAllRelationRowsTask(this, context, meta, status);
      t.start();
    }
    ResultSet rs = null;
    Entity[] roots = null;
    try {
      rs = context.openQuery(sql_fetchAll(meta));
      // An empty exclude keeps every row.
      roots = fetchResults(rs, meta, Collections.EMPTY_LIST);
      if (roots.length > 0) {
        if (status.hasRecursiveCollections()) {
          // Runs before the query-loaded collections and only reads reference keys already stored
          // on the roots.
          handleRecursiveRelations(context, meta, roots, status);
        }
        if (t == null && status.hasNonRecursiveCollections()) {
          // true selects the queries without a key list; they read every relation row whose key
          // column is not null instead of an IN list of all keys.
          execute_fetchCollections(context, meta, roots, status, true);
        }
      }
    } finally {
      if (rs != null) context.closeQuery(rs);
      if (t != null) {
        t.joinUninterruptibly();
      }
    }
    if (t != null) {
      if (t.getError() != null) throw t.getError();
      multiple_fetchRelated_stage2(context, meta, FinderUtils.createFinder(roots), (RelationRow[])t.getEffect());
    }
    return roots;
  }

  /**
   * @throws RecordDoesNotExistException
   */
  public void update(ConnectionContext context, Entity entity) throws SQLException {
    EntityMetaData meta = entity.getMetaData();
    // false, so every collection slot of the refreshed entity is loaded by query.
    CollectionStatus status = getCollectionStatus(context, meta, false);
    ResultSet rs = null;
    // Refreshes the passed entity in place from its row, keeping the entity object and its key.
    rs = context.openQuery(sql_fetchObject(meta, entity.getKey()));
    try {
      if (!rs.next()) {
        throw new RecordDoesNotExistException("No record with key "+entity.getKey()+" found in "+entity.getMetaData().getTableName());
      }
      storeData(entity, rs, 1);
    } finally {
      context.closeQuery(rs);
    }
    // Collections are loaded on this thread; update never starts a background task.
    if (status.hasCollections) execute_fetchCollections(context, entity, status);
  }

  /**
   * Deletes the record with the passed key from the database.
   */
  public void delete(ConnectionContext context, EntityMetaData meta, Object key) throws SQLException {
    context.executeUpdate(sql_deleteObject(meta, key));
  }

  /**
   * Deletes the records with the passed keys in a single statement.
   */
  public void deleteAll(ConnectionContext context, EntityMetaData meta, Collection keys) throws SQLException {
    // A null or empty key set issues no statement, so no empty IN list is built.
    if (keys != null && !keys.isEmpty()) {
      context.executeUpdate(sql_deleteAll(meta, keys));
    }
  }

  /**
   * Deletes all records of the table. If returnKeys is true, the keys are read before deleting and returned,
   * otherwise null is returned.
   */
  public Object[] deleteAll(ConnectionContext context, EntityMetaData meta, boolean returnKeys) throws SQLException {
    Collection keys = null;
    if (returnKeys) {
      keys = new LinkedList();
      // Keys are read before the DELETE so that they describe the rows about to be removed.
      execute_fetchKeys(context, meta, ConditionGenerator.ALWAYS_TRUE, keys);
    }
    context.executeUpdate(sql_deleteAll(meta));
    return returnKeys ? keys.toArray() : null;
  }

  //// Private area //
  private Object getSlotContent(Entity entity, int slotIndex) {
    // A reference slot yields the key of the referenced entity, which is what its column stores.
    // Any other slot type raises InternalError.
    SlotType type = entity.getMetaData().getSlotType(slotIndex);
    if (type == SlotType.FIELD) return entity.getField(slotIndex);
    else if (type == SlotType.REFERENCE) return entity.getRef(slotIndex).getKey();
    else throw new InternalError();
  }

  /**
   * This method extracts the data to be shoved into the entity from the query results. The index is either 1 (for single-entity queries) or 2 (for multi-entity queries).
   */
  private static void storeData(Entity entity, ResultSet rs, int index) throws SQLException {
    EntityMetaData meta = entity.getMetaData();
    int nb = meta.getSlotCount();
    // The read index advances only for FIELD and REFERENCE slots. This matches the SELECT lists,
    // which add one column for each slot with a column name, in slot order. Example: for slots
    // field a, collection c and reference b, a multi-entity query SELECT key, a, b is read with a
    // from column 2, nothing for c, and b from column 3.
    for (int i=0; i<nb; ++i) {
      SlotMetaData slotMeta = meta.getSlotMetaData(i);
      SlotType type = slotMeta.getType();
      if (type == SlotType.FIELD) {
        entity.setField(i, slotMeta.getColumnMetaData().getSQLTypeHandler().extract(rs, index++));
      } else if (type == SlotType.REFERENCE) {
        Object key = slotMeta.getColumnMetaData().getSQLTypeHandler().extract(rs, index++);
        // Only the key is set; the referenced entity itself is not loaded here.
        entity.getRef(i).setKey(key);
      }
    }
  }

  private String sql_insert(Entity entity) {
    EntityMetaData meta = entity.getMetaData();
    StringBuffer buf = new StringBuffer(100);
    // The column list and the value list come from two passes over the same slots with the same
    // non-null column test, so their order and count agree. The key comes first in both.
    buf.append("INSERT INTO ").append(meta.getTableName()).append(" ( ");
    buf.append(meta.getKeyColumnName());
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) buf.append(", ").append(columnName);
    }
    buf.append(" ) VALUES ( ");
    // Values are inlined as literals formatted by each column's type handler; no statement
    // parameters are used.
    buf.append(meta.getKeySQLTypeHandler().format(entity.getKey()));
    nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) {
        SlotMetaData slotMeta = meta.getSlotMetaData(i);
        Object value = getSlotContent(entity, i);
        buf.append(", ").append(slotMeta.getColumnMetaData().getSQLTypeHandler().format(value));
      }
    }
    buf.append(" ) ");
    return buf.toString();
  }

  private String sql_update(Entity entity) {
    EntityMetaData meta = entity.getMetaData();
    StringBuffer buf = new StringBuffer(100);
    buf.append("UPDATE ").append(meta.getTableName()).append(" SET ");
    // firstFree turns true after the first assignment, so later assignments get a comma prefix.
    boolean firstFree = false;
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      // Skips read-only slots, slots without a column, and columns whose handler reports
      // needsUpdate as false.
      if (!meta.isSlotReadOnly(i)) {
        SlotMetaData slotMeta = meta.getSlotMetaData(i);
        if (slotMeta.hasColumn()) {
          ColumnMetaData columnMeta = slotMeta.getColumnMetaData();
          SQLTypeHandler handler = columnMeta.getSQLTypeHandler();
          if (handler.needsUpdate()) {
            String columnName = columnMeta.getColumnName();
            if (columnName != null) {
              if (firstFree) buf.append(", ");
              Object value = getSlotContent(entity, i);
              buf.append(columnName).append(" = ").append(handler.format(value));
              firstFree = true;
            }
          }
        }
      }
    }
    buf.append(" WHERE ").append(meta.getKeyColumnName()).append(" = ").append(meta.getKeySQLTypeHandler().format(entity.getKey()));
    return buf.toString();
  }

  /**
   * The key is already known, so it is not selected, and storeData reads from column 1.
   */
  private String sql_fetchObject(EntityMetaData meta, Object key) {
    StringBuffer buf = new StringBuffer(100);
    buf.append("SELECT ");
    boolean firstFree = false;
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) {
        if (firstFree) buf.append(", ");
        buf.append(columnName);
        firstFree = true;
      }
    }
    buf.append(" FROM ").append(meta.getTableName()).append(" WHERE ").append(meta.getKeyColumnName()).append(" = ").append(meta.getKeySQLTypeHandler().format(key));
    return buf.toString();
  }

  /**
   * Full-table select with the key column first and then each slot column, matching storeData
   * starting at column 2.
   */
  private String sql_fetchAll(EntityMetaData meta) {
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ");
    buf.append(meta.getKeyColumnName());
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) buf.append(", ").append(columnName);
    }
    buf.append(" FROM ").append(meta.getTableName());
    return buf.toString();
  }

  private String sql_fetchAll(EntityMetaData meta, Condition c, Collection exclude) {
    StringBuffer buf = new StringBuffer(200);
    // The alias is attached only when a WHERE clause follows, because both the condition and the
    // NOT IN test refer to the aliased table.
    boolean fancy = !c.isEmpty() || !exclude.isEmpty();
    buf.append("SELECT ");
    buf.append(meta.getKeyColumnName());
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) buf.append(", ").append(columnName);
    }
    buf.append(" FROM ").append(meta.getTableName());
    if (fancy) buf.append(" ").append(mainTableAlias);
    if (!c.isEmpty()) buf.append(" WHERE ").append(c.getWhereClause(fancy ? mainTableAlias : null));
    if (!exclude.isEmpty()) {
      // Joins the NOT IN test to the condition with AND, or opens the WHERE clause when there is
      // no condition.
      if (c.isEmpty()) buf.append(" WHERE "); else buf.append(" AND ");
      SQLUtils.appendNotInStatement(buf, mainTableAliasDot+meta.getKeyColumnName(), exclude, meta.getKeySQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    }
    return buf.toString();
  }

  private String sql_fetchAll(EntityMetaData meta, Collection keys) {
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ");
    buf.append(meta.getKeyColumnName());
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      String columnName = meta.getColumnName(i);
      if (columnName != null) buf.append(", ").append(columnName);
    }
    buf.append(" FROM ").append(meta.getTableName());
    buf.append(" WHERE ");
    SQLUtils.appendInStatement(buf, meta.getKeyColumnName(), keys, meta.getKeySQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    return buf.toString();
  }

  /**
   * Column 1 holds the key, so slot data starts at column 2. Rows whose key is in exclude are
   * skipped before an entity is created.
   */
  private Entity[] fetchResults(ResultSet rs, EntityMetaData meta, Collection exclude) throws SQLException {
    Collection roots = new LinkedList();
    SQLTypeHandler keyHandler = meta.getKeySQLTypeHandler();
    while (rs.next()) {
      Object key = keyHandler.extract(rs, 1);
      if (exclude == null || !exclude.contains(key)) {
        Entity entity = meta.createEntity(key);
        storeData(entity, rs, 2);
        roots.add(entity);
      }
    }
    return Helper.asEntityArray(roots);
  }

  /**
   * A relation counts as recursive only when it is master-detail, both sides belong to the same
   * container, and both sides have a slot. handleRecursiveRelations needs the slot on the other
   * side to read each row's parent key.
   */
  private static boolean isRecursiveMasterDetail(Relation relation) {
    RelationMetaData meta = relation.getMetaData();
    return meta.getType() == RelationMetaData.MASTER_DETAIL && meta.getContainerId(Side.LEFT).equals(meta.getContainerId(Side.RIGHT)) && meta.getSlotId(Side.LEFT) != null && meta.getSlotId(Side.RIGHT) != null;
  }

  /**
   * Selects the left and right key columns of the relation table, plus an optional literal as
   * third column, restricted by an IN list on the left column. For master-detail the left side is
   * always the filtered one.
   */
  private String sql_fetchRelated_masterDetail(RelationMetaData meta, Collection keys, String aliasColumn) {
    ColumnMetaData colMeta1 = meta.getColumnMetaData(Side.LEFT);
    ColumnMetaData colMeta2 = meta.getColumnMetaData(Side.RIGHT);
    String col1 = colMeta1.getColumnName();
    String col2 = colMeta2.getColumnName();
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ").append(col1).append(", ").append(col2);
    if (aliasColumn != null) buf.append(", ").append(aliasColumn);
    buf.append(" FROM ").append(meta.getTableName()).append(" WHERE ");
    SQLUtils.appendInStatement(buf, col1, keys, colMeta1.getSQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    return buf.toString();
  }

  /**
   * Like the master-detail form, but the filtered first column is the one of the given side, so
   * either end of the relation can own the collection.
   */
  private String sql_fetchRelated_manyToMany(RelationMetaData meta, Side side, Collection keys, String aliasColumn) {
    Side other = side.other();
    ColumnMetaData colMeta1 = meta.getColumnMetaData(side);
    ColumnMetaData colMeta2 = meta.getColumnMetaData(other);
    String col1 = colMeta1.getColumnName();
    String col2 = colMeta2.getColumnName();
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ").append(col1).append(", ").append(col2);
    if (aliasColumn != null) buf.append(", ").append(aliasColumn);
    buf.append(" FROM ").append(meta.getTableName()).append(" WHERE ");
    SQLUtils.appendInStatement(buf, col1, keys, colMeta1.getSQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    return buf.toString();
  }

  /**
   * Variant without a key list, for full-table loads. Every relation row with a non-null left
   * column is read, and rows for unknown keys are dropped later by the finder lookup.
   */
  private String sql_fetchRelated_masterDetail(RelationMetaData meta, String aliasColumn) {
    ColumnMetaData colMeta1 = meta.getColumnMetaData(Side.LEFT);
    ColumnMetaData colMeta2 = meta.getColumnMetaData(Side.RIGHT);
    String col1 = colMeta1.getColumnName();
    String col2 = colMeta2.getColumnName();
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ").append(col1).append(", ").append(col2);
    if (aliasColumn != null) buf.append(", ").append(aliasColumn);
    buf.append(" FROM ").append(meta.getTableName()).append(" WHERE ").append(col1).append(" IS NOT NULL");
    return buf.toString();
  }

  /**
   * Variant without a key list for many-to-many. Every row with a non-null column on the given
   * side is read.
   */
  private String sql_fetchRelated_manyToMany(RelationMetaData meta, Side side, String aliasColumn) {
    Side other = side.other();
    ColumnMetaData colMeta1 = meta.getColumnMetaData(side);
    ColumnMetaData colMeta2 = meta.getColumnMetaData(other);
    String col1 = colMeta1.getColumnName();
    String col2 = colMeta2.getColumnName();
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ").append(col1).append(", ").append(col2);
    if (aliasColumn != null) buf.append(", ").append(aliasColumn);
    buf.append(" FROM ").append(meta.getTableName()).append(" WHERE ").append(col1).append(" IS NOT NULL");
    return buf.toString();
  }

  /**
   * Master-detail ignores side and always filters on the left column.
   */
  private String sql_fetchRelated(RelationMetaData meta, Side side, Collection keys, String aliasColumn) {
    if (meta.getType() == RelationMetaData.MASTER_DETAIL) return sql_fetchRelated_masterDetail(meta, keys, aliasColumn);
    else return sql_fetchRelated_manyToMany(meta, side, keys, aliasColumn);
  }

  private String sql_fetchRelated(RelationMetaData meta, Side side, String aliasColumn) {
    if (meta.getType() == RelationMetaData.MASTER_DETAIL) return sql_fetchRelated_masterDetail(meta, aliasColumn);
    else return sql_fetchRelated_manyToMany(meta, side, aliasColumn);
  }

  /**
   * Loads one collection slot for many roots with a single query. Column 1 of each row selects the
   * owning entity through the finder, and rows whose key has no entity are ignored.
   */
  private void fetchCollection(final ConnectionContext context, Collection keys, final EntityFinder finder, final int slot, SlotMetaData slotMeta) throws SQLException {
    RelationMetaData relMeta = context.getModule().getRelation(slotMeta.getRelationId()).getMetaData();
    final Side side = slotMeta.getRelationSide();
    KeyPairConsumer callback = new KeyPairConsumer() {
      public void consume(Object key, Object value) {
        Entity entity = finder.findByKey(key);
        if (entity != null) {
          entity.getCollection(slot).impl_addByKey(value);
        }
      }
    };
    String sql = sql_fetchRelated(relMeta, side, keys, null);
    fetchRelated(context, relMeta, side, sql, callback);
  }

  /**
   * Column 1 is read with the handler of the given side and column 2 with the other side's
   * handler, matching the column order of the sql_fetchRelated queries. A third column, if
   * present, is not read here.
   */
  private void fetchRelated(ConnectionContext context, RelationMetaData relMeta, Side side, String sql, KeyPairConsumer callback) throws SQLException {
    ResultSet rs = context.openQuery(sql);
    try {
      SQLTypeHandler leftHandler = relMeta.getColumnMetaData(side).getSQLTypeHandler();
      SQLTypeHandler rightHandler = relMeta.getColumnMetaData(side.other()).getSQLTypeHandler();
      while (rs.next()) {
        Object key1 = leftHandler.extract(rs, 1);
        Object key2 = rightHandler.extract(rs, 2);
        callback.consume(key1, key2);
      }
    } finally {
      context.closeQuery(rs);
    }
  }

  /**
   * Single-entity variant. The IN list holds only this entity's key, so every row belongs to it
   * and column 1 is never looked up.
   */
  private void fetchCollection(final ConnectionContext context, final Entity entity, final int slot, SlotMetaData slotMeta) throws SQLException {
    RelationMetaData meta = context.getModule().getRelation(slotMeta.getRelationId()).getMetaData();
    final Side side = slotMeta.getRelationSide();
    final EntityCollection collection = entity.getCollection(slot);
    KeyPairConsumer callback = new KeyPairConsumer() {
      public void consume(Object key, Object value) {
        collection.impl_addByKey(value);
      }
    };
    Collection keys = Collections.singleton(entity.getKey());
    String sql = sql_fetchRelated(meta, side, keys, null);
    fetchRelated(context, meta, side, sql, callback);
  }

  /**
   * Uses one query per collection slot when status is null or the slots' related key types cannot
   * share a UNION ALL. Otherwise it runs one combined query for this single key.
   */
  final void execute_fetchCollections(ConnectionContext context, Entity entity, CollectionStatus status) throws SQLException {
    EntityMetaData meta = entity.getMetaData();
    if (status == null || !status.canLoadInOneQuery) {
      // one query per collection slot
      int nb = meta.getSlotCount();
      for (int i=0; i<nb; ++i) {
        SlotMetaData slotMeta = meta.getSlotMetaData(i);
        if (slotMeta.getType() == SlotType.COLLECTION) {
          fetchCollection(context, entity, i, slotMeta);
        }
      }
    } else {
      multiple_fetchRelated(context, meta, sql_fetchMultipleRelations(context, meta, CollectionUtils.singleton(entity.getKey()), status), FinderUtils.createFinder(entity), status);
    }
  }

  /**
   * Tags each collection slot: 1 = recursive master-detail, filled from the already loaded rows;
   * 2 = loaded by query. Slots that are no collections keep 0.
   */
  private CollectionStatus getCollectionStatus(ConnectionContext context, EntityMetaData meta, boolean recurse) {
    int nb = meta.getSlotCount();
    boolean hasCollections = false, canLoadInOneQuery = true, hasRecurse = false;
    int[] collectionTags = new int[nb];
    SQLTypeHandler commonHandler = null;
    // Records per slot whether it is recursive or query-loaded. For query-loaded slots it compares
    // the handler of the related column, which is column 2 of each UNION ALL part. The first
    // handler found is the reference; any later handler that is neither the same instance nor
    // numeric together with the reference clears canLoadInOneQuery.
    for (int i=0; i<nb; ++i) {
      SlotMetaData slotMeta = meta.getSlotMetaData(i);
      if (slotMeta.getType() == SlotType.COLLECTION) {
        hasCollections = true;
        Relation relation = context.getModule().getRelation(slotMeta.getRelationId());
        if (recurse && isRecursiveMasterDetail(relation)) {
          collectionTags[i] = CollectionStatus.RECURSIVE;
        } else {
          collectionTags[i] = CollectionStatus.NON_RECURSIVE;
          ColumnMetaData colMeta = relation.getMetaData().getColumnMetaData(slotMeta.getRelationSide().other());
          if (commonHandler == null) commonHandler = colMeta.getSQLTypeHandler();
          else if (!isCompatible(commonHandler, colMeta.getSQLTypeHandler())) canLoadInOneQuery = false;
        }
      }
    }
    return new CollectionStatus(hasCollections, canLoadInOneQuery, hasRecurse, collectionTags);
  }

  /**
   * Joins the queries of all query-loaded collections with UNION ALL; the third column
   * numbers the parts in slot order.
   */
  final String sql_fetchMultipleRelations(ConnectionContext context, EntityMetaData meta, Collection keys, CollectionStatus status) {
    // The part number is emitted as a literal third column by passing it as the alias column, so
    // each row tells which slot it belongs to. Example: with query-loaded slots 1 and 3, slot 1's
    // part carries 0 and slot 3's part carries 1.
    StringBuffer sql = new StringBuffer(200);
    int counter = 0, nb = meta.getSlotCount();
    for (int slotIndex = 0; slotIndex<nb; ++slotIndex) {
      if (status.tags[slotIndex] == CollectionStatus.NON_RECURSIVE) {
        if (counter > 0) {
          sql.append(" UNION ALL ");
        }
        SlotMetaData slotMeta = meta.getSlotMetaData(slotIndex);
        String singleQuery = sql_fetchRelated(context.getModule().getRelation(slotMeta.getRelationId()).getMetaData(), slotMeta.getRelationSide(), keys, String.valueOf(counter));
        sql.append(singleQuery);
        ++counter;
      }
    }
    return sql.toString();
  }

  /**
   * Same combination, built from the queries without a key list, for loads of the whole table.
   */
  final String sql_fetchMultipleRelations(ConnectionContext context, EntityMetaData meta, CollectionStatus status) {
    StringBuffer sql = new StringBuffer(200);
    int counter = 0, nb=meta.getSlotCount();
    for (int slotIndex = 0; slotIndex<nb; ++slotIndex) {
      if (status.tags[slotIndex] == CollectionStatus.NON_RECURSIVE) {
        if (counter > 0) {
          sql.append(" UNION ALL ");
        }
        SlotMetaData slotMeta = meta.getSlotMetaData(slotIndex);
        String singleQuery = sql_fetchRelated(context.getModule().getRelation(slotMeta.getRelationId()).getMetaData(), slotMeta.getRelationSide(), String.valueOf(counter));
        sql.append(singleQuery);
        ++counter;
      }
    }
    return sql.toString();
  }

  /**
   * Returns the handler of the related column on the other side of the slot's relation, used to
   * read column 2 of that slot's query part.
   */
  private static SQLTypeHandler getRelHandler(ConnectionContext context, EntityMetaData meta, int slotIndex) {
    SlotMetaData slotMeta = meta.getSlotMetaData(slotIndex);
    return context.getModule().getRelation(slotMeta.getRelationId()).getMetaData().getColumnMetaData(slotMeta.getRelationSide().other()).getSQLTypeHandler();
  }

  /**
   * Reads the combined UNION ALL result, where column 1 is the owning entity's key, column 2 the
   * related key and column 3 the part number. Rows whose key matches no entity in the finder are
   * skipped.
   */
  private void multiple_fetchRelated(ConnectionContext context, EntityMetaData meta, String preparedSql, EntityFinder finder, CollectionStatus status) throws SQLException {
    SQLTypeHandler collectionHandler = meta.getKeySQLTypeHandler();
    SQLTypeHandler relHandler = null;
    int index1=-1, index2=-1;
    int nb = meta.getSlotCount();
    ResultSet rs = context.openQuery(preparedSql);
    try {
      while (rs.next()) {
        // Part number written as a literal by sql_fetchMultipleRelations.
        int currentIndex1 = rs.getInt(3);
        // advance to the slot belonging to the query part of this row
        nextPart: while (currentIndex1 > index1) {
          do {
            if (index2 > nb) continue nextPart;
            index2++;
          } while (status.tags[index2] != CollectionStatus.NON_RECURSIVE);
          index1++;
          // The handler is looked up once per part, not once per row.
          relHandler = getRelHandler(context, meta, index2);
        }
        // The owner key is read with the entity's own key handler.
        Entity entity = finder.findByKey(collectionHandler.extract(rs, 1));
        if (entity != null) {
          Object key2 = relHandler.extract(rs, 2);
          entity.getCollection(index2).impl_addByKey(key2);
        }
      }
    } finally {
      context.closeQuery(rs);
    }
  }

  /**
   * Same walk as multiple_fetchRelated, but rows are kept as RelationRow values holding the slot
   * index, owner key and related key. This lets the query run before any entity exists, alongside
   * the main query, and multiple_fetchRelated_stage2 attaches the rows later.
   */
  final RelationRow[] multiple_fetchRelated_stage1(ConnectionContext context, EntityMetaData meta, String preparedSql, CollectionStatus status) throws SQLException {
    ArrayList list = new ArrayList();
    SQLTypeHandler collectionHandler = meta.getKeySQLTypeHandler();
    SQLTypeHandler relationHandler = null;
    int index1 = -1, index2 = -1;
    int numSlots = meta.getSlotCount();
    ResultSet rs = context.openQuery(preparedSql);
    try {
      while (rs.next()) {
        int currentIndex1 = rs.getInt(3);
        // advance to the slot belonging to the query part of this row
        nextPart: while (currentIndex1 > index1) {
          do {
            if (index2 > numSlots) continue nextPart;
            index2++;
          } while (status.tags[index2] != CollectionStatus.NON_RECURSIVE);
          index1++;
          relationHandler = getRelHandler(context, meta, index2);
        }
        RelationRow row = new RelationRow(index2, collectionHandler.extract(rs, 1), relationHandler.extract(rs, 2));
        list.add(row);
      }
    } finally {
      context.closeQuery(rs);
    }
    RelationRow[] rows = new RelationRow[list.size()];
    // The array is pre-sized, so toArray fills and returns it with the RelationRow component type
    // the cast expects.
    return (RelationRow[])list.toArray(rows);
  }

  /**
   * Attaches rows read by stage 1 to the loaded roots. Rows whose owner key is not among the roots
   * are dropped.
   */
  private void multiple_fetchRelated_stage2(ConnectionContext context, EntityMetaData meta, EntityFinder finder, RelationRow[] rows) {
    for (int i=0; i<rows.length; ++i) {
      RelationRow row = rows[i];
      Entity entity = finder.findByKey(row.key);
      if (entity != null) {
        entity.getCollection(row.slot).impl_addByKey(row.relKey);
      }
    }
  }

  /**
   * Fills recursive master-detail collections from rows already loaded. For each such slot, the
   * reference slot on the other relation side holds each row's parent key, and the row's own key
   * is added to its parent's collection. Example: rows A with no parent and B and C with parent A
   * give A's collection the keys B and C.
   */
  private void handleRecursiveRelations(ConnectionContext context, EntityMetaData meta, Entity[] roots, CollectionStatus status) {
    EntityFinder finder = null;
    Entity object1, object2;
    Object relObjectKey, objectKey;
    Side side;
    int relObjectIndex1;
    RelationMetaData relationMeta;
    Relation relation;
    int nb = meta.getSlotCount();
    for (int i=0; i<nb; ++i) {
      if (status.tags[i] == CollectionStatus.RECURSIVE) {
        SlotMetaData slotMeta = meta.getSlotMetaData(i);
        relation = context.getModule().getRelation(slotMeta.getRelationId());
        // The finder is built lazily, once, and shared by all recursive slots.
        if (finder == null) finder = FinderUtils.createFinder(roots);
        relationMeta = relation.getMetaData();
        side = slotMeta.getRelationSide();
        // Both sides belong to the same container, so the other side's slot id resolves to a slot
        // index of this same entity.
        relObjectIndex1 = meta.getSlotIndex(relationMeta.getSlotId(side.other()));
        for (int j=0; j<roots.length; ++j) {
          object1 = roots[j];
          objectKey = object1.getKey();
          relObjectKey = object1.getRef(relObjectIndex1).getKey();
          // Rows without a parent key, and parents that were not loaded, add nothing.
          if (relObjectKey != null) {
            object2 = finder.findByKey(relObjectKey);
            if (object2 != null) {
              object2.getCollection(i).impl_addByKey(objectKey);
            }
          }
        }
      }
    }
  }

  /**
   * Multiple-root-entity-optimizing version.
   */
  private void execute_fetchCollections(ConnectionContext context, EntityMetaData meta, Entity[] roots, CollectionStatus status, boolean allRoots) throws SQLException {
    // The finder maps each result key back to its root entity on every path below.
    EntityFinder finder = FinderUtils.createFinder(roots);
    Collection keys = BOUtils.keysOf(Arrays.asList(roots));
    // Per-slot path: one query for each query-loaded slot, each with an IN list of all root keys.
    if (!status.canLoadInOneQuery) {
      int nb = meta.getSlotCount();
      for (int slotIndex=0; slotIndex<nb; ++slotIndex) {
        SlotMetaData slotMeta = meta.getSlotMetaData(slotIndex);
        if (status.tags[slotIndex] == CollectionStatus.NON_RECURSIVE) {
          fetchCollection(context, keys, finder, slotIndex, slotMeta);
        }
      }
    } else {
      multiple_fetchRelated(context, meta, allRoots ? sql_fetchMultipleRelations(context, meta, status) : sql_fetchMultipleRelations(context, meta, keys, status), finder, status);
    }
  }

  private String sql_deleteObject(EntityMetaData meta, Object key) {
    StringBuffer buf = new StringBuffer(100);
    buf.append("DELETE FROM ").append(meta.getTableName()).append(" WHERE ").append(meta.getKeyColumnName()).append(" = ");
    buf.append(meta.getKeySQLTypeHandler().format(key));
    return buf.toString();
  }

  /**
   * Builds one DELETE with the keys in an IN list, produced by SQLUtils with the configured list
   * limit.
   */
  private String sql_deleteAll(EntityMetaData meta, Collection keys) {
    StringBuffer buf = new StringBuffer(200);
    buf.append("DELETE FROM ").append(meta.getTableName()).append(" WHERE ");
    SQLUtils.appendInStatement(buf, meta.getKeyColumnName(), keys, meta.getKeySQLTypeHandler(), settings.getMaxListItemsForSQLQuery());
    return buf.toString();
  }

  private String sql_deleteAll(EntityMetaData meta) {
    StringBuffer buf = new StringBuffer().append("DELETE FROM ").append(meta.getTableName());
    return buf.toString();
  }

  /**
   * Conditional delete using the same table alias that the condition's WHERE clause refers to.
   */
  private String sql_deleteAll(EntityMetaData meta, Condition c) {
    StringBuffer buf = new StringBuffer(50);
    buf.append("DELETE FROM ").append(meta.getTableName());
    if (!c.isEmpty()) buf.append(" ").append(mainTableAlias).append(" WHERE ").append(c.getWhereClause(mainTableAlias));
    return buf.toString();
  }

  /**
   * Key-only query; the alias is attached only when a WHERE clause follows.
   */
  private String sql_fetchKeys(EntityMetaData meta, Condition c) {
    StringBuffer buf = new StringBuffer(200);
    buf.append("SELECT ");
    buf.append(meta.getKeyColumnName());
    buf.append(" FROM ").append(meta.getTableName());
    if (!c.isEmpty()) buf.append(" ").append(mainTableAlias).append(" WHERE ").append(c.getWhereClause(mainTableAlias));
    return buf.toString();
  }

  /**
   * Appends the keys to addTo in result order; the caller's collection type decides list or set
   * behaviour.
   */
  private void execute_fetchKeys(ConnectionContext context, EntityMetaData meta, Condition c, Collection addTo) throws SQLException {
    ResultSet rs = context.openQuery(sql_fetchKeys(meta, c));
    try {
      SQLTypeHandler keyHandler = meta.getKeySQLTypeHandler();
      while (rs.next()) {
        Object key = keyHandler.extract(rs, 1);
        addTo.add(key);
      }
    } finally {
      context.closeQuery(rs);
    }
  }
  
  /**
   * Number is loaded on first use and cached in numberClass. A handler counts as numeric when its
   * Java class is Number or a subclass of it.
   */
  private static boolean isNumeric(SQLTypeHandler handler) {
    if (numberClass == null) numberClass = loadClass("java.lang.Number");
    return numberClass.isAssignableFrom(handler.getJavaClass());
  }
  
  /**
   * Two handlers may share a UNION ALL column when they are the same instance or both numeric. Any
   * other pairing, such as two distinct string handlers, is incompatible.
   */
  private static boolean isCompatible(SQLTypeHandler h1, SQLTypeHandler h2) {
    if (h1 == h2) return true;
    if (isNumeric(h1) && h2 != null && isNumeric(h2)) return true;
    return false;
  }
  
  static Class numberClass;
  /**
   * A missing class is turned into a NoClassDefFoundError, so callers need not handle the checked
   * exception.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  private abstract class CollectionsFetcher {
    public abstract void fetchCollections(Entity[] roots);
  }
}
