package torn.bo;

import java.util.Collection;

/**
 * Describes a collection of objects, though without a backing structure.
 * It acts as a mediator/broker for the objects of a given type, so that 
 * they can be exchanged and joined between instances of the same
 * or different <code>BOStandardMetaDataImpl</code> that describe
 * corresponding objects in the rd db.
 * 
 * <p> An ORDERED set of keys is used for the underlying implementation
 * of the collection. Additional constrains can be imposed as required.
 * Some of the collection branches provoke some action upon changing
 * the contents, like re-assigning owner or deleting unjoind items.
 * 
 * <p> These collections can be either a subject of fetching from a database
 * or initiated during creation of Entity and then saved back
 * with all permutations.
 * 
 * <p> The collections are ephemeral ie. isolated and self-contained
 * structures that store no data but a copy of primary keys. The instances
 * are designed to be passed within a session between two or more of the above
 * mentioned classes. Often they are fetched as a special request
 * to the <code>BOMetaDataImpl</code> for all
 * (/conditional) objects.
 * 
 */
public abstract class EntityCollection {
	
	public abstract EntityContainer getReferencedContainer();
	public abstract int size();
	public abstract boolean isEmpty();
	public abstract Entity[] getAll() throws DBException;
	public abstract Object[] getKeys();
	
	/** Set the collection to the objects with specified keys. Allowed for 'free-standing'
	collections even when they are not attached to the owners.
	*/
	public abstract void setAll(Collection entities);
	public abstract void setKeys(Collection keys);
	public abstract Entity get(int i) throws DBException, IndexOutOfBoundsException;
	public abstract Object getKey(int i) throws IndexOutOfBoundsException;
	
	public abstract void add(Entity o);
	public abstract void addByKey(Object key);
	public abstract void addAll(Collection collection);
	
	public abstract void remove(Entity o);
	public abstract void removeByKey(Object key);
	
	public abstract void clear();
	public abstract boolean containsByKey(Object key);
	public abstract boolean contains(Entity c);
	/** Gets an insertion-ordered (through TORN operations) index of given object. */
	public abstract int indexOf(Entity object);
	/** Gets an insertion-ordered (through TORN operations) index of object with given key. */
	public abstract int indexOfByKey(Object key);

	abstract void impl_addByKey(Object key);
	abstract void impl_removeByKey(Object key);
	abstract void impl_clear();
	
}
