package torn.bo;

import java.sql.Connection;
import java.util.Collection;

import torn.bo.monitor.QueryMonitor;

/** Holds the <code>EntityContainer</code>s and <code>Relation</code>s
    making up the database interface.
*/

public abstract class DatabaseModule
{
//PUBLIC
     
//
// Containers
//
   
  public abstract void addContainer (EntityContainer container);
    
  public abstract EntityContainer getContainer (Object id);

  public abstract Collection getContainers();

//
// Relations
//

    /** @see DatabaseModule#addContainer(EntityContainer) */
  public abstract void addRelation (Relation relation);
    /** @see DatabaseModule#getContainer(Object) */
  public abstract Relation getRelation (Object id);
    /** @see DatabaseModule#getContainers() */
  public abstract Collection getRelations();

    /** @return the collection of all relations connected to the <code>EntityContainer</code>
        with given <code>id</code>.*/

  public abstract Collection getRelationsForContainer (Object id);

  public abstract void setExceptionHandler (ExceptionHandler h);

  public abstract ExceptionHandler getExceptionHandler ();

//
// Operations on module.
//

  public abstract ConnectionContext getConnectionContext();
  public abstract void setConnection (Connection connection);

    /** Commits all changes in this module. */
     
  public abstract void commitChanges() throws DBException;
  public abstract void rollbackChanges();

    /** Invokes <code>flushCachedData()</code> on all containers belonging to this module. */
    
  public abstract void flushCachedData();
  
    /** Invokes <code>sweepCachedData()</code> on all containers belonging to this module. */
    
  public abstract void sweepCachedData();
  

    /** @return true if this module has been modified and changes
        has been not committed or rolled back yet. */

  public abstract boolean isDirty();

  public abstract void setMonitor (QueryMonitor monitor);
  public abstract QueryMonitor getMonitor();

    /** Runs <code>operation</code> against this module's database.
    @return value returned from the operation
    */
    
  public abstract Object execute (DatabaseOperation operation) throws DBException;

//

  public abstract void setConnectionRegenerator (ConnectionRegenerator regenerator);
  public abstract ConnectionRegenerator getConnectionRegenerator ();

      
    /** Sets global DatabaseModule instance. */
  public static void setGlobalInstance (DatabaseModule db)
    {
      globalModule = db;
    }

  public static DatabaseModule getGlobalInstance()
    {
      return globalModule;
    }
  

//
//
//

  private static DatabaseModule globalModule = null;
}
