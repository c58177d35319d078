package torn.bo;

import java.sql.SQLException;
import java.util.Collection;

import torn.bo.meta.EntityMetaData;

/**
 * Operates at plain db level as opposed to table-relevant level. Hides the
 * complexity of SQL generation by using visitor pattern. There are
 * special SQLFamily-specific related and generic, template-based implementation
 * classes. Customization can be done by using one of them after extending the
 * <code>JoinStrategy</code>. Implementation should be easy to configure
 * for use with system tables.
 */
public abstract class EntityHandler {
	
	public abstract Entity fetch(ConnectionContext ctx, EntityMetaData meta, Object key) throws SQLException;
	
	public abstract Entity[] fetchAll(ConnectionContext ctx, EntityMetaData meta, Collection keys) throws SQLException;
	
	/**
	 * Used instead of <code>getAll()</code> when complex Condition is used.<br>
	 * Select some subset of fields from wirtual table built of record-sets chosen by <code>cond</code>.
	 * Used for fetching objects, manipulating their complex keys ..
	 */
	public abstract Entity[] fetchAll(ConnectionContext ctx, EntityMetaData meta, Condition cond, Collection fields_set) throws SQLException;
	
	public Object[] fetchKeys(ConnectionContext ctx, EntityMetaData meta, Condition cond) throws SQLException {
		throw new UnsupportedOperationException("fetchKeys not implemented");
	}
	
	public abstract void update(ConnectionContext ctx, Entity e) throws SQLException;
	
	public abstract void save(ConnectionContext ctx, Entity e) throws SQLException;
	
	public abstract void create(ConnectionContext ctx, Entity e) throws SQLException;
	
	public abstract void delete(ConnectionContext ctx, EntityMetaData meta, Object key) throws SQLException;
	
	public abstract void deleteAll(ConnectionContext ctx, EntityMetaData meta, Collection keys) throws SQLException;
	
	/**
	 * Delete table contents 
	 */
	public abstract Object[] deleteAll(ConnectionContext ctx, EntityMetaData meta, boolean getKeys) throws SQLException;

}
