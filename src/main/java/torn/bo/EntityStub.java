package torn.bo;

/**
 * This class represents the reference to an entity with some convenience data
 * that can be associated by user.
 * In particular clients can add user data, extract the key etc.
 */
public class EntityStub {
	
	private final Object key;
	private final EntityContainer container;
	private Object userData = null;
	private boolean valid = true;
	
	public EntityStub(EntityContainer container, Object key) {
		this.container = container;
		this.key = key;
	}
	
	public EntityStub(Entity content) {
		if (content == null || content.getContainer() == null)
			throw new IllegalArgumentException();
		this.key = content.getKey();
		this.container = content.getContainer();
	}

	private static final String ERROR = "<ERROR>";
	public String toString() {
		try {
			if (!valid) return ERROR;
			return getEntity(true).toString();
		} catch (DBException e) {
			return ERROR;
		}
	}
	
	public Object getUserData() { return userData; }
	public void setUserData(Object userData) { this.userData = userData; }

	private DBException notExists() {
		return new DBException(new RecordDoesNotExistException(
				"No record with kye " + key + " in table " + container.getMetaData().getTableName()));
	}

	/** Returns an encapsulated entity */
	public Entity getEntity(boolean throwIfMissing) throws DBException {
		if (!valid) {
			if (throwIfMissing) throw notExists();
			else return null;
		}
		Entity entity = container.getByKey(key, false);
		if (entity == null) {
			if (throwIfMissing) throw notExists();
			else valid = false;
		}
		return entity;
	}
	/** Equivalenet to getEntity(true); */
	public Entity getEntity() throws DBException {
		return getEntity(true);
	}
	

	public Object getKey() { return key; }
	public EntityContainer getContainer() { return container; }
	
	
	
	public boolean equals(Object obj) {
		if (!(obj instanceof EntityStub)) return false;
		EntityStub stub = (EntityStub) obj;
		return key.equals(stub.key) && container == stub.container;
	}
	public int hashCode() {
		return key.hashCode();
	}
	/** Returns false once getEntity(false) has found no record for the key. */
	public boolean isValid(){
		return valid;
	}
}
