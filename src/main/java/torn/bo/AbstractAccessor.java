/*
 * Base for accessors that stores a required name and accessed class; get, getCached and set throw
 * an unchecked RuntimeException unless a subclass overrides them, and getPath returns null by
 * default.
 */
package torn.bo;

public abstract class AbstractAccessor implements Accessor {

  private final String name;
  private final Class accessedClass;


  /**
   * Both the name and the accessed class are required.
   */
  public AbstractAccessor(String name, Class accessedClass) {
    if(name == null || accessedClass == null) {
      throw new IllegalArgumentException();
    }

    this.name = name;
    this.accessedClass = accessedClass;
  }


  /**
   * Readable accessors must override this; the default fails with a RuntimeException, never with
   * DBException.
   */
  public Object get(Entity entity) throws DBException {
    throw new RuntimeException("Cannot get data using this accessor");
  }


  public Object getCached(Entity entity) {
    throw new RuntimeException("Cannot get cached data using this accessor");
  }


  public void set(Entity entity, Object value) throws DBException {
    throw new RuntimeException("Cannot set data using this accessor");
  }


  public int[] getPath() {
    return null;
  }


  /**
   * Return the name of accesor (as passed to ctor)
   */
  public String getName() {
    return name;
  }


  /**
   * @see Accessor#getAccessedObjectClass
   */
  public Class getAccessedObjectClass() {
    return accessedClass;
  }

}
