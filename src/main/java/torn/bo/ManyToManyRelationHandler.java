/*
 * Maps a two-column link table to SQL. Each public method forwards to a private execute_ method,
 * which builds a statement as text (with an sql_ builder or inline) and runs it through the
 * ConnectionContext. The Side argument picks which column acts as key column X, and side.other()
 * gives the partner column Y. Each column's SQLTypeHandler both formats values into the SQL text
 * and extracts them from result sets. Inserts and pair deletes issue one statement per collection
 * element, and reads go through fetch, which hands every returned (X, Y) pair to a
 * KeyPairConsumer. The only mutable state is the settings object, read when building the multi-key
 * delete.
 */
package torn.bo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;

import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.types.SQLTypeHandler;
import torn.bo.util.BOUtils;
import torn.bo.util.KeyPair;
import torn.bo.util.KeyPairConsumer;
import torn.bo.util.SQLUtils;

/**
 * Handles relations stored as rows of (left key, right key) in one table, whose column names and
 * types come from RelationMetaData.
 */
public class ManyToManyRelationHandler extends RelationHandler {

    /**
     * Starts as the default settings; only sql_clearAll reads it, for the list-size limit passed
     * to SQLUtils.appendInStatement.
     */
    private BOSettings settings = BOSettings.getDefaultSettings();

    /**
     * Replaces the settings for later calls; statements already built are unaffected.
     */
    public void useSettings(BOSettings settings) {
        this.settings = settings;
    }

    /**
     * Replaces the relation for one key: deletes every row whose side column matches primaryKey,
     * then inserts one row per related key (flag false).
     */
    public void saveRelation(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Object primaryKey, Collection relatedKeys) throws SQLException {
        execute_saveRelation(connCtx, metaData, side, primaryKey, relatedKeys, false);
    }

    /**
     * Adds rows without deleting first (flag true), so rows already present for primaryKey are
     * kept alongside the new ones.
     */
    public void createRelation(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Object primaryKey, Collection relatedKeys) throws SQLException {
        execute_saveRelation(connCtx, metaData, side, primaryKey, relatedKeys, true);
    }

    /**
     * Deletes all rows whose side column equals primaryKey, in a single statement.
     */
    public void clearRelation(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Object primaryKey) throws SQLException {
        execute_clear(connCtx, metaData, side, primaryKey);
    }

    /**
     * Deletes rows for several keys at once with one DELETE whose condition is built by
     * SQLUtils.appendInStatement.
     */
    public void clearAllRelations(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Collection primaryKeys) throws SQLException {
        execute_clearAll(connCtx, metaData, side, primaryKeys);
    }

    /**
     * Empties the whole link table; metaData supplies only the table name here.
     */
    public void clearAll(ConnectionContext connCtx, RelationMetaData metaData)
            throws SQLException {
        execute_deleteAll(connCtx, metaData);
    }

    /**
     * Expects relatedKeys to hold KeyPair objects, since execute_deletePairs casts each element;
     * the first value of each pair matches the side column, the second the other column.
     */
    public void removeAll(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Collection relatedKeys) throws SQLException {
        execute_deletePairs(connCtx, metaData, side, relatedKeys);
    }

    /**
     * Also expects KeyPair elements; this 4-argument call resolves to the overload taking a
     * Collection of pairs, not the one taking a single key.
     */
    public void addAll(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Collection relatedKeys) throws SQLException {
        execute_addPairs(connCtx, metaData, side, relatedKeys);
    }

    /**
     * Streams every (key, related key) row for one key into consumer.
     */
    public void fetchRelatedObjects(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Object primaryKey, KeyPairConsumer consumer) throws SQLException {
        execute_fetchRelatedObjects(connCtx, metaData, side, primaryKey, consumer);
    }

    /**
     * Same as the single-key form but for many keys in one query; an empty collection runs no
     * query and never calls consumer.
     */
    public void fetchRelatedObjects(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Collection primaryKeys, KeyPairConsumer consumer) throws SQLException {
        execute_fetchRelatedObjects(connCtx, metaData, side, primaryKeys, consumer);
    }

    /**
     * Streams every row of the table to consumer, with the side column's value always passed
     * first.
     */
    public void fetchAll(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            KeyPairConsumer consumer) throws SQLException {
        execute_fetchAll(connCtx, metaData, side, consumer);
    }

    /**
     * Builds a DELETE matching one value in the side column; the value is rendered into the text
     * by that column's type handler.
     */
    private String sql_clear(RelationMetaData metaData, Side side, Object primaryKey) {
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String table = metaData.getTableName();
        StringBuffer buf = new StringBuffer();
        buf.append("DELETE FROM ").append(table);
        buf.append(" WHERE ").append(nameX).append(" = ").append(typeHX.format(primaryKey));
        return new String(buf);
    }

    /**
     * Same shape as sql_clear, but the WHERE clause is delegated so it can cover a collection of
     * keys under the settings limit.
     */
    private String sql_clearAll(RelationMetaData metaData, Side side, Collection primaryKeys) {
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String table = metaData.getTableName();
        StringBuffer buf = new StringBuffer(100);
        buf.append("DELETE FROM ").append(table);
        buf.append(" WHERE ");
        // Appends the whole condition, column name included, after the " WHERE " already in the
        // buffer.
        SQLUtils.appendInStatement(buf, nameX, primaryKeys, typeHX,
                settings.getMaxListItemsForSQLQuery());
        return new String(buf);
    }

    /**
     * Builds a DELETE with no WHERE clause, so every row of the table is removed.
     */
    private String sql_deleteAll(RelationMetaData metaData) {
        String columnX = metaData.getColumnMetaData(Side.LEFT).getColumnName();
        String table = metaData.getTableName();
        StringBuffer buf = new StringBuffer();
        buf.append("DELETE FROM ").append(table);
        return new String(buf);
    }

    private void execute_clear(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Object primaryKey) throws SQLException {
        String sql = sql_clear(metaData, side, primaryKey);
        connCtx.executeUpdate(sql);
    }

    private void execute_clearAll(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Collection primaryKeys) throws SQLException {
        String sql = sql_clearAll(metaData, side, primaryKeys);
        connCtx.executeUpdate(sql);
    }

    private void execute_deleteAll(ConnectionContext connCtx, RelationMetaData metaData)
            throws SQLException {
        String sql = sql_deleteAll(metaData);
        connCtx.executeUpdate(sql);
    }

    /**
     * Pairs one fixed key with each related key; for key 7 and related keys {3, 5} it issues two
     * INSERTs, (7, 3) and (7, 5), with 7 in the side column.
     */
    private void execute_addPairs(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Object key, Collection relatedKeys) throws SQLException {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        SQLTypeHandler typeHY = columnY.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();

        // One INSERT per element, each executed at once; an empty collection inserts nothing, and
        // a failure stops the loop with earlier rows already sent.
        Iterator iter = relatedKeys.iterator();
        while (iter.hasNext()) {
            Object relatedKey = iter.next();
            StringBuffer buf = new StringBuffer();
            buf.append("INSERT INTO ").append(table);
            buf.append(" ( ").append(nameX).append(", ").append(nameY).append(" ) ");
            buf.append(" VALUES ( ").append(typeHX.format(key));
            buf.append(", ").append(typeHY.format(relatedKey)).append(" )");
            String sql = new String(buf);
            connCtx.executeUpdate(sql);
        }
    }

    /**
     * Inserts one row per KeyPair, putting getFirst() in the side column and getSecond() in the
     * other column.
     */
    private void execute_addPairs(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            Collection keyPairs) throws SQLException {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        SQLTypeHandler typeHY = columnY.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();

        Iterator iter = keyPairs.iterator();
        while (iter.hasNext()) {
            // Elements that are not KeyPair fail here with ClassCastException before any SQL for
            // that element is built.
            KeyPair pair = (KeyPair) iter.next();
            StringBuffer buf = new StringBuffer();
            buf.append("INSERT INTO ").append(table);
            buf.append(" ( ").append(nameX).append(", ").append(nameY).append(" ) ");
            buf.append(" VALUES ( ").append(typeHX.format(pair.getFirst()));
            buf.append(", ").append(typeHY.format(pair.getSecond())).append(" )");
            String sql = new String(buf);
            connCtx.executeUpdate(sql);
        }
    }

    /**
     * Deletes one exact (X, Y) row match per KeyPair, one statement each, in iteration order.
     */
    private void execute_deletePairs(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Collection keyPairs) throws SQLException {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        SQLTypeHandler typeHY = columnY.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();

        Iterator iter = keyPairs.iterator();
        while (iter.hasNext()) {
            KeyPair pair = (KeyPair) iter.next();

            StringBuffer buf = new StringBuffer();
            buf.append("DELETE FROM ").append(table);
            // Both columns must match, so rows sharing only one key with the pair survive.
            buf.append(" WHERE ").append(nameX).append(" = ").append(typeHX.format(pair.getFirst()));
            buf.append(" AND ").append(nameY).append(" = ").append(typeHY.format(pair.getSecond()));
            String sql = new String(buf);
            connCtx.executeUpdate(sql);
        }
    }

    /**
     * With the flag false this is a full replace (delete, then insert); with it true only the
     * insert step runs.
     */
    private void execute_saveRelation(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Object primaryKey, Collection relatedKeys, boolean counterOnly)
            throws SQLException {
        // The delete must run before the inserts, or the freshly inserted rows for primaryKey
        // would be removed too.
        if (!counterOnly) connCtx.executeUpdate(sql_clear(metaData, side, primaryKey));
        // A null collection is allowed and means no rows are added, so saveRelation with null just
        // clears the key.
        if (relatedKeys != null) execute_addPairs(connCtx, metaData, side, primaryKey, relatedKeys);
    }

    /**
     * Selects both columns, X first, so fetch can read X from index 1 and Y from index 2.
     */
    private String sql_fetchRelatedObjects(RelationMetaData metaData, Side side, Object primaryKey) {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        SQLTypeHandler typeHX = columnX.getSQLTypeHandler();
        SQLTypeHandler typeHY = columnY.getSQLTypeHandler();
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();

        StringBuffer buf = new StringBuffer(200);
        buf.append("SELECT ").append(nameX).append(", ").append(nameY);
        buf.append(" FROM ").append(table);
        // Restricts rows to those whose side column equals the formatted primary key.
        buf.append(" WHERE ").append(nameX).append(" = ").append(typeHX.format(primaryKey));

        return new String(buf);
    }

    /**
     * No WHERE clause: returns every row, ordered as X then Y in each result row regardless of
     * which side was asked for.
     */
    private String sql_fetchAll(RelationMetaData metaData, Side side) {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();
        StringBuffer buf = new StringBuffer();
        buf.append("SELECT ").append(nameX).append(", ").append(nameY).append(" FROM ")
                .append(table);
        return new String(buf);
    }

    /**
     * Lists all keys inside one IN ( ... ), each formatted by the side column's type handler via
     * BOUtils.append; no settings limit is applied here.
     */
    private String sql_fetchRelatedObjects(RelationMetaData metaData, Side side, Collection primaryKeys) {
        Side otherSide = side.other();
        ColumnMetaData columnX = metaData.getColumnMetaData(side);
        ColumnMetaData columnY = metaData.getColumnMetaData(otherSide);
        String nameX = columnX.getColumnName();
        String nameY = columnY.getColumnName();
        String table = metaData.getTableName();

        StringBuffer buf = new StringBuffer(200);
        buf.append("SELECT ").append(nameX).append(", ").append(nameY);
        buf.append(" FROM ").append(table);
        buf.append(" WHERE ").append(nameX).append(" IN ( ");
        // The caller must not pass an empty collection, which would leave the parentheses empty;
        // execute_fetchRelatedObjects returns early in that case.
        BOUtils.append(buf, columnX.getSQLTypeHandler(), primaryKeys.iterator());
        buf.append(" )");
        return new String(buf);
    }

    /**
     * Runs the query and, row by row, extracts X with the side column's handler and Y with the
     * other column's handler before passing both to consumer.
     */
    private void fetch(ConnectionContext connCtx, String sql, RelationMetaData metaData,
            Side side, KeyPairConsumer consumer) throws SQLException {
        ResultSet rset = connCtx.executeQuery(sql);
        // Column positions are 1-based in JDBC; every SELECT built here lists X then Y, matching
        // index and index + 1.
        int index = 1;

        Side otherSide = side.other();
        SQLTypeHandler typeHX = metaData.getColumnMetaData(side).getSQLTypeHandler();
        SQLTypeHandler typeHY = metaData.getColumnMetaData(otherSide).getSQLTypeHandler();

        try {
            while (rset.next()) {
                Object keyX = typeHX.extract(rset, index);
                // Y sits in the second selected column, so the type handler must match the other
                // side's column.
                Object keyY = typeHY.extract(rset, index + 1);
                consumer.consume(keyX, keyY);
            }
        } finally {
            rset.close();
        }
    }

    private void execute_fetchRelatedObjects(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Object primaryKey, KeyPairConsumer consumer) throws SQLException {
        String sql = sql_fetchRelatedObjects(metaData, side, primaryKey);
        fetch(connCtx, sql, metaData, side, consumer);
    }

    private void execute_fetchRelatedObjects(ConnectionContext connCtx, RelationMetaData metaData,
            Side side, Collection primaryKeys, KeyPairConsumer consumer) throws SQLException {
        // Skipping the query on an empty collection avoids building an empty IN list and leaves
        // consumer uncalled.
        if (primaryKeys.isEmpty()) {
            return;
        }
        String sql = sql_fetchRelatedObjects(metaData, side, primaryKeys);
        fetch(connCtx, sql, metaData, side, consumer);
    }

    /**
     * Builds the unfiltered SELECT and feeds every row through the same fetch loop as the keyed
     * queries.
     */
    private void execute_fetchAll(ConnectionContext connCtx, RelationMetaData metaData, Side side,
            KeyPairConsumer consumer) throws SQLException {
        String sql = sql_fetchAll(metaData, side);
        fetch(connCtx, sql, metaData, side, consumer);
    }

}
