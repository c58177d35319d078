package torn.bo;

import torn.bo.meta.EntityMetaData;
import torn.bo.types.LobHandler;

/**
 * Interface of the objects produced by
 * <code>EntityContainer</code>. Don't implement this interface in order to
 * make your classes TORN-aware - <code>DatabaseObject</code> and
 * <code>EntityContainer</code> implement all the necessary functionality.
 * Perhaps the only situation that would demand full custom implementation
 * is creating some kind of adapter around entities intended for use by GUI.
 * 
 *  @see torn.bo.DatabaseObject
 */
public abstract class Entity implements Comparable {
	
	/** Getter for object metadata. */
	public abstract EntityMetaData getMetaData();

	/**
	 * Get container that the entity belongs to.
	 * <br>Setting this to non-null value establishes an association between
	 *      the entity and the container.
	 * @return the container that the entity belongs to 
	 */
	public abstract EntityContainer getContainer();

	/** Set a new container. */	
	public abstract void setContainer(EntityContainer container);
	
	/** Getter for the associated table's primary key. */
	public abstract Object getKey();
	

	
	/** 
	 * Get the value of field associated with
	 * <code>slot</code>. Always returns the data from the auxiliary
	 * struct attached to the object and not from the "real"
	 * mapped field, the latter is accessible only
	 * via <i>getXXXX</i>/<i>setXXXX</i> accessors of <i>DatabaseObject</i>. 
	 * The irregular cases when there is no such field should raise some kind
	 * of <code>RuntimeException</code>
	 * <p>
	 * It is intended as a by-name access to object's fields for the
	 * code that operates at meta-level. It is primarily used for 
	 * belonging-to joins and containsAll tests.
	 * 
	 * @see DatabaseObject#getField(Object)
	 * 
	 * @return the value
	 */
	public abstract Object getSlot(Object slot);

	/**
	 * Get the "real" value of an object's field given the identifier
	 * 
	 * @param slot identifier of the field or "slot"
	 * @throws RuntimeException if there is no such slot
	 * @return value of associated field
	 */
	public abstract Object getField(Object slot); 
	

	/**
	 * Get the reference to a related object that acts as an associated field. 
	 * Reference value determines the way a relation should be established:
	 * m:1 reference must
	 * return a reference to unique object (like a m:m join table), regular  1:1 reference should
	 * return the one-to-one related object, regular m:1 reference should return
	 * the 1:m related object. If there the contents of the slot is NULL, this method will
	 * return "NULL-holding" reference object, i.e. never returns null.  
	 * It is NOT possible to use it to references the <b>result</b> of belonging-to join, i.e.
	 * list of objects qualified for this reference. To get this result, use
	 * <code>getCollection()</code> method.
	 * @param slot the identifier 
	 */
	public abstract EntityRef getRef(Object slot);
	
	/** 
	 * Get the collection associated with this field. It is the responsibility of the
	 * complementary metadata implementation and entity container code to provide
	 * proper relation while changing the collection content. The implementation
	 * is responsible for setting and checking the "owner" field correctly on
	 * add and remove operations.
	 * @param slot the identifier 
	 * @return collection associated with slot
	 */
	public abstract EntityCollection getCollection(Object slot);

	/** 
	 * Get LOB handler associated with given slot.
	 */
	public abstract LobHandler getLob(Object slot) throws IndexOutOfBoundsException;

	/** 
	 * Set the contents of a field. This is an accessor method
	 * for the auxiliary struct attached to the object and not for the "real"
	 * mapped field, the latter is accessible only via <i>setXXXX</i> accessors 
	 * of DatabaseObject. 
	 * 
	 * @param slot the identifier of the field
	 * @param value the value of the field
	 * 
	 * @see #getSlot(Object) 
	 */
	public abstract void setField(Object slot, Object value);
	


	/** 
	 * Get the contents of the field. This is an accessor method
	 * for the auxiliary struct attached to the object and not for the "real"
	 * mapped field, the latter is accessible only via <i>getXXXX</i> accessors 
	 * of DatabaseObject. 
	 * 
	 * @param slot the identifier of the slot
	 * @return slot's contents
	 * @throws IndexOutOfBoundsException if there is something wrong with the meta-data
	 */
	public abstract Object getSlot(int slot) throws IndexOutOfBoundsException;
	
	/**
	 * Get the "real" value of an object's field 
	 * @throws IndexOutOfBoundsException if there is no such slot
	 * @return value of the field
	 */
	public abstract Object getField(int slotNr) throws IndexOutOfBoundsException; 
	

	/**
	 * As field
	 * {@link #getField(int) getField(int)} this method returns
	 * the "real" value of a field that's of <b>Reference</b> type.
	 * @return value of field as a entity reference
	 * @throws IndexOutOfBoundsException if there are problems with the metadata
	 * @see #getSlot(Object)
	 */
	public abstract EntityRef getRef(int slot) throws IndexOutOfBoundsException;

	
	/** @see #getSlot(Object)
	no meta-level checking
	UnsupportedOperationException can be thrown for created entities
	*/
	public abstract EntityCollection getCollection(int slot) throws IndexOutOfBoundsException;


	/** unchecked m-level object access that allows to write to pk */
	public abstract void setField(int slot, Object value) throws IndexOutOfBoundsException;
	
	/** no meta-level checking */
	public abstract LobHandler getLob(int slot) throws IndexOutOfBoundsException;
	
	
	public static final int ALL_SLOTS = -1;
	
	/**
	 * NEW
	 * PENDING_CREATE
	 * CLEAN
	 * DIRTY
	 * PENDING_DELETE
	 * DISCARDED
	 */
	public static final class State extends torn.util.Enum {
		private State(String name) { super(name); }
	}
	
	public final static State NEW = new State("NEW");
	public final static State PENDING_CREATE = new State("PENDING_CREATE");
	public final static State CLEAN = new State("CLEAN");
	public final static State DIRTY = new State("DIRTY");
	public final static State PENDING_DELETE = new State("PENDING_DELETE");
	public final static State DISCARDED = new State("DISCARDED");

	public abstract int getSlotIndex(Object name);


	/**
	 * Delete the object and fire cascade-deletion of objects that are explicitly dependend on it.
	 * It is a higher-level method that can handle different "insides" of an implementation of
	 * Entity. As a result it can handle the deletion of constraints, of entity content (trigging
	 * lower-level delete for sub-entities), publish this.DISCARDED state etc.
	 * Most cases don't require separate implementations of Entity interface, so the client part 
	 * of the delete functionality is implemented in DatabaseObject.
	 * Does NOT flush the deletion operation (immediate-flush) 
	 */
	public final void delete() throws DBException {
		delete(DeletionMode.DEEP);
	}

	/** @see #delete() */
	public abstract void delete(DeletionMode mode) throws DBException;
	
	/** Sets the state. It should never be called explicitly from user code. EntityContainer
	    does this for you.*/
	abstract void setState(State state);
	
	/** Very important method - determines the state of the object */
	public abstract State getState();
	



	/**
	 * Mark the entity as "touched", i.e. indicate that it is present in the
	 * current transaction cycle (otherwise the changes would not be propagated).
	 * It should be called by the <code>EntityContainer</code> after signalling some  
	 * change regarding this object to the entity's proxies.
	 * <p>
	 * Usually used in implementation of setters.
	 */
	public abstract void touch(int slot); 

	/** A syntactic sugar for <code>touch(ALL_SLOTS)</code>. */
	public final void touch() { touch(ALL_SLOTS); }

	
	public abstract boolean equals(Object obj);
	public abstract String toString();
	
	/** Local moment of feeding the data and flushing the data to the database. */
	public abstract long getLocalTimestamp();
	public abstract int compareTo(Object o);
	public abstract EntityReference getReference();
}
