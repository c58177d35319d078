package torn.bo.meta;

import torn.bo.Side;

/**
 * CollectionMetaData represents non-data relation attributes.
 * Actually, there's no data in the corresponding column of the database. 
 * Value of this type of attributes is an object which aggregates one side 
 * of a different relation.
 */
public final class CollectionMetaData extends SlotMetaData {

	private final Object relationId;
	private final Side relationSide;
	
	static Class collectionClass;
	
	public CollectionMetaData(Object id, Object relationId, Side relationSide) {
		this(id, relationId, relationSide, false);
	}
	
	public CollectionMetaData(Object id, Object relationId, Side relationSide, boolean readOnly) {
		super(id, readOnly);
		this.relationId = relationId;
		this.relationSide = relationSide;
	}

	public SlotType getType() {
		return SlotType.COLLECTION;
	}
	
	public Class getJavaClass() {
		return collectionClass == null ? (collectionClass = classForName("java.util.Collection")) : collectionClass;
	}
	
	public Object getRelationId() {
		return relationId;
	}
	
	public Side getRelationSide() {
		return relationSide;
	}
	
	public boolean isRelationSlot() {
		return true;
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
