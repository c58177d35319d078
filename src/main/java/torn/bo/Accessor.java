package torn.bo;

/** Accessors are used for reading and/or setting
    objects/values in <code>Entities</code>. They are essentialy 
    pieces of getting/setting code against <code>Entity</code>.
    */

public interface Accessor
{
  static final Object NOT_ACCESSIBLE = createNotAccessible();
  
  /** Returns object accessed in this Entity for this Accessor.
   @throws DBException if an error occures while DB query was made */

  Object get (Entity entity) throws DBException;

  /** Returns the accessed object without querying the database. */
  
  Object getCached (Entity e);
  
  /** Sets the <i>value</i> object in the specified <i>entity</i>. */
  
  void set (Entity entity, Object value) throws DBException;
    
    /** Returns path to accessed object. */
    
  int[] getPath();
    
   /** Returns name of this Accessor. */

  String getName();

   /** Returns the class of objects returned by accessors `get' method. */

  Class getAccessedObjectClass();

//
// static
//
  
  static Object createNotAccessible()
    {
      return String.valueOf("NOT_ACCESSIBLE");
    }
}
