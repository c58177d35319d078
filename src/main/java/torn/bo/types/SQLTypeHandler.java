package torn.bo.types;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Interface for specialized handling of SQL types, such as special quoting for string
 * and dates.
 * Instances of this interface are associated with the corresponding java classes
 * each as an implementation of
 * abstract method <code>getJavaClass()</code>.
 */
public interface SQLTypeHandler
{
  /**
   * Gets Java class for which operations for formatting an extraction are executed.
   * @return Java class handled by the callee instance
   */
  public Class getJavaClass();

  /**
   * Formats given value for use in a direct SQL query (such as UPDATE).
   * This method have to be able to handle null values, returning "NULL" constant for them.
   */
  public String format(Object x);

  /**
   * Extracts value from select result set.
   * @param rs result set to read the value from
   * @param idx column index to be read, like in <code>ResultSet.getXXX()</code>
   * @return the value of required column
   * @throws SQLException in case of database error
   */
  public Object extract(ResultSet rs, int idx) throws SQLException;

  /**
   * Flag determining whether values of this type need to be updated.
   * @return true, if an update is needed
   */
  public boolean needsUpdate();
}
