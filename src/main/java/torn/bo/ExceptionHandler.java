package torn.bo;

import java.sql.SQLException;

/**
 * Receives <code>SQLException</code>s that were not handled elsewhere.
 */
public interface ExceptionHandler {

    /**
     * Called when an unhandled <code>SQLException</code> is received.
     */
    void handleError(SQLException e);
}
