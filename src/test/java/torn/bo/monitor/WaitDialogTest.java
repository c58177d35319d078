/*
 * Drives DialogPopupQueryMonitor far enough that its wait dialog appears. A polling Watcher thread
 * looks for any showing Dialog among the application's windows, records when it appeared and its
 * title, and optionally clicks a named button in it. The tests check four things. The dialog waits
 * at least the popup delay. Its Cancel aborts the running SQL with SQLProcessingAbortedException,
 * which also reaches the module's exception handler. Each monitor's Cancel reaches its own
 * statement. A nested execute made while the dialog shows is rejected without harming the outer
 * call.
 */
package torn.bo.monitor;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseOperation;
import torn.bo.DbFixture;
import torn.bo.ExceptionHandler;
import torn.bo.SQLProcessingAbortedException;

/**
 * DialogPopupQueryMonitor's wait dialog. Needs a display: .ci/run runs the tests under
 * xvfb-run. Each monitor shows a dialog of its own.
 */
public class WaitDialogTest extends DbFixture {

	/**
	 * Popup delay in milliseconds; the slow operations sleep three times this, 900 ms, so the
	 * dialog is certain to appear while they run.
	 */
	static final int POPUP = 300;

	/** Waits for the showing dialog, notes when and clicks its button, if it is given one. */
	static class Watcher extends Thread {
		final String button;
		volatile long shownAt;
		volatile String title;

		/**
		 * Starts itself, so it is already polling while the test thread blocks inside execute.
		 */
		Watcher(String button) { this.button = button; start(); }

		public void run() {
			try {
				// At most 2000 passes with a 5 ms sleep each, stopping after the first pass that
				// sees a dialog. If none ever shows, shownAt stays 0 and the timing assertions
				// fail.
				for(int i = 0; i < 2000 && shownAt == 0; i++) {
					Window[] windows = Window.getWindows();
					for(int w = 0; w < windows.length; w++) {
						if( windows[w] instanceof Dialog && windows[w].isShowing() ) {
							shownAt = System.nanoTime();
							title = ((Dialog) windows[w]).getTitle();
							if( button != null ) {
								final JButton b = find(windows[w], button);
								// The click runs on the event dispatch thread, as Swing requires,
								// and the watcher waits until it has been handled.
								SwingUtilities.invokeAndWait(new Runnable() { public void run() { b.doClick(); } });
							}
						}
					}
					Thread.sleep(5);
				}
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Depth-first search for a button whose text equals the given text exactly, descending
		 * into every nested container; returns null when there is none.
		 */
		static JButton find(Container c, String text) {
			Component[] children = c.getComponents();
			for(int i = 0; i < children.length; i++) {
				if( children[i] instanceof JButton && text.equals(((JButton) children[i]).getText()) )
					return (JButton) children[i];
				JButton b = children[i] instanceof Container ? find((Container) children[i], text) : null;
				if( b != null )
					return b;
			}
			return null;
		}
	}

	@Test(timeout = 60000)
	public void waitDialogAppearsAfterThePopupDelayAndItsCancelAbortsTheRunningStatement() throws Exception {
		DialogPopupQueryMonitor monitor = new DialogPopupQueryMonitor();
		monitor.setTimeToPopupDialog(POPUP);
		MonitorTest.Recorder recorder = new MonitorTest.Recorder();
		monitor.setQueryMonitorListener(recorder);
		module.setMonitor(monitor);
		final List errors = new ArrayList();
		// Collects every SQLException the module reports, so the test can check the abort is
		// reported exactly once.
		module.setExceptionHandler(new ExceptionHandler() {
			public void handleError(SQLException e) { errors.add(e); }
		});
		try {
			Watcher watcher = new Watcher(null);
			long start = System.nanoTime();
			// The operation swallows any interrupt and returns normally, so its result still comes
			// back after the dialog has shown.
			assertEquals("slow", module.execute(new DatabaseOperation() {
				public Object run(ConnectionContext context) throws SQLException {
					try { Thread.sleep(3 * POPUP); } catch(InterruptedException e) {}
					return "slow";
				}
			}));
			watcher.join();
			// Both times come from nanoTime, so the 300 ms delay is converted to 300,000,000 ns.
			assertTrue(watcher.shownAt - start >= POPUP * 1000000L);
			assertEquals("Please wait", watcher.title);

			recorder.calls.clear();
			watcher = new Watcher("Cancel");
			start = System.nanoTime();
			try {
				// Counting over a range of ten billion rows keeps the statement running far longer
				// than the popup delay, so Cancel arrives while it executes.
				module.execute(recorder.query("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 10000000000) WHERE MOD(X, 7) = 3"));
				fail();
			} catch(DBException e) {
				assertTrue(e.getNestedException() instanceof SQLProcessingAbortedException);
				// The handler received exactly the nested exception object, once.
				assertEquals(Arrays.asList(new Object[] { e.getNestedException() }), errors);
			}
			watcher.join();
			assertTrue(watcher.shownAt - start >= POPUP * 1000000L);
			// Waits up to about five seconds for all five listener calls, since the last ones can
			// arrive after execute has already thrown.
			for(int i = 0; i < 500 && recorder.calls.size() < 5; i++) Thread.sleep(10);
			assertEquals(Arrays.asList(new String[] { "queryExecutionStarted", "operation", "monitorActivityStarted" }),
				recorder.calls.subList(0, 3));
			// The stop and done calls both come last but in no fixed order relative to each other,
			// so only their presence is checked.
			assertTrue(recorder.calls.subList(3, 5).containsAll(Arrays.asList(new String[] { "monitorActivityStopped", "queryExecutionDone" })));
		} finally {
			monitor.stop();
		}
	}

	@Test(timeout = 30000)
	public void eachMonitorsCancelAbortsItsOwnStatement() throws Exception {
		DialogPopupQueryMonitor first = new DialogPopupQueryMonitor(), second = new DialogPopupQueryMonitor();
		first.setTimeToPopupDialog(POPUP);
		second.setTimeToPopupDialog(POPUP);
		try {
			// The first monitor is called directly rather than as the module's monitor, and shows
			// its dialog during this slow run. The Cancel below must then reach only the second
			// monitor's statement.
			assertEquals("slow", first.execute(module.getConnectionContext(), new DatabaseOperation() {
				public Object run(ConnectionContext context) throws SQLException {
					try { Thread.sleep(3 * POPUP); } catch(InterruptedException e) {}
					return "slow";
				}
			}));
			module.setMonitor(second);
			new Watcher("Cancel");
			try {
				module.execute(new MonitorTest.Recorder().query("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 10000000000) WHERE MOD(X, 7) = 3"));
				fail();
			} catch(DBException e) {
				assertTrue(e.getNestedException() instanceof SQLProcessingAbortedException);
			}
		} finally {
			first.stop();
			second.stop();
		}
	}

	@Test(timeout = 30000)
	public void aCallRejectedWhileTheDialogShowsLeavesTheRunningCallItsResult() throws Exception {
		final DialogPopupQueryMonitor monitor = new DialogPopupQueryMonitor();
		monitor.setTimeToPopupDialog(POPUP);
		final ConnectionContext context = module.getConnectionContext();
		final List rejected = new ArrayList();
		try {
			assertEquals("outer", monitor.execute(context, new DatabaseOperation() {
				public Object run(ConnectionContext c) throws SQLException {
					try {
						// Inside the outer operation on the worker thread: wait until the dialog
						// shows, then, on the event dispatch thread, call execute again on the
						// same monitor while the outer call is still running.
						new Watcher(null).join();
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								try {
									monitor.execute(context, new MonitorTest.Recorder().query("SELECT 1 FROM DUAL"));
								} catch(Exception e) {
									rejected.add(e.getMessage());
								}
							}
						});
					} catch(Exception e) {
						throw new RuntimeException(e);
					}
					return "outer";
				}
			}));
			// The nested call was refused with exactly this message, and the outer call still
			// returned its own result.
			assertEquals(Arrays.asList(new String[] { "Method execute invoked more than once" }), rejected);
		} finally {
			monitor.stop();
		}
	}
}
