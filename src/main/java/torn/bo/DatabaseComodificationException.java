package torn.bo;

import java.sql.SQLException;

/** A subclass of <code>SQLException</code> signalling a concurrent
 * modification of the database. */

public class DatabaseComodificationException extends SQLException
{
  public DatabaseComodificationException()
    {
    }
  
  public DatabaseComodificationException (String message)
    {
      super(message);
    }
}
