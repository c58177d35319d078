/*
 * Calls a database procedure with zero to three parameters, or an array of them, and returns the
 * results as an object array.
 */
package torn.bo;

import java.sql.SQLException;

public interface DBProcedure
{
  Object[] invoke() throws SQLException;
  Object[] invoke (Object param) throws SQLException;
  Object[] invoke (Object param1, Object param2) throws SQLException;
  Object[] invoke (Object param1, Object param2, Object param3) throws SQLException;
  Object[] invoke (Object[] params) throws SQLException;
}
