package torn.bo;

import java.sql.SQLException;

/**
 *  Signals that SQL processing should be stopped.
 */
public class SQLProcessingAbortedException extends SQLException {

  public SQLProcessingAbortedException(){
    super();
  }

  public SQLProcessingAbortedException(String msg){
    super(msg);
  }
}
