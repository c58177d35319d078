package torn.bo.monitor;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import torn.bo.ConnectionContext;
import torn.bo.DatabaseOperation;
import torn.bo.SQLProcessingAbortedException;
import torn.gui.ExtendedAction;
import torn.gui.GUIUtils;
import torn.gui.event.EventHook;
import torn.gui.event.HookedEventManager;
import torn.util.ResourceManager;
import torn.util.TextUtils;

/**
 * A concrete implementation of QueryMonitor interface.
 * This implementation starts a new thread for the execution of a database operation.
 * If the operation takes too long time to complete then the current thread pops up
 * the "please wait" dialog. Optionally the dialog may allow to abort the execution
 * of the operation.
 * <p>
 * From accessor's point of view it's operation is as transparent as possible.
 * The actual operation starts in another thread so it's possible to abort it's
 * execution. Note: be sure that the operation doesn't rely on ThreadLocal storage.
 * <p/>
 * This monitor installs event hook in HookedEventManager to reject keyboard events
 * as long as the monitor remains in 'sleeping' state (time before pop-up dialog
 * is shown).
 * <p>
 * Objects of this class pass all query execution requests to a slave thread.
 * Each monitor owns it's own slave thread.
 * The slave thread is started lazily on the first call to <code>execute</code> -- it has to
 * be explicitely stopped by calling <code>stop()</code>method.
 * <p>
 * The class implementation is not synchronized except the slave thread. So it may be necessary
 * to synchronize access to the monitor object externally.
 *
 * @see torn.gui.event.HookedEventManager
 *
 */
public class DialogPopupQueryMonitor implements QueryMonitor {

  /**
   * The time in milliseconds we wait before the "wait" dialog is shown.
   * Default value is 1 second. The value may be changed by setTimeToPopupDialog method.
   * @see #setTimeToPopupDialog(int)
   */
  private int timeToPopup = 1000;

  private int popupHideDelay = 100;

  /**
   * Guards against reentrant execution: a second concurrent call to <code>execute</code>
   * fails with a RuntimeException.
   */
  private int entryCounter = 0;

  /**
   * Event hook is supposed to eat user initiated keyboard events.
   * All other events are passed. The hook is registered with HookedEventManager
   * (if installed) as long as the caller is sleeping waiting for expiration of
   * <code>timeToPopup</code> time.
   */
  private final EventHook eventHook = new EventHook() {

    // Nothing is rejected at posting time. Key events are filtered only at dispatch.
    public boolean eventPosted(AWTEvent e) {
      return true;
    }

    public boolean eventDispatched(AWTEvent e) {
      int id = e.getID();
      // Key events (KEY_FIRST to KEY_LAST) return false and every other event returns true.
      return ! (id >= KeyEvent.KEY_FIRST && id <= KeyEvent.KEY_LAST);
    }
  };

  private volatile long requestStartTimestamp = 0;

  private volatile long requestEndTimestamp = 0;

  private volatile boolean requestActive = false;

  private boolean slaveThreedRunning = false;

  /**
   * Checked by the slave thread between operations; set to true to make it terminate.
   */
  private volatile boolean slaveThreedAborted = false;

  /**
   * The flag indicates that the operation in progress was aborted by the user asynchronously.
   * The execution method [always] notices the fact regardless of possible implementation specific
   * reactions for SQLException.
   */
  volatile boolean processingAborted = false;

  private JButton cancelButton;

  private Component waitDialogPane = null;

  private Dialog waitDialog = null;

  private static final ResourceBundle bundle = ResourceBundle.getBundle("torn/bo/dialogs");

  /**
   * Dialog title.
   */
  private String waitDialogTitle = bundle.getString("waitDialog.title");

  /**
   * Explanatory text displayed in the dialog.
   */
  private String waitDialogText = bundle.getString("waitDialog.text");

  /**
   * Cancel button text.
   */
  private String cancelButtonText = bundle.getString("waitDialog.cancel");

  /**
   * Cancel button is active by default. The monitor doesn't take a cancel button
   * enabled state into account when asks ConnectionContext to abort 'running'
   * database operation. It may be, however, implicitely disabled by setting
   * <code>waitDialogText</code> property to null.
   */
  private boolean cancelButtonEnabled = true;

  // ### Communication with the slave thread ###

  /**
   * When set, the slave thread stops waiting for work and terminates.
   */
  private volatile boolean abort = false;

  /**
   * Pending data operation.
   */
  private volatile DatabaseOperation pendingOperation = null;

  /**
   * Error found when processing the operation.
   */
  private volatile Exception operationError = null;

  /**
   * Result of executed database operation.
   */
  private volatile Object operationResult = null;

  /**
   * Context used to executed the operation. Note this field is used two ways:
   * - It's passed to slave thread to run the operation against
   * - ConnectionContext object associated with the current operation may be used to abort
   * operation processing -- see the 'cancel' button action created in
   * <code>createWaitDialogContentPane</code>.
   */
  volatile ConnectionContext currentContext = null;

  /**
   * Set to true if the waiting-for-the-pending-operation-dialog may be shown.
   * It's set to true when <code>execute</code> method is called and time of
   * waiting for operation finish is exceeded.
   * The time of inactivity which is to be passed to allow the dialog be shown is
   * user definable through <code>timeToPopup</code> attribute.
   */
  private volatile boolean operationMonitored = false;

  /**
   * This lock guards the hand-off of pendingOperation and operationMonitored. The synchronized
   * start and stop use the monitor object itself.
   */
  private final Object lock = new Object();

  // ### end  .. the slave thread communication objects ###

  private SlaveThread slaveThread;

  /**
   * The listener is called from the caller's thread and, for monitorActivityStopped, from the
   * slave thread.
   */
  protected QueryMonitorListener listener;

  //-------------------------------------------------------------------

  /**
   * Wrapper for actual execution code.
   * The method passes a database operation to <code>slaveThread</code> and
   * waits until the operation execution completes. If the operation doesn't complete
   * in grace period ('sleeping period') started by the method the method showWaitDialog
   * is invoked.
   *
   * @param context context for the operation
   * @param operation database operation object to be executed
   *
   * @return whatever the database operation object execution returned
   *
   * @throws SQLException if database operation execution threw SQLException
   * @throws RuntimeException as the underlying implementation can
   */
  public Object execute(ConnectionContext context, DatabaseOperation operation) throws SQLException {

    // Lazy start. Do not start another thread if there is a thread already
    // servicing a previous request.
    if (!slaveThreedRunning) {
      start();
    }

    try {
      if (HookedEventManager.isInstalled()) {
        HookedEventManager.registerEventHook(eventHook);
      }

      if (listener != null) {
        listener.queryExecutionStarted();
      }

      // Get semaphore
      entryCounter++;
      // A second caller still decrements the counter in finally, bringing it back to 1, so the
      // active call's fields are not cleared.
      if (entryCounter > 1) {
        throw new RuntimeException("Method execute invoked more than once");
      }

      synchronized (lock) {
        // Toggle internal state flag indicating user abort requests.
        processingAborted = false;

        // Pass the data needed to execute the operation in another thread.
        this.currentContext = context;
        this.pendingOperation = operation;
        // Notify pending operation.
        lock.notify();

        // Wait until the operation goes done or the time alloted to execute the operation
        // has expired.
        try {
          // The wait ends on notify, timeout, interrupt or spurious wake-up. If pendingOperation
          // is still set afterwards, the dialog path is taken. With timeToPopup 0 the wait has no
          // timeout, and a negative value makes wait() throw IllegalArgumentException.
          lock.wait(timeToPopup);
        } catch (InterruptedException exc) {
          // do nothing
        }

        // Lock released. pendingOperation signals if the operation finished.
        if (pendingOperation != null) {
          operationMonitored = true;
        }
      }

      if (operationMonitored && !isPopupActive()) {
        // operation taking too long time, show "please wait" dialog.
        if (listener != null) {
          listener.monitorActivityStarted();
        }
        showWaitDialog();
        // popup dialog closed, the operation result may be returned.
      }

      // Rethrow exception if thrown by asynchronously executed database operation.
      if (operationError != null) {
        // execute declares only SQLException, so any other checked exception from the operation
        // becomes an InternalError.
        if (operationError instanceof SQLException) {
          throw (SQLException) operationError;
        }
        else if (operationError instanceof RuntimeException) {
          throw (RuntimeException) operationError;
        } else {
          // Ha? Undeclared Throwable?
          throw new InternalError();
        }
      }

      return operationResult;
    } catch (SQLException exc) {
      // Only a SQLException is replaced after a cancel. A RuntimeException from the operation
      // propagates unchanged.
      if (processingAborted) {
        // SQLProcessingAbortedException is thrown if the operation processing was aborted
        // by a user request.
        throw new SQLProcessingAbortedException();
      } else {
        // re-throw caught SQLException
        throw exc;
      }
    }
    finally {
      if (HookedEventManager.isInstalled()) {
        HookedEventManager.removeEventHook(eventHook);
      }
      entryCounter--;
      // Clear refs to allow garbage collection
      if (entryCounter == 0) {
        // Fields are cleared only when the counter returns to zero, so a rejected second call
        // leaves the running call's data alone.
        clearSlaveThreadData();
      }
      if (listener != null) {
        listener.queryExecutionDone();
      }
    }
  }

  /**
   * Start slave thread.
   * Empty method if the thread is running already.
   * The execute method calls this method.
   * @see #stop()
   */
  public synchronized void start() {
    if (!slaveThreedRunning) {
      // The flags are reset because a previous stop() left them true, which would make the new
      // thread exit at once.
      slaveThreedAborted = false;
      abort = false;
      slaveThread = new SlaveThread(this);
      slaveThread.start();
      slaveThreedRunning = true;
    }
  }

  /**
   * Stop slave thread.
   * Empty method if the thread is not running.
   * @see #start()
   */
  public synchronized void stop() {
    if (slaveThreedRunning) {
      // notifyAll wakes a thread idle in waitForGreenLight so it exits. A thread busy with an
      // operation finishes it and then sees slaveThreedAborted at the top of the loop.
      slaveThreedAborted = true;
      abort = true;
      synchronized (lock) {
        lock.notifyAll();
      }
      slaveThreedRunning = false;
      slaveThread = null;
    }
  }

  /**
   * The slave thread polls this while it waits for the dialog to appear.
   */
  private boolean isPopupActive() {
    return (waitDialog != null && waitDialog.isShowing());
  }

  /**
   * Shows the modal wait-dialog. The call blocks until the slave thread
   * disposes the dialog; afterwards the event hook is removed.
   */
  protected void showWaitDialog() {
    // Show dialog
    getWaitDialog().show();
    if (HookedEventManager.isInstalled()) {
      HookedEventManager.removeEventHook(eventHook);
    }
  }

  /**
   * Hide wait dialog. Do not set it's visible state directly.
   */
  protected void hideWaitDialog() {
    if (waitDialog != null) {
      // This is called from the slave thread, and disposing the dialog returns the caller from its
      // modal show().
      waitDialog.dispose();
    }
  }

  /**
   * Returns the 'please wait' dialog, creating it if there is none yet
   * or if its parent window has changed.
   * @return a valid dialog reference
   */
  protected Dialog getWaitDialog() {
    // create wait dialog content pane if necessary
    if (waitDialogPane == null) {
      waitDialogPane = createWaitDialogContentPane();
    }

    // find a valid parent frame for the dialog if necessary
    Window frame = getWaitDialogParentWindow();
    // A new dialog is built whenever the parent window changes. The same content pane is reused,
    // and add() takes it out of the previous dialog.
    if (waitDialog == null || waitDialog.getParent() != frame) {
      // spawn new waitDialog
      if (frame instanceof Frame) {
        waitDialog = new Dialog((Frame) frame, waitDialogTitle, true);
      } else if (frame instanceof Dialog) {
        waitDialog = new Dialog((Dialog) frame, waitDialogTitle, true);
      } else {
        waitDialog = new Dialog((Frame) null, waitDialogTitle, true);
      }
      waitDialog.add(waitDialogPane);
      waitDialog.pack();
      GUIUtils.centerOnScreen(waitDialog);
    }

    return waitDialog;
  }

  protected Component createWaitDialogContentPane() {
    // wait cursor icon
    JLabel iconLabel = new JLabel(ResourceManager.getIcon("wait-dialog/wait.gif"));

    JPanel buttonPanel = null;
    // create 'Cancel' button
    if (waitDialogText != null) {
      cancelButton = GUIUtils.createButton(new ExtendedAction(cancelButtonText) {
        public void actionPerformed(ActionEvent e) {
          // The flag is set before abortProcessing so that the SQLException raised by the aborted
          // operation is recognized in execute as a user abort.
          if (currentContext != null) {
            processingAborted = true;
            currentContext.abortProcessing();
          }
        }
      });

      // The current setting is applied here, and setCancelButtonEnabled updates the button later.
      cancelButton.setEnabled(cancelButtonEnabled);
      buttonPanel = GUIUtils.createButtonPanel(0, 0, 2);
      buttonPanel.add(cancelButton);
    }

    JPanel textPanel = new JPanel(new GridLayout(0, 1));
    // each line in waitDialogText is shown as a separate label
    String[] textLines = TextUtils.split(waitDialogText, '\n');
    for (int i = 0; i < textLines.length; i++) {
      JLabel textLabel = new JLabel(textLines[i]);
      // should we get the text color from some resource file?
      textLabel.setForeground(Color.black);
      textPanel.add(textLabel);
    }
    textPanel.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(textPanel, BorderLayout.CENTER);
    contentPanel.add(iconLabel, BorderLayout.WEST);
    if (buttonPanel != null) {
      contentPanel.add(buttonPanel, BorderLayout.SOUTH);
    }
    contentPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
    return contentPanel;
  }

  protected Window getWaitDialogParentWindow() {
    // Override this to give the dialog another parent. A different result makes getWaitDialog
    // build a new dialog.
    return JOptionPane.getRootFrame();
  }

  public void setWaitDialogTitle(String waitDialogTitle) {
    this.waitDialogTitle = waitDialogTitle;
  }

  public void setWaitDialogText(String waitDialogText) {
    this.waitDialogText = waitDialogText;
  }

  public void setCancelButtonEnabled(boolean cancelButtonEnabled) {
    this.cancelButtonEnabled = cancelButtonEnabled;
    if (cancelButton != null) {
      cancelButton.setEnabled(cancelButtonEnabled);
    }
  }

  private void clearSlaveThreadData() {
    abort = false;
    operationResult = null;
    operationError = null;
    currentContext = null;
    operationMonitored = false;
  }

  public void setQueryMonitorListener(QueryMonitorListener listener) {
    this.listener = listener;
  }

  public void removeQueryMonitorListener() {
    listener = null;
  }

  public int getTimeToPopupDialog() {
    return timeToPopup;
  }

  /**
   * This number of milliseconds must elapse before the 'processing in progress' dialog is shown.
   * @param timeToPopup number of milliseconds
   */
  public void setTimeToPopupDialog(int timeToPopup) {
    // A value of 0 means the caller waits without a timeout and the dialog does not appear.
    this.timeToPopup = timeToPopup;
  }

  public void finalize() {
    stop();
  }


  //-------------------------------------------------------------------

  /**
   * A 'slave' thread takes responsibility for execution of database operations.
   * Its <code>run</code> method acts as the thread's main method.
   */
  private static final class SlaveThread extends Thread {

    private final DialogPopupQueryMonitor monitor;

    private SlaveThread(DialogPopupQueryMonitor monitor) {
      this.monitor = monitor;
    }

    public void run() {
      while (!monitor.slaveThreedAborted) {
        waitForGreenLight();
        try {
          // pendingOperation is non-null here because waitForGreenLight returns only after it is
          // set. Only Exceptions are captured, and jobDone runs in every case.
          monitor.operationResult = monitor.pendingOperation.run(monitor.currentContext);
        } catch (Exception exc) {
          monitor.operationError = exc;
        } finally {
          jobDone();
        }
      }
    }

    /**
     * The slave thread waits in this method until the pending operation is ready to be processed.
     * The slave thread unblocks after <code>pendingOperation</code> field is not null,
     * or terminates if the <code>abort</code> flag is set.
     */
    public void waitForGreenLight() {
      synchronized (monitor.lock) {
        // The condition is re-checked after every wake-up because interrupts and spurious wake-ups
        // also return from wait().
        while (! monitor.abort && monitor.pendingOperation == null) {
          try {
            monitor.lock.wait();
          } catch (InterruptedException exc) {
            // wakeup!
          }
        }
        if (monitor.abort) {
          // This is thrown outside run()'s try block, so the thread ends without calling jobDone
          // or touching the result fields.
          throw new ThreadDeath();
        }
      }
    }

    public void jobDone() {
      boolean monitored;
      synchronized (monitor.lock) {
        // Clear pending semaphore.
        monitor.pendingOperation = null;
        // operationMonitored is read under the same lock the caller holds when it checks
        // pendingOperation and sets the flag. Either the caller saw the operation finish, or it
        // set the flag before this block runs, so exactly one of notify or dispose ends the
        // caller's wait.
        monitored = monitor.operationMonitored;
      }

      // The caller timed out and is showing, or about to show, the modal dialog, whose show()
      // blocks until this thread disposes it. That is why no notify is sent on this path. The loop
      // waits until the dialog is visible because a dispose issued before show() would leave the
      // later show() blocking with nothing left to close it.
      if (monitored) {
        // Busy-wait until the dialog is shown up, then close it.
        while (!monitor.isPopupActive()) { Thread.yield(); }
        monitor.hideWaitDialog();

        if (monitor.listener != null) {
          monitor.listener.monitorActivityStopped();
        }
      } else {
        // The caller is still inside lock.wait(timeToPopup), and this notify lets it return before
        // the timeout expires.
        synchronized (monitor.lock) {
          monitor.lock.notify();
        }
      }
    }
  } // end - SlaveThread


}
