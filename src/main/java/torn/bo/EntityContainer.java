package torn.bo;

import java.sql.SQLException;
import java.util.Collection;

import torn.bo.event.EntityContainerListener;
import torn.bo.meta.EntityMetaData;
import torn.bo.util.DeferredRoutine;

/**
 * Allows to create and retrieve db-backed objects from a table ie. handles 
 * the allocation of the objects, and it also impose some restrictions
 * on the management of the objects, like releasing unused objects, memoing etc.
 * 
 * used for connections of one-to-many relationships
 * used by master relationships to fetch objects and to commit them
 * 
 * used to create new objects - only way to assure that the objects have right type
 * 
 * standard implementations implement a soft/weak keys
 * 
 * to some extent it internals must be known to the implementation of BODync
 * 
 */
public abstract class EntityContainer {
	

	
	public abstract void setHandler(EntityHandler handler);

	public abstract EntityHandler getHandler();

	/** Associates the code with this container.
	    The default module is set by the container that creates and caches the
	    Entities. */
	public abstract void setModule(DatabaseModule module);
	
	/** @see #setModule */
	public abstract DatabaseModule getModule();
	
	
	
	public abstract Object getId();
	
	public abstract EntityMetaData getMetaData(); 

	/**
	 * Get an entity for given primary key value
	 * 
	 * @param primaryKeyValue the value of primary key
	 * @return an instance of entity for given key
	 */
	public final Entity getByKey(Object primaryKeyValue) throws DBException {
		return getByKey(primaryKeyValue, true);
	}

	/**
	 * Get an entity for given primary key value
	 * 
	 * @param primaryKeyValue the value of primary key
	 * @param fullLoad flag fetch the fields that were not cached. This flag
	 * should be set to true iif the user wants to get the instance prepared
	 * to setField()/getField() operations
	 * @return an instance of entity for given key
	 */
	public abstract Entity getByKey(Object primaryKeyValue, boolean fullLoad) throws DBException;

	/**
	 * Get an entity for given primary key value but do not load its full contents
	 * unless already cached.
	 * 
	 * @param key the value of primary key
	 * <br><b>WARNING ! this may be either an object of type Object or one of the primitive types or String 
	 *        for all fully-persistent classes.</b>
	 * @return the already-loaded instance of the entity with given key or null if not cached yet
	 */
	public abstract Entity getCachedByKey(Object key);
	
	
	// there should be no getAllKeys - it can throw Exception and method returning array of Objects breaks the contract of such method.
	// also - no reason to support it.
	
	/**
	 * Get the full contents of the collection 
	 * 
	 * @return the array of zero or more Entities
	 */
	public abstract Entity[] getAll() throws DBException;

	/**
	 * Get the entities for given keys; the same as <code>getAll(keys, false)</code>.
	 */
	public final Entity[] getAll(Collection keys) throws DBException {
		return getAll(keys, false);
	}

	/**
	 * Get the entities for given primary key values.
	 * 
	 * @param keys the collection of primary key values
	 * @param load whether to load the entities
	 * @return the collection of entities for given keys
	 */
	public abstract Entity[] getAll(Collection keys, boolean load) throws DBException;
	
	/** Creates or reads from db the objects that fit a condition */
	public abstract Entity[] getAll(Condition cond) throws DBException;
		

	/**
	 * Delete given entity.
	 * 
	 * @param toDelete the entity to delete
	 * Schedule this record for removal and fire all the required actions
	 * without immediate flush.
	 */
	public final void delete(Entity toDelete) throws DBException{
		delete(toDelete, DeletionMode.DEEP);
	}

	/**
	 * Schedule deletion and fire all cascade-deletion actions.
	 * @see #delete(Entity)
	 */
	public abstract void delete(Entity obj, DeletionMode mode) throws DBException;

	/**
	 * Delete the entities with given primary keys using <code>DeletionMode.DEEP</code>.
	 */
	public final void deleteAll(Collection primaryKeys) throws DBException {
		deleteAll(primaryKeys, DeletionMode.DEEP);
	}

	/**
	 * Schedule deletion of several entities
	 */
	public abstract void deleteAll(Collection keys, DeletionMode mode) throws DBException;

	/**
	 * Delete all contents of the collection, or more precisely: all the keys 
	 * that existed in the collection when the method is called.
	 */
	public abstract void deleteAll();

	/**
	 * Create the entity that is automatically added to this collection
	 */
	public abstract Entity create() throws DBException;
	
	/**
	 * Create the entity with given primary key that is automatically added to this collection.
	 */
	public abstract Entity create(Object key);

	/** 
	 * Creates virtual perspectives onto this collection.
	 * 
	 * @param isNew flag determining whether to create a brand new collection or
	 * return a previously created perspective to a FilteredCollection
	 * of the passed condition..if possible 
	 */
	public abstract Perspective createFilteredPerspective(Condition cond, boolean isNew);

	/**
	 * Creates a perspective built on a simple collection
	 */
	public abstract Perspective createCollectionPerspective();
	
	public abstract void addEntityContainerListener(EntityContainerListener l);
	public abstract void removeEntityContainerListener(EntityContainerListener l);
	
	public abstract void flushCachedData();
	public abstract void flushCachedData(Collection keysToFlush);
	
	abstract DeferredRoutine sweepCachedData();
	abstract Collection getNeededDatabaseUpdates();
	/* Commit the data to the database. */
	abstract DeferredRoutine acceptChanges();
	
	abstract DeferredRoutine discardChanges();
	
	abstract void notify_objectModified(Entity obj, int slot);
	abstract void notify_objectIsDirty(Entity obj);

	abstract DeferredRoutine discardContents();

	/**
	 * Checks if there are any changes registered in container.
	 * @return true if the container is dirty
	 */
	public abstract boolean isDirty();


	public abstract UpdateInformation getUpdateInformation();

	
	/**
	 * Get access to the collection's classified internal cache content.
	 * @return container's cache content
	 */
	public abstract Collection getCacheContent();

	/**
	 * Propagate cascade deletion to the records with given keys.
	 */
	abstract DeferredRoutine propagateCascadeDeletion(Collection cascadeTargetKeys) throws SQLException;
	
	public abstract EntityReference getReference(Entity entity);
}
