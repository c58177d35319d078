package torn.bo.meta;

import java.sql.SQLException;

import torn.bo.ConnectionContext;

/**
 * Strategy for generating 
 * primary keys.
 */
public interface KeyGenerator {

	public Object generateKey(ConnectionContext ctx) throws SQLException;

}
