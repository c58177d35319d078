package torn.bo;

import torn.delegate.ValueAccess;

/** An implementation of value access that allows to sub the database objects
at any field. Must be treated as a primary or unique candidate key */
public class EntityPlaceholder implements ValueAccess {
	
	private EntityContainer container;
	private Object key_value;
	
	public void set(Object value) {
		if (value instanceof Entity) {
			Entity entity = (Entity) value;
			container = entity.getContainer();
			key_value = entity.getKey();
		} else {
			container = null;
			key_value = value;
		}
	}

	public Object get() {
		if (container != null)
		try {
			return container.getByKey(key_value);
		} catch (DBException e) {
			return BOSettings.getDefaultSettings().getErrorObject();
		} else return key_value;
	}

}
