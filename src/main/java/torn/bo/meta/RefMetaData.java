/*
 * Describes a slot that holds a reference to one entity through a relation. The slot reports the
 * REFERENCE type, always has a backing column, and records which relation it belongs to and on
 * which side.
 */
package torn.bo.meta;

import torn.bo.Side;

/**
 * Reference implements one to many relation 
 * between two entities.
 */
public final class RefMetaData extends SlotMetaData {

	private final Object relationId;
	private final Side relationSide;
	private final ColumnMetaData columnMetaData;
	
	/**
	 * Shared across all instances and filled on first use by getJavaClass.
	 */
	static Class entityClass;
	
	public RefMetaData(Object id, ColumnMetaData columnMetaData, Object relationId, Side relationSide) {
		// References created this way are writable.
		this(id, columnMetaData, relationId, relationSide, false);
	}
	
	public RefMetaData(Object id, ColumnMetaData columnMetaData, Object relationId, Side relationSide, boolean readOnly) {
		super(id, readOnly);
		this.columnMetaData = columnMetaData;
		this.relationId = relationId;
		this.relationSide = relationSide;
	}

	public SlotType getType() {
		return SlotType.REFERENCE;
	}
	
	public Class getJavaClass() {
		// Loads the class by name only the first time it is needed, then returns the cached value.
		return entityClass == null ? (entityClass = classForName("torn.bo.Entity")) : entityClass;
	}
	
	public ColumnMetaData getColumnMetaData() {
		return columnMetaData;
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
	
	public boolean hasColumn() {
		return true;
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked error, so callers do not have to
	 * handle it.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
