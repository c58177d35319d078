package torn.bo;

import java.sql.SQLException;

/** An operation run against the database through a <code>ConnectionContext</code>.
 
   @see torn.bo.DatabaseModule#execute(torn.bo.DatabaseOperation)
 */

public interface DatabaseOperation
{
    /** Performs some operations on data provided by
        the <code>context</code>. Returns <code>Object</code>
        which would be then returned from <code>DatabaseModule.execute(...)</code>
        method.
        */

  Object run (ConnectionContext context) throws SQLException;
}
