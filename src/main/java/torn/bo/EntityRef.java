package torn.bo;

/**
 * Holds single entity. Usually returned by getRef at slot-level and used
 * in implementation of 1:1 relation.
 */
public abstract class EntityRef {

	public abstract Entity get() throws torn.bo.DBException;
	public abstract Object getKey();
	public abstract void set(Entity entity);
	public abstract void setKey(Object key);
	public abstract boolean isNull();
	public abstract boolean is(Entity entity);
	abstract void impl_setKey(Object key);

	public abstract EntityContainer getReferencedContainer();

}
