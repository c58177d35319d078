package torn.bo.tools;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseModule;
import torn.bo.DatabaseOperation;

/**
* Returns current database time as java.sql.Timestamp object. Timestamp is not the best candidate to represent
* time, but it can be converted to java.util.Date object easily and nicely shows database time.
*/
public class DatabaseTime
{
    /**
     * A local probe time of 0 means no probe has been made yet.
     */
    private static long lastProbeDatabaseTime = 0;
    private static long lastProbeLocalTime = 0;
    /**
     * The default is 10 minutes (600000 ms).
     */
    private static int approxTimeInvalidatePeriod = 10 * 60 * 1000;

    private static final String query = "SELECT SYSDATE FROM DUAL";

    /**
     * Throws if no global DatabaseModule instance has been set.
     */
    private static DatabaseModule getModule()
    {
        DatabaseModule module = DatabaseModule.getGlobalInstance();
        if(module == null)
            throw new RuntimeException("Global DatabaseModule instance must be set");

        return module;
    }

    /**
    * Returns database time and should be avoided if possible.
    */
    private static Timestamp getDatabaseTime(ConnectionContext connectionContext) throws SQLException
    {
        // Stays null if the query returns no row.
        Timestamp dt = null;
        ResultSet rs = connectionContext.executeQuery(query);
        if(rs.next())
            dt = (Timestamp) rs.getObject(1);

        rs.close();
        return dt;
    }

    /**
    * Returns database time and should be avoided if possible.
    */
    public static Timestamp getDatabaseTime() throws DBException
    {
        return (Timestamp) getModule().execute(new DatabaseOperation()
        {
            public Object run(ConnectionContext connectionContext) throws SQLException
            {
                return getDatabaseTime(connectionContext);
            }
        });
    }

    /**
    * Returns database time and should be avoided if possible.
    */
    public static long getDatabaseTimeMillis() throws DBException
    {
        return getDatabaseTime().getTime();
    }

    /**
    * Try to compute database time without query (using local synchronized clocks).
    */
    public static Timestamp getApproxDatabaseTime() throws DBException
    {
        return new Timestamp(getApproxDatabaseTimeMillis());
    }

    /**
    * Try to compute database time without query (using local synchronized clocks).
    */
    public static long getApproxDatabaseTimeMillis() throws DBException
    {
        long currentLocalTime = System.currentTimeMillis();
        // Re-probes on the first call, or once more than the invalidate period has passed since
        // the last probe.
        if(lastProbeLocalTime == 0 || currentLocalTime - lastProbeLocalTime > approxTimeInvalidatePeriod)
        {
            long databaseTime = getDatabaseTimeMillis(); // queried outside the lock: the module has its own
            synchronized(DatabaseTime.class)
            {
                lastProbeDatabaseTime = databaseTime;
                lastProbeLocalTime = currentLocalTime;
            }
        }

        // Both probe values are read under the lock so they come from the same probe. For example,
        // if the database read 5000 when the local clock read 1000, a call at local time 4000
        // returns 8000.
        synchronized(DatabaseTime.class) // the two values of one probe
        {
            return lastProbeDatabaseTime + (currentLocalTime - lastProbeLocalTime);
        }
    }

    /**
    * Sets time in milliseconds after which cached database time is re-read from database.
    * Approximate database time could be incorrect especially for longer periods!
    */
    public static void setApproxTimeInvalidatePeriod(int periodInMillis)
    {
        // The new period takes effect on the next approximate-time call.
        DatabaseTime.approxTimeInvalidatePeriod = periodInMillis;
    }

    /**
    * Gets time in milliseconds after which cached database time is re-read from database.
    * Approximate database time could be incorrect especially for longer periods!
    */
    public static int getApproxTimeInvalidatePeriod()
    {
        return approxTimeInvalidatePeriod;
    }
}
