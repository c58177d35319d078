package torn.bo.monitor;

/**
 * A listener interface for <code>QueryMonitor</code> objects.
 * The listener interface is implemented by objects that want to be informed about the events
 * occurring during the execution of a database operation.
 *
 * @see torn.bo.monitor.QueryMonitor
 *
 */
public interface QueryMonitorListener {

  /**
   * Invoked immediately before operation execution starts.
   */
  public void queryExecutionStarted();

  /**
   * Invoked immediately after operation execution completes.
   *
   * @see #queryExecutionStarted()
   */
  public void queryExecutionDone();


  /**
   * The monitor's activity has just started. Some presentation activities
   * which duty is to notify the user with relation to execution of another
   * thread should start.
   */
  public void monitorActivityStarted();

  /**
   * The monitor's activity has just stopped. Some presentation activities
   * which duty is to notify the user with relation to execution of another
   * thread should stop.
   */
  public void monitorActivityStopped();

}
