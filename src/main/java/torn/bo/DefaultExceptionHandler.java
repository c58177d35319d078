/*
 * Reports SQL errors by printing a marker line and the exception message to standard output.
 */
package torn.bo;

import java.sql.SQLException;

public
class DefaultExceptionHandler
implements ExceptionHandler {
    
    public void handleError(SQLException e) {
        System.out.println("[DEFAULT EXCEPTION HANDLER DUMP]");
        System.out.println(e.getMessage());
    }
    
}
