/*
 * Runs database operations through the module with each of two query monitors installed, and
 * checks the order of listener callbacks, which thread ran the operation and how failures come
 * back to the caller. The Recorder is both the listener and the source of one-row query
 * operations. Listener calls and the operation's own "operation" entry therefore land in one list,
 * so their interleaving can be compared directly. The wait-cursor monitor is checked on the
 * calling thread. The dialog monitor is checked on its own worker thread, which lives until stop()
 * is called.
 */
package torn.bo.monitor;

import static org.junit.Assert.*;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseOperation;
import torn.bo.DbFixture;

/** The query monitors set as the module's monitor, headless (the wait dialog: WaitDialogTest). */
public class MonitorTest extends DbFixture {

	/** Records the listener calls and the operations run, with the thread of the last one. */
	static class Recorder implements QueryMonitorListener {
		/**
		 * Synchronized, with a volatile thread field, because entries are added from threads other
		 * than the test's, such as the dialog monitor's worker, while the test thread reads and
		 * clears the list.
		 */
		final List calls = Collections.synchronizedList(new ArrayList());
		volatile Thread operationThread;

		public void queryExecutionStarted() { calls.add("queryExecutionStarted"); }
		public void queryExecutionDone() { calls.add("queryExecutionDone"); }
		public void monitorActivityStarted() { calls.add("monitorActivityStarted"); }
		public void monitorActivityStopped() { calls.add("monitorActivityStopped"); }

		/**
		 * The operation logs itself, remembers the thread it ran on, and returns the first column
		 * of the first row, or null when the query yields no row. The result set is closed through
		 * the context even if reading it throws.
		 */
		DatabaseOperation query(final String sql) {
			return new DatabaseOperation() {
				public Object run(ConnectionContext context) throws SQLException {
					calls.add("operation");
					operationThread = Thread.currentThread();
					ResultSet rs = context.openQuery(sql);
					try {
						return rs.next() ? rs.getObject(1) : null;
					} finally {
						context.closeQuery(rs);
					}
				}
			};
		}
	}

	/**
	 * Passed to invokeAndWait to drain the event queue, so anything queued on the event dispatch
	 * thread earlier, such as listener calls, has run before the list is read or cleared.
	 */
	static final Runnable NOTHING = new Runnable() { public void run() {} };

	@Test
	public void waitCursorMonitorRunsOperationsBetweenItsListenerCalls() throws Exception {
		WaitCursorQueryMonitor monitor = new WaitCursorQueryMonitor();
		Recorder recorder = new Recorder();
		monitor.setQueryMonitorListener(recorder);
		module.setMonitor(monitor);
		// A first lookup whose listener calls are drained and then discarded, so the sequence
		// asserted below covers only the single execute that follows.
		assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
		SwingUtilities.invokeAndWait(NOTHING);
		recorder.calls.clear();

		assertEquals("Bob", module.execute(recorder.query("SELECT name FROM emp WHERE id = 11")));
		// The wait-cursor monitor runs the operation on the caller's own thread.
		assertSame(Thread.currentThread(), recorder.operationThread);
		SwingUtilities.invokeAndWait(NOTHING);
		List expected = Arrays.asList(new String[] { "monitorActivityStarted", "queryExecutionStarted",
			"operation", "queryExecutionDone", "monitorActivityStopped" });
		assertEquals(expected, recorder.calls);

		recorder.calls.clear();
		try {
			// A bad statement surfaces as a DBException wrapping the SQLException, and the
			// listener still receives the same five calls as on success, including the done and
			// stopped ones.
			module.execute(recorder.query("SELECT nothing FROM nowhere"));
			fail();
		} catch(DBException e) {
			assertTrue(e.getNestedException() instanceof SQLException);
		}
		SwingUtilities.invokeAndWait(NOTHING);
		assertEquals(expected, recorder.calls);
	}

	@Test
	public void dialogMonitorReturnsQuickResultsAndErrorsFromItsThreadWithoutADialogUntilStopped() throws Exception {
		DialogPopupQueryMonitor monitor = new DialogPopupQueryMonitor();
		// A one-minute delay, far longer than any operation here, so the dialog never pops up; the
		// elapsed-time check below keeps the whole run under 30 seconds.
		monitor.setTimeToPopupDialog(60000);
		Recorder recorder = new Recorder();
		monitor.setQueryMonitorListener(recorder);
		module.setMonitor(monitor);
		try {
			long start = System.currentTimeMillis();
			assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
			recorder.calls.clear();
			assertEquals("Bob", module.execute(recorder.query("SELECT name FROM emp WHERE id = 11")));
			// Without a dialog there are no monitorActivity calls, only the two execution calls
			// around the operation.
			assertEquals(Arrays.asList(new String[] { "queryExecutionStarted", "operation", "queryExecutionDone" }), recorder.calls);
			Thread slave = recorder.operationThread;
			assertNotSame(Thread.currentThread(), slave);

			try {
				module.execute(recorder.query("SELECT nothing FROM nowhere"));
				fail();
			} catch(DBException e) {
				assertTrue(e.getNestedException() instanceof SQLException);
			}
			try {
				// An unchecked exception from the operation reaches the caller as itself, not
				// wrapped in a DBException as SQL errors are.
				module.execute(new DatabaseOperation() {
					public Object run(ConnectionContext context) {
						throw new IllegalStateException("from the operation");
					}
				});
				fail();
			} catch(IllegalStateException e) {
				assertEquals("from the operation", e.getMessage());
			}
			assertTrue(System.currentTimeMillis() - start < 30000);
			assertFalse(recorder.calls.contains("monitorActivityStarted"));
			// All three operations ran on the same worker thread, which stays alive between calls
			// until the monitor is stopped.
			assertSame(slave, recorder.operationThread);
			assertTrue(slave.isAlive());
			monitor.stop();
			slave.join(5000);
			assertFalse(slave.isAlive());
		} finally {
			// Runs even if an assertion fails, so the worker thread never outlives the test; on
			// the success path this is a second stop call.
			monitor.stop();
		}
	}
}
