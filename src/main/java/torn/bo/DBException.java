/*
 * Checked exception for database failures that carries a message, a wrapped cause, or both. The
 * cause is kept in its own field rather than passed to Exception, so only getNestedException
 * returns it.
 */
package torn.bo;

/** Exception thrown by methods which contact the database. */

public class DBException extends Exception
{
  public DBException()
    {
    }
    
  public DBException (String message)
    {
      super (message);
    }
    
  public DBException (Exception cause)
    {
      nestedException = cause;
    }
  
  public DBException (String message, Exception cause)
    {
      super (message);
      nestedException = cause;
    }
  
  public Exception getNestedException ()
    {
      return nestedException;
    }
    
//
//
  
  private Exception nestedException;
}
