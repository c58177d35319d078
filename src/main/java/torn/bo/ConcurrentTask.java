package torn.bo;

import java.sql.SQLException;

abstract class ConcurrentTask extends Thread
{
  protected abstract Object perform() throws SQLException;
  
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
