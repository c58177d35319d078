package torn.bo;

import java.sql.SQLException;

abstract class ConcurrentTask extends Thread
{
  protected abstract Object perform() throws SQLException;
  
  /**
   * Only SQLException is kept in error. Any other exception ends the thread with both error and
   * effect null.
   */
  public final void run()
    {
      try
        {
        effect = perform();
        }
      catch (SQLException e)
        { 
        error = e;
        }
    }
   
  /** Waits for the task to end; an interrupt does not cut the wait short, it is kept for the caller. */
  public final void joinUninterruptibly()
    {
      boolean interrupted = false;
      while (isAlive())
        {
        try
          {
          join();
          }
        catch (InterruptedException e)
          {
          interrupted = true;
          }
        }
      if (interrupted) Thread.currentThread().interrupt();
    }

  /**
   * Read this only after joinUninterruptibly returns, so the worker thread's writes are visible.
   */
  public final SQLException getError() 
    {
      return error;
    }
    
  public final Object getEffect()
    {
      return effect;
    }
    
//
  
  private SQLException error = null;
  private Object effect = null;
}
