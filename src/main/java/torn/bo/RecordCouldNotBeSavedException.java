/*
 * Checked SQLException subtype, with an optional message, for a record save that failed.
 */
package torn.bo;

import java.sql.SQLException;

public class RecordCouldNotBeSavedException extends SQLException {

  public RecordCouldNotBeSavedException(){
    super();
  }

  public RecordCouldNotBeSavedException(String msg){
    super(msg);
  }

}
