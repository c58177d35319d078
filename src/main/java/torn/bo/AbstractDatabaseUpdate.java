/*
 * Base for database update operations: it holds an executor and an operation type, both checked
 * when the object is built. It lets any update run before any other by default and prints both
 * values for debugging.
 */
package torn.bo;

public abstract class AbstractDatabaseUpdate implements DatabaseUpdate {

  private final Object executor;
  private final int type;


  public AbstractDatabaseUpdate(Object executor, int type) {
    // A null executor or a type outside the CREATE..DELETE range fails here, so the getters never
    // return an unchecked value.
    if(executor == null || !(type >= CREATE && type <= DELETE)) {
      throw new IllegalArgumentException();
    }

    this.executor = executor;
    this.type = type;
  }


  /**
   * Returns not-null operation executor
   */
  public Object getExecutor() {
    return executor;
  }


  /**
   * Returns operation type (1 = create, 2 = modify, 3 = delete).
   */
  public int getType() {
    return type;
  }


  /**
   * By default there is no ordering constraint against any other update. The method is not final,
   * so subclasses may override it.
   */
  public boolean canBeExecutedBefore(DatabaseUpdate other) {
    return true;
  }


  public static String operationName(int opType) {
    switch(opType) {
      case CREATE : return "CREATE";
      case MODIFY : return "MODIFY";
      case DELETE : return "DELETE";

      // Only the three update types have names. Any other value throws, but getType can never
      // supply one because the constructor rejects it.
      default: throw new IllegalArgumentException("invalid operation type");
    }
  }


  /**
   * Debug utility shows operation type and executor
   */
  public String toString() {
    return new StringBuffer()
      .append("[").append(operationName(getType())).append(" operation in ").append(getExecutor()).append("]")
      .toString();
  }

}
