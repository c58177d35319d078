package torn.bo;

public interface AsynchronousDataTransferListener
{
  /** Called when asynchronous data loading is started. */

  void dataLoadingStarted (int itemCount);

  /** Called when some data is available in buffers. */

  void someDataLoaded(int itemCount);

  /** Invoked when asynchronous loading has finished. */

  void dataLoadingDone ();

  /** Invoked when asynchronous loading has been aborted. */

  void dataLoadingAborted ();
}
