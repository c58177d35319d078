/*
 * Checked SQLException subtype, with an optional message, for a record that is missing.
 */
package torn.bo;

import java.sql.SQLException;

public class RecordDoesNotExistException extends SQLException {

  public RecordDoesNotExistException(){
    super();
  }

  public RecordDoesNotExistException(String msg){
    super(msg);
  }

}
