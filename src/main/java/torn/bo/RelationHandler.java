/*
 * Abstract contract for storing, clearing and reading the pairs of a relation described by a
 * RelationMetaData, always through the given ConnectionContext. The Side argument tells which end
 * of the relation a key or set of keys belongs to. The fetch methods return nothing; they hand
 * each found pair to the KeyPairConsumer. Every operation may throw SQLException.
 */
package torn.bo;

import java.sql.SQLException;
import java.util.Collection;

import torn.bo.meta.RelationMetaData;
import torn.bo.util.KeyPairConsumer;

public abstract class RelationHandler {

  /**
   *  Stores the relation of the given key to the given related objects.
   */
  public abstract void saveRelation(ConnectionContext context, RelationMetaData meta, Side side, Object key, Collection others) throws SQLException;

  /**
   *  Like saveRelation, for a key that has no related objects yet.
   */
  public abstract void createRelation(ConnectionContext context, RelationMetaData meta, Side side, Object key, Collection prohibited) throws SQLException;
	
  /**
   * Drops the relation entries of a single key on the given side.
   */
  public abstract void clearRelation(ConnectionContext context, RelationMetaData meta, Side side, Object key) throws SQLException;
	
  /**
   * Batch form of clearRelation over many keys on one side.
   */
  public abstract void clearAllRelations(ConnectionContext context, RelationMetaData meta, Side side, Collection keys) throws SQLException;
	
  /**
   * Takes no Side or keys, so it applies to the whole relation.
   */
  public abstract void clearAll(ConnectionContext context, RelationMetaData meta) throws SQLException;

  public abstract void removeAll(ConnectionContext context, RelationMetaData meta, Side side, Collection keys) throws SQLException;
	
  public abstract void addAll(ConnectionContext context, RelationMetaData meta, Side side, Collection keys) throws SQLException;

  public abstract void fetchRelatedObjects(ConnectionContext context, RelationMetaData meta, Side side, Object key, KeyPairConsumer consumer) throws SQLException;

  /**
   * Same as the single-key fetch, but for many keys at once, sharing one consumer.
   */
  public abstract void fetchRelatedObjects(ConnectionContext context, RelationMetaData meta, Side side, Collection keys, KeyPairConsumer consumer) throws SQLException;

  public abstract void fetchAll(ConnectionContext context, RelationMetaData meta, Side side, KeyPairConsumer consumer) throws SQLException;
}
