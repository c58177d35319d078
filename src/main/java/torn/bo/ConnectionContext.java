package torn.bo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class ConnectionContext
{
  public static final int IN = 1 << 28;
  public static final int OUT = 1 << 29;
    
//
// 
//

  public final void executeUpdate (String sql) throws SQLException
    {
      executeUpdate(sql, null);
    }
  
  public interface UpdateCheck
    {
      void checkUpdate (int n) throws SQLException;
    }

  public abstract void executeUpdate (String sql, UpdateCheck check) throws SQLException;

  public abstract ResultSet executeQuery (String sql) throws SQLException;

  public abstract ResultSet openQuery (String sql) throws SQLException;
    
  public abstract void closeQuery (ResultSet result) throws SQLException;

  public abstract Statement getStatement() throws SQLException;

  public abstract void releaseStatement (Statement st);

//
// Mechanism for breaking execution of queries.
//

  public abstract void abortProcessing();
  public abstract void allowProcessing();
  
//  
//
//  

  public abstract DatabaseModule getModule();

//
//
//

    /** Registers a procedure with this <code>ConnectionContext</code>.
        @param procedureId id of the procedure
        @param sql procedure defined in SQL
        @param paramTypes types of parameters which will be passed
        to the procedure or <code>null</code>.
       */
    
  public abstract void registerProcedure (Object procedureId, String sql, int[] paramTypes);

    /** Returns procedure bound to this <code>ConnectionContext</code>.
        @param procedureId id of the procedure
     */    
    
  public abstract DBProcedure getProcedure (Object procedureId);

//
// methods for the outside world.
//

  public abstract void commit() throws SQLException;

  public abstract void rollback() throws SQLException;

  public abstract Connection getConnection() throws SQLException;
}
