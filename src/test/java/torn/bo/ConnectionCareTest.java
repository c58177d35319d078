/*
 * Checks how the module cares for its connection. A listener records the connection events as
 * words, and an exception handler collects the SQLExceptions it receives. The tests cover four
 * behaviours. A lost connection is replaced through the ConnectionRegenerator and the failed
 * statement is repeated. A regenerator that fails, later attempts and attempts on a separate
 * thread each leave their own trace. Abort and batch updates hold statements back. The database
 * time is read through the global module, and query results and query timeouts are checked last.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import torn.bo.event.ConnectionStateEvent;
import torn.bo.event.ConnectionStateListener;
import torn.bo.log.Log;
import torn.bo.tools.DatabaseTime;

/** The module's connection care; the database time. */
public class ConnectionCareTest extends DbFixture {

	/**
	 * Synchronized because the separate reconnect thread also adds events.
	 */
	final List events = Collections.synchronizedList(new ArrayList());
	final List errors = new ArrayList();
	final ByteArrayOutputStream log = new ByteArrayOutputStream();
	String url;

	@Before
	public void listen() throws SQLException {
		// The same in-memory database as the test connection, in Oracle mode; the regenerator
		// opens its new connections with this URL.
		url = connection.getMetaData().getURL() + ";MODE=Oracle";
		module.addConnectionStateListener(new ConnectionStateListener() {
			public void connectionActivated(ConnectionStateEvent ev) { events.add("activated"); }
			public void connectionLost(ConnectionStateEvent ev) { events.add("lost"); }
			public void reconnectingStarted(ConnectionStateEvent ev) { events.add("started"); }
			public void reconnectingFailed(ConnectionStateEvent ev) { events.add("failed"); }
		});
		module.setExceptionHandler(new ExceptionHandler() {
			public void handleError(SQLException e) { errors.add(e); }
		});
	}

	/**
	 * Records each connection handed in as broken. When works is false it returns null; otherwise
	 * it returns a fresh connection.
	 */
	ConnectionRegenerator regenerator(final List broken, final boolean works) {
		return new ConnectionRegenerator() {
			public Connection regenerateConnection(Connection c) {
				broken.add(c);
				try {
					return works ? DriverManager.getConnection(url) : null;
				} catch(SQLException e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	/**
	 * Expects the lookup to fail with a DBException and returns its nested cause. The tests
	 * compare that cause by identity with what the exception handler received.
	 */
	Exception failure(Object key) {
		try {
			emps.getByKey(key);
			fail();
			return null;
		} catch(DBException e) {
			return e.getNestedException();
		}
	}

	static List list(String s) {
		return Arrays.asList(s.split(" "));
	}

	@Test
	public void lostConnectionIsReplacedThroughTheRegeneratorAndTheOperationRepeated() throws Exception {
		List broken = new ArrayList();
		module.setConnectionRegenerator(regenerator(broken, true));
		// Closing the connection makes the next statement fail. The regenerator then replaces it
		// and the lookup is repeated, so the caller sees no error and the handler gets none.
		connection.close();
		Log.setLogger(new PrintStream(log, true));
		try {
			assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
		} finally {
			Log.setLogger(null);
		}
		assertEquals(list("lost started activated"), events);
		assertEquals(Arrays.asList(new Object[] { connection }), broken);
		Connection now = module.getConnectionContext().getConnection();
		assertFalse(now.isClosed());
		assertTrue(errors.isEmpty());
		String text = log.toString();
		// The log must show the attempt, then the reconnection, then the repeated SELECT after it.
		int reconnected = text.indexOf("[CONNECTION TO DATABASE REESTABLISHED]");
		assertTrue(text.indexOf("[TRYING TO REESTABLISH CONNECTION TO DATABASE]") < reconnected);
		assertTrue(text.indexOf("[EXECUTING SQL] SELECT", reconnected) > reconnected);
	}

	@Test
	public void failedTooEarlyAndSeparateThreadReconnectsAndOtherErrorsReachTheExceptionHandler() throws Exception {
		List broken = new ArrayList();
		module.setConnectionRegenerator(regenerator(broken, false));
		connection.close();
		// A regenerator that returns null gives "lost started failed"; the error reaches the
		// handler and is also thrown.
		assertSame(failure(key(10)), errors.get(0));
		assertEquals(list("lost started failed"), events);

		events.clear();
		// Right after a failure, even a working regenerator is not tried: only "lost" is recorded
		// and broken still holds one connection. With the frequency set to 0 and a separate
		// thread, the call still fails, but a reconnect follows in the background; the loop waits
		// up to 5 s for it.
		module.setConnectionRegenerator(regenerator(broken, true));
		assertSame(failure(key(10)), errors.get(1));
		assertEquals(list("lost"), events);
		assertEquals(1, broken.size());

		events.clear();
		module.setRegenerateConnectionFrequency(0);
		module.setReconnectUsingSeparateThread(true);
		assertSame(failure(key(10)), errors.get(2));
		for(int i = 0; i < 500 && !events.contains("activated"); i++) Thread.sleep(10);
		assertEquals(list("lost started activated"), events);
		assertEquals("Ann", emps.getByKey(key(10)).getField("name"));

		events.clear();
		// An error that does not come from losing the connection, here missing tables, raises no
		// connection events and goes only to the handler.
		connection = module.getConnectionContext().getConnection();
		sql("DROP TABLE emp_project; DROP TABLE emp");
		assertSame(failure(key(11)), errors.get(3));
		assertTrue(events.isEmpty());
		assertEquals(4, errors.size());
	}

	@Test
	public void abortRefusesStatementsForTheAbortTimeoutAndBatchUpdatesWaitForTheCommit() throws Exception {
		ConnectionContext context = module.getConnectionContext();
		// For 200 ms after abortProcessing, statements are refused with
		// SQLProcessingAbortedException. allowProcessing ends the refusal early. Only the refused
		// lookup reached the handler.
		module.setAbortTimeout(200);
		context.abortProcessing();
		assertTrue(failure(key(10)) instanceof SQLProcessingAbortedException);
		Thread.sleep(300);
		assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
		context.abortProcessing();
		context.allowProcessing();
		assertEquals("Bob", emps.getByKey(key(11)).getField("name"));
		assertEquals(1, errors.size());

		// With batch updates, executeUpdate only queues the statement: the row is unchanged and no
		// check runs until commit. At the commit, the checks get the counts 1 and 0 in the order
		// the statements were queued.
		module.setUseBatchUpdate(true);
		final List counts = new ArrayList();
		ConnectionContext.UpdateCheck check = new ConnectionContext.UpdateCheck() {
			public void checkUpdate(int n) { counts.add(Integer.valueOf(n)); }
		};
		context.executeUpdate("UPDATE emp SET salary = 101 WHERE id = 10", check);
		context.executeUpdate("UPDATE emp SET salary = 1 WHERE id = 99", check);
		assertEquals(100, ((Number) value("SELECT salary FROM emp WHERE id = 10")).intValue());
		assertTrue(counts.isEmpty());
		context.commit();
		assertEquals(101, ((Number) value("SELECT salary FROM emp WHERE id = 10")).intValue());
		assertEquals(Arrays.asList(new Integer[] { key(1), key(0) }), counts);
	}

	@Test
	public void databaseTimeIsReadFromDualThroughTheGlobalModuleAndApproximated() throws Exception {
		// Without a global module, the database time cannot be read; the RuntimeException message
		// names the global module.
		DatabaseModule.setGlobalInstance(null);
		try {
			DatabaseTime.getDatabaseTime();
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage().indexOf("Global DatabaseModule") >= 0);
		}
		DatabaseModule.setGlobalInstance(module);
		Log.setLogger(new PrintStream(log, true));
		try {
			assertEquals(System.currentTimeMillis(), DatabaseTime.getDatabaseTime().getTime(), 2000);
			// With the period set to -1, the approximate time is queried again. With a 60 s
			// period, the next call reuses it. The split into 3 parts therefore means exactly 2
			// SYSDATE queries.
			DatabaseTime.setApproxTimeInvalidatePeriod(-1);
			DatabaseTime.getApproxDatabaseTimeMillis();
			DatabaseTime.setApproxTimeInvalidatePeriod(60000);
			Timestamp approx = DatabaseTime.getApproxDatabaseTime();
			assertEquals(3, log.toString().split("SELECT SYSDATE FROM DUAL", -1).length);
			assertEquals(System.currentTimeMillis(), approx.getTime(), 2000);
		} finally {
			Log.setLogger(null);
			// Restores the period of 10 × 60 × 1000 ms, ten minutes, together with the logger and
			// the global module.
			DatabaseTime.setApproxTimeInvalidatePeriod(10 * 60 * 1000);
			DatabaseModule.setGlobalInstance(null);
		}
	}

	@Test
	public void aQueryResultOutlivesTheNextStatementAndLongQueriesTimeOut() throws Exception {
		module.execute(new DatabaseOperation() {
			public Object run(ConnectionContext ctx) throws SQLException {
				// Rows are read in id order, so the second row is Bob. The result set must stay
				// readable after an update has run on the same context.
				ResultSet names = ctx.executeQuery("SELECT name FROM emp ORDER BY id");
				assertTrue(names.next());
				ctx.executeUpdate("UPDATE emp SET salary = 1 WHERE id = 13");
				assertTrue(names.next());
				assertEquals("Bob", names.getString(1));
				names.close();
				return null;
			}
		});
		// A query timeout of 1 s against a cross join of 3000 × 10000 rows. The timeout error
		// reaches the handler and is also thrown as the nested cause.
		module.setQueryTimeout(1);
		try {
			module.execute(new DatabaseOperation() {
				public Object run(ConnectionContext ctx) throws SQLException {
					ResultSet rs = ctx.openQuery("SELECT MAX(a.x + b.x) FROM SYSTEM_RANGE(1, 3000) a, SYSTEM_RANGE(1, 10000) b");
					ctx.closeQuery(rs);
					return null;
				}
			});
			fail("ran past the query timeout");
		} catch(DBException e) {
			assertSame(e.getNestedException(), errors.get(0));
		}
	}
}
