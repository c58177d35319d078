package torn.bo.monitor;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseListener;
import java.sql.SQLException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import torn.bo.ConnectionContext;
import torn.bo.DatabaseOperation;

/**
 * A concrete implementation of QueryMonitor interface.
 * The wait-cursor query monitor setups wait cursor each time execute method is invoked.
 * The wait cursor is set on all frame windows of the application and is removed
 * asynchronously on the event dispatch thread after the operation completes.
 * It makes synchronous use of monitor execute method to keep the processing model untouched.
 *
 */
public class WaitCursorQueryMonitor implements QueryMonitor {

  private static final boolean cursorBugWorkaroud;
  static {
    // On Java 1.3 and 1.4 the wait cursor is set repeatedly by a helper thread
    // so that it stays visible while an operation is running.
    String property = System.getProperty("java.specification.version");
    cursorBugWorkaroud = property.startsWith("1.3") || property.startsWith("1.4");
  }

  private final Object cursorLock = new Object();
  private boolean waitCursorActive = false;
  private boolean invokeHideCursorRequested = false;

  private Runnable doHideWaitCursor = new Runnable() {
    public void run() {
      if (waitCursorActive) {
        synchronized (cursorLock) {
          if (waitCursorActive) {
            hideWaitCursor();
            waitCursorActive = false;
            invokeHideCursorRequested = false;
            if (listener != null) {
              listener.monitorActivityStopped();
            }
          }
        }
      }
    }
  };

  private static final Cursor waitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

  private static final MouseListener aMouseListener = new MouseAdapter() {
  };

  protected QueryMonitorListener listener;

  private WaitCursorThread waitCursorThread = null;

  //-------------------------------------------------------------------

  /**
   * Wrapper for actual execution code.
   * The method setups wait cursor for the existing application frames.
   * The frames belong to the running instance of JFC framework and this
   * is why java.awt.Frame#getFrames method is invoked. Of course, in the
   * typical (mono frame) configuration the method returns only one element.

   * @param context context for the operation
   * @param operation database operation object to be executed
   *
   * @return whatever the database operation result is
   *
   * @throws SQLException if SQL execution fails
   */
  public Object execute(ConnectionContext context, DatabaseOperation operation) throws SQLException {
    show();
    if (cursorBugWorkaroud) {
      if (waitCursorThread == null) {
        waitCursorThread = new WaitCursorThread(this);
        waitCursorThread.start();
      }
      waitCursorThread.wake();
    }

    try {
      if (listener != null) {
        listener.queryExecutionStarted();
      }
      // Delegate DB operation execution to operation object.
      return operation.run(context);
    } finally {
      if (listener != null) {
        listener.queryExecutionDone();
      }
      hide();
    }
  }

  private void show() {
    synchronized (cursorLock) {
      if (!waitCursorActive) {
        if (listener != null) {
          // Warning : as for now we don't handle correctly multiple execution
          //           in a row, the application `sees' only pairs of monitor
          //           activity start-and-stop.
          listener.monitorActivityStarted();
        }
        showWaitCursor();
        waitCursorActive = true;
      }
    }
  }

  private void hide() {
    if (waitCursorActive && ! invokeHideCursorRequested) {
      invokeHideCursorRequested = true;
      SwingUtilities.invokeLater(doHideWaitCursor);
    }
  }

  protected void showWaitCursor() {
    Frame[] frames = Frame.getFrames();
    for (Frame frame : frames) {
      showWaitCursor(frame);
    }
  }

  protected void hideWaitCursor() {
    Frame[] frames = Frame.getFrames();
    for (Frame frame : frames) {
      hideWaitCursor(frame);
    }
  }

  private static void showWaitCursor(Frame frame) {
    if (frame instanceof JFrame) {
      Component glassPane = ((JFrame) frame).getGlassPane();
      glassPane.addMouseListener(aMouseListener);
      glassPane.setCursor(waitCursor);
      glassPane.setVisible(true);
    } else {
      frame.setCursor(waitCursor);
    }
  }

  private static void hideWaitCursor(Frame frame) {
    if (frame instanceof JFrame) {
      Component glassPane = ((JFrame) frame).getGlassPane();
      glassPane.removeMouseListener(aMouseListener);
      glassPane.setCursor(null);
      glassPane.setVisible(false);
    } else {
      frame.setCursor(null);
    }
  }

  public void setQueryMonitorListener(QueryMonitorListener listener) {
    this.listener = listener;
  }

  public void removeQueryMonitorListener() {
    listener = null;
  }

  public void finalize() {
    if (waitCursorThread != null) {
      waitCursorThread.destroy();
    }
  }


  //-------------------------------------------------------------------

  private static final class WaitCursorThread extends Thread {
    private final WaitCursorQueryMonitor monitor;

    private WaitCursorThread(WaitCursorQueryMonitor monitor) {
      this.monitor = monitor;
    }

    public synchronized void wake() {
      synchronized (monitor.cursorLock) {
        monitor.cursorLock.notify();
      }
    }

    public void run() {
      synchronized (monitor.cursorLock) {
        while (true) {
          try {
            monitor.cursorLock.wait(100);
            if (monitor.waitCursorActive) {
              monitor.showWaitCursor();
            } else {
              monitor.cursorLock.wait();
            }
          } catch (InterruptedException exc) {
            // ignore
          }
        }
      }
    }
  }

}
