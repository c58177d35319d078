package torn.bo.types;

import torn.bo.Entity;
import torn.dynamic.Dynamic;
import torn.dynamic.DynamicInvocationException;
import torn.dynamic.Factory;

/** The LOB manager provides a uniform way to obtain
* the LOB handler for each LOB object based on an entity field.
*/
public class LobManager {

  public static final String oracleBlobHandler =
    "torn.bo.types.OracleBlobHandler";

  public static final String oracleClobHandler =
    "torn.bo.types.OracleClobHandler";

  public static LobFamily createLobFamily(String pLobHandlerClassName, String pColumnName) {
    return new LobFamily(pLobHandlerClassName, pColumnName);
  }

  /** Creates LOB handlers of one handler class for one column. */
  public static final class LobFamily {

    final private String lobHandlerClassName;
    private Factory lobHandlerFactory;
    final private String columnName;
    private static int id = 0;

    LobFamily(String pLobHandlerClassName, String pColumnName) {
      this.lobHandlerClassName = pLobHandlerClassName;
      this.columnName = pColumnName;
    }

    /** Create the lob handler of the given owner. */
    public LobHandler createLobHandler(Entity owner) {
      if(lobHandlerFactory == null) {
        synchronized(this)  {
          try {
            lobHandlerFactory = Dynamic.factory(Class.forName(lobHandlerClassName));
          } catch(ClassNotFoundException e) {
            throw new DynamicInvocationException("Lob handler class " +
              lobHandlerClassName + " not found", e);
          }
        }
      }

      LobHandler handler = (LobHandler) lobHandlerFactory.createObject();
      handler.init(uniqueId(), owner, columnName);
      return handler;
    }

    private static synchronized Object uniqueId() {
      return new Integer(id++);
    }

  }

}
