package torn.bo.monitor;

import java.sql.SQLException;

import torn.bo.ConnectionContext;
import torn.bo.DatabaseOperation;

/**
 * The interface is to be implemented by an object capable to execute database operations.
 * <br>
 * The monitor usage is transparent to the data access code. In recognition of the fact the concrete
 * monitor implementation is free to perform actions like: execute database operation in another
 * thread, pop-up a dialog interrupting user which request allows the user to abort currently
 * running operation, etc. The only requirement the monitor implementation must comply is the
 * unchanged semantics of the execute method.
 *
 */
public interface QueryMonitor {

  /**
   * Executes the given database operation.
   * @param context context for the operation
   * @param operation database operation object to be executed
   *
   * @return whatever the database operation result is
   *
   * @throws SQLException if SQL execution fails
   */
  public Object execute(ConnectionContext context, DatabaseOperation operation) throws SQLException;

}
