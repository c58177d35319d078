/*
 * Wraps one JDBC connection: it pools plain Statements in free and busy lists, can queue updates
 * for batch execution, keeps named stored procedures each with a lazily prepared
 * CallableStatement, and can abort running work. A statement from getStatement stays busy until
 * releaseStatement or closeQuery returns it, and only statements of the current connection go back
 * to the free list. Queued batch updates run on commit and before any procedure call, so statement
 * order is kept. setConnection disposes the previous connection first, and abortProcessing blocks
 * new statements for abortTimeout milliseconds.
 */
package torn.bo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import torn.bo.log.Log;
import torn.util.Disposable;

class StandardConnectionContext extends ConnectionContext implements Disposable {


	// clears the IN (0x10000000) and OUT (0x20000000) flags from an argument type
private	static final int			ARG_MASK = 0xcfffffff;

/**
 * Seconds, passed to setQueryTimeout on every statement handed out and on every procedure call; in
 * JDBC 0 means no limit.
 */
private	int					queryTimeout = 0;
/**
 * Milliseconds after abortProcessing during which checkAborted refuses new statements.
 */
private	int					abortTimeout = 1000;
private	long					abortTimestamp = 0;
private	boolean					aborted = false;
private	Connection				connection;

private	final DatabaseModule		 	module;
/**
 * Statements handed out and not yet released; abortProcessing and dispose close these.
 */
private	final ArrayList				busyStatements	= new ArrayList();
/**
 * Reusable statements of the current connection; the pool has no upper bound.
 */
private final ArrayList				freeStatements	= new ArrayList();
/**
 * Set by setConnection so the next getStatement drops free statements that belong to the previous
 * connection.
 */
private	boolean					connectionChanged = false;


private	boolean					useBatchUpdate = false;
/**
 * Parallel to batchUpdateChecks: the check at index i, which may be null, validates the row count
 * of the SQL at index i.
 */
private	final ArrayList				batchUpdateStatements	= new ArrayList();
private	final ArrayList				batchUpdateChecks	= new ArrayList();
private final HashMap				registeredProcedures;

/**
 * Shared empty result for procedures without OUT arguments.
 */
private	static final Object[]			nullResults = new Object[0];

// ---------------------------------------------------------------------------------------------

private Statement createNewStatement() throws SQLException
{
// prepareConnection turns autocommit off, so work done through pooled statements waits for commit
// or rollback.
Statement statement = prepareConnection().createStatement();

		// ignored
	try { statement.setFetchSize(1024); } catch (Exception e) {}


return statement;
}

private boolean isBatchUpdatePending()
{
return batchUpdateStatements.size() > 0;
}

// =============================================================================================
//
// =============================================================================================

public StandardConnectionContext(DatabaseModule dm)
{
super();

registeredProcedures = new HashMap(51);
module = dm;
}

/**
* sets a connection to be used with this context, it's important to remember to dispose the
* context : in any case something has to close the connection
*/
public synchronized void setConnection(Connection c)
{
if (connection != c) {
	// dispose closes the old connection, its busy statements and every procedure statement;
	// procedures stay registered and re-prepare on their next call.
	dispose();
	connection = c;
	connectionChanged = true;
}
}

/**
* retrieves the connection associated with this context
*/
public Connection getConnection()
{
return connection;
}

// ---------------------------------------------------------------------------------------------

private void checkConnection()
{
if (connection == null) {
	throw new IllegalOperationException(	"This operation requires an open connection"	);
}
}

private Connection prepareConnection() throws SQLException
{
// Autocommit is only ever switched off here, never restored.
if (connection.getAutoCommit()) {
	connection.setAutoCommit(false);
}

return connection;
}
	/**
	* execute batch updates, called via commit() or implicitly at the begin of any procedure
	* call (in order to keep the order of things intact)
	*/
public void executePendingBatchUpdates() throws SQLException
{
// Returns without taking the lock when nothing is queued.
if (!isBatchUpdatePending()) {
	return;
}

synchronized (this)
{
Statement statement = null;
try
{
	statement = getStatement(true);
	int	size = batchUpdateStatements.size();
	int[]	results;

	// Statements are added in queue order, so results[i] belongs to batchUpdateChecks entry i.
	for (int i = 0; i < size; ++i) {
		statement.addBatch((String) batchUpdateStatements.get(i));
	}

	results = statement.executeBatch();
	if (results == null) return;
	
	for (int i = 0; i < size; ++i) {
		UpdateCheck uc = (UpdateCheck) batchUpdateChecks.get(i);
		if (uc != null) {
			// A throwing check still reaches the finally block, so a failed batch is discarded
			// rather than retried.
			uc.checkUpdate(results[i]);
		}
	}
}
finally
{
	if (statement != null) {
		releaseStatement(statement);
	}

	// The queue is emptied even when executeBatch throws or returns null.
	batchUpdateStatements.clear();
	batchUpdateChecks.clear();
}
}
}

	/**
	* execute a database update
	*
	* @param	sql		the statement to be executed
	* @param	c			a way to check the result of the operation (optional)
	*/
public void executeUpdate(String sql, UpdateCheck c) throws SQLException
{
if (Log.isOn()) Log.sql(sql);

// In batch mode the SQL is only queued and its check deferred; no statement is used until
// executePendingBatchUpdates.
if (useBatchUpdate) {
	synchronized (this) {
	batchUpdateStatements.add(sql);
	batchUpdateChecks.add(c);
	}
	return;
}

Statement statement = getStatement(false);
try
{
	int n = statement.executeUpdate(sql);
	// The check receives the affected row count.
	if (c != null) c.checkUpdate(n);
}
finally
{
	releaseStatement(statement);
}
}


// ---------------------------------------------------------------------------------------------


public ResultSet executeQuery(String sql) throws SQLException
{
Statement statement = getStatement(false);

if (Log.isOn()) Log.sql(sql);

ResultSet rs = null;
try {
	rs = statement.executeQuery(sql);
	statement.closeOnCompletion();	// closing the result set closes the statement
	return rs;
} finally {
	// On success the statement leaves the busy list without returning to the free list, so the
	// pool never reuses it and its lifetime follows the result set; on failure it is released
	// normally.
	if (rs == null) releaseStatement(statement);
	else synchronized (this) { busyStatements.remove(statement); }	// not reused while the result set is read
}
}


/**
 * The statement stays busy until closeQuery is called with the returned result set, so each
 * openQuery needs a matching closeQuery.
 */
public ResultSet openQuery(String sql) throws SQLException
{
Statement statement = getStatement(false);

if (Log.isOn()) Log.sql(sql);

try {
	return statement.executeQuery(sql);
} catch (SQLException e) {
	releaseStatement(statement);
	throw e;
}

}

public void closeQuery(ResultSet rs) throws SQLException
{
// The statement is read before closing, because JDBC result sets reject getStatement once closed.
Statement s = rs.getStatement();

try {
	rs.close();
} finally {
	// Released even if close throws.
	releaseStatement(s);
}
}

// ---------------------------------------------------------------------------------------------



public Statement getStatement() throws SQLException
{
return getStatement(false);
}

private synchronized Statement getStatement(boolean useBatchUpdates) throws SQLException
{
checkConnection();
checkAborted();


if (connectionChanged) {
	// Free statements of the previous connection are dropped, not reused.
	freeStatements.clear();
	connectionChanged = false;
}


if (freeStatements.isEmpty()) {
	freeStatements.add(createNewStatement());
}

// Takes the most recently freed statement, an O(1) removal from the end of the list.
Statement statement = (Statement) freeStatements.remove(freeStatements.size() - 1);
// Reapplied on each handout so a changed timeout reaches reused statements.
statement.setQueryTimeout(queryTimeout);
busyStatements.add(statement);

return statement;
}

public synchronized void releaseStatement(Statement s)
{
// Statements not in the busy list are ignored, so a second release does nothing.
if (busyStatements.contains(s)) {
	busyStatements.remove(s);

	try
	{
		// A statement whose connection was replaced is not pooled; if getConnection fails it is
		// dropped.
		if (s.getConnection() == connection) {
			freeStatements.add(s);
		}
	}
	catch (SQLException sqle)
	{
	}
}
}


// ---------------------------------------------------------------------------------------------

private void checkAborted() throws SQLException
{
if (!aborted) return;


// Example with abortTimeout 1000: aborted at t, a call at t+500 throws, a call at t+1200 clears
// the flag and continues.
if (System.currentTimeMillis() - abortTimestamp <= abortTimeout) {
	throw new SQLProcessingAbortedException("SQL processing canceled by user");
}

aborted = false;
}

private static void abortStatement(Statement s)
{
// Cancel and close are tried separately so a failure in one does not skip the other.
try { s.cancel(); } catch (SQLException sqle) {}
try { s.close(); } catch (SQLException sqle) {}
}

public synchronized void abortProcessing()
{
aborted = true;
abortTimestamp = System.currentTimeMillis();

// Copied to an array first so abortStatement works on a snapshot; the closed statements stay in
// the busy list.
Object[] statements = busyStatements.toArray();
for (int i = 0; i < statements.length; ++i) {
	abortStatement((Statement) statements[i]);
}
}

public void allowProcessing()
{
// Clears the abort at once instead of waiting for abortTimeout.
aborted = false;
}

// ---------------------------------------------------------------------------------------------

public void commit() throws SQLException
{
// Queued updates run first so they belong to the transaction being committed.
executePendingBatchUpdates();
connection.commit();
}

public void rollback() throws SQLException
{
connection.rollback();
}

public DatabaseModule getModule()
{
return module;
}

public void registerProcedure(Object id, String name, int[] argTypes)
{
// An id can be registered once; re-registering throws rather than replacing.
if (registeredProcedures.containsKey(id)) {
	throw new IllegalArgumentException(	"Procedure " + id	+ " already registered"	);
}


// Null argTypes means a procedure without arguments.
Procedure p = new Procedure(name, argTypes == null ? new int[0] : argTypes);
registeredProcedures.put(id, p);
}

public DBProcedure getProcedure(Object id)
{
DBProcedure p = (DBProcedure) registeredProcedures.get(id);

if (p == null) {
	throw new IllegalArgumentException(	"No procedure with id " + id + " has been registered"	);
}

return p;
}


// ---------------------------------------------------------------------------------------------

public synchronized void dispose()
{
	for (Procedure p : (Collection<Procedure>) registeredProcedures.values()) {
		p.dispose();
	}

	if (connection != null) {
		try { connection.close(); } catch (SQLException sqle) {}
		connection = null;
	}


	Object[] statements = busyStatements.toArray();
	for (int i = 0; i < statements.length; ++i) {
		try { ((Statement) statements[i]).close(); } catch (SQLException sqle) {}
	}

busyStatements.clear();
}


public void setQueryTimeout(int timeout)
{
queryTimeout = timeout;
}

public int getQueryTimeout()
{
return queryTimeout;
}


public void setUseBatchUpdate(boolean useBatchUpdate) { this.useBatchUpdate = useBatchUpdate; }
public boolean getUseBatchUpdate() { return useBatchUpdate; }


public void setAbortTimeout(int timeout) { abortTimeout = timeout; }
public int getAbortTimeout() { return abortTimeout; }


// =============================================================================================
//
// =============================================================================================

private class Procedure implements DBProcedure {

CallableStatement	statement;
String			name;
int[]			argTypes;

Object[]		outArgs;

int				inArgsCount;
int				outArgsCount;


private boolean isInArg(int index)
{
// An argument slot may carry the IN flag, the OUT flag or both.
return (argTypes[index] & IN) != 0;
}

private boolean isOutArg(int index)
{
return (argTypes[index] & OUT) != 0;
}

// ---------------------------------------------------------------------------------------------

private Procedure(String name, int[] argTypes)
{
this.name = name;
// Copied so later changes to the caller's array do not affect this procedure.
this.argTypes = argTypes.clone();

inArgsCount = 0;
outArgsCount = 0;

int l = argTypes.length;
for (int i = 0; i < l; ++i) {
	// A slot flagged both IN and OUT counts in both totals; slots {IN, OUT, IN|OUT} give
	// inArgsCount 2 and outArgsCount 2.
	if (isInArg(i)) ++inArgsCount;
	if (isOutArg(i)) ++outArgsCount;
}
}

private String createStatementString()
{
StringBuffer buffer = new StringBuffer(40);
// One placeholder per slot, IN or OUT: procedure p with two slots yields "begin p( ?, ? ); end;".
buffer.append("begin ").append(name).append("( ");

int l = argTypes.length;
for (int i = 0; i < l; ++i) {
	buffer.append(i == 0 ? "?" : ", ?");
}

buffer.append("); end;");

return buffer.toString();
}

private CallableStatement createStatement() throws SQLException
{
CallableStatement	s;

s = prepareConnection().prepareCall(createStatementString());
outArgs = (outArgsCount == 0) ? null : new Object[outArgsCount];


if (outArgsCount > 0) {
	for (int i = 0, l = argTypes.length; i < l; ++i) {
		if ((argTypes[i] & OUT) != 0) {
			// JDBC parameter indexes start at 1; ARG_MASK strips the flags, leaving the SQL type.
			s.registerOutParameter(i + 1, argTypes[i] & ARG_MASK);
		}
	}
}


return	s;
}

private synchronized CallableStatement getStatement() throws SQLException
{
// Prepared on the first call, and again after dispose.
if (statement == null) {
	statement = createStatement();
}

statement.setQueryTimeout(queryTimeout);
return statement;
}



private void checkArgs(int n)
{
// Only IN slots are counted; callers never pass values for OUT-only slots.
if (n != inArgsCount) {
	throw new IllegalOperationException(
			"Database procedure " + name + " called with improper number of arguments, "
			+ "was  : " + n + ", should be : " + inArgsCount);
}
}


private void setInputValue(CallableStatement s, int index, Object value) throws SQLException
{
if (value == null) {
	// setNull needs the SQL type, taken from the slot with its flags masked off.
	s.setNull(index + 1, argTypes[index] & ARG_MASK);
} else {
	s.setObject(index + 1, value);
}
}


private Object[] getOutArgs(CallableStatement statement) throws SQLException
{
if (outArgsCount == 0) {
	return	nullResults;
}


Object[]	result = new Object[outArgsCount];

// i walks every slot and j only OUT slots, so results keep the slots' order.
for (int i = 0, j = 0, l = argTypes.length; i < l; ++i) {
	if (isOutArg(i)) {
		result[j++] = statement.getObject(i + 1);
	}
}


return result;
}


// ---------------------------------------------------------------------------------------------

public Object[] invoke() throws SQLException
{
return invoke((Object[]) null);
}

public Object[] invoke(Object arg0) throws SQLException
{
return invoke(new Object[] { arg0 });
}

public Object[] invoke(Object arg0, Object arg1) throws SQLException
{
return invoke(new Object[] { arg0, arg1 });
}

public Object[] invoke(Object arg0, Object arg1, Object arg2) throws SQLException
{
return invoke(new Object[] { arg0, arg1, arg2 });
}

public Object[] invoke(Object[] args) throws SQLException
{
checkConnection();
// Null args count as zero arguments.
checkArgs(args == null ? 0 : args.length);
// Queued updates run before the procedure so it sees their effects.
executePendingBatchUpdates();

CallableStatement	s = getStatement();

if (args != null) {
	// j advances only on IN slots: with slots {OUT, IN, IN} and args {a, b}, a binds to parameter
	// 2 and b to 3.
	for (int i = 0, j = 0, l = argTypes.length; i < l; ++i) {
		if (isInArg(i)) setInputValue(s, i, args[j++]);
	}
}


if (Log.isOn()) {
	StringBuffer	str = new StringBuffer();
	str.append("[EXECUTING STORED PROCEDURE] ").append(name).append('(');

	if (args != null) {
		for (int i = 0, j=0, l = argTypes.length; i < l; ++i) {
			if (i > 0) str.append(", ");
			if (isInArg(i)) {
				Object arg = args[j++];
				str.append(arg == null ? "NULL" : arg.toString());
			} else {
				// OUT-only slots are logged as :OUT; an IN|OUT slot shows its input value.
				str.append(":OUT");
			}

		}
	}

	str.append(')');
	Log.write(str.toString());
}


s.execute();
return getOutArgs(s);
}


// ---------------------------------------------------------------------------------------------

public synchronized void dispose()
{
if (statement != null) {
	// Close errors are ignored; clearing the field makes the next invoke prepare a fresh
	// statement.
	try { statement.close(); } catch (SQLException e) {}
	statement = null;
}
}


}

// =============================================================================================


}
