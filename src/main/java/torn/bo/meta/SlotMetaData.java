/*
 * Base class for slot descriptions: it holds the required id and the read-only flag. By default it
 * reports no column and no relation, and the column and relation accessors throw, so subclasses
 * that have these override them together.
 */
package torn.bo.meta;

import torn.bo.IllegalOperationException;
import torn.bo.Side;

public abstract class SlotMetaData implements MetaData {

	public static final boolean READ_ONLY = true;
	
	private final boolean readOnly;
	private final Object id;
	
	/**
	 * The constructor is package-private, so only classes in this package can extend it, and a
	 * null id is rejected.
	 */
	SlotMetaData(Object id, boolean readOnly) {
		if(id == null) {
			throw new IllegalArgumentException();
		}
		this.id = id;
		this.readOnly = readOnly;
	}
	
	public final boolean isReadOnly() {
		return readOnly;
	}

	public final Object getId() {
		return id;
	}
	
	public abstract SlotType getType();
	public abstract boolean isRelationSlot();
	public abstract Class getJavaClass();
	
	/**
	 * Callers should check hasColumn first. Subclasses that return true from hasColumn must also
	 * override this method.
	 */
	public ColumnMetaData getColumnMetaData() {
		throw new IllegalOperationException("Slots of this type have no corresponding column");
	}

	public boolean hasColumn() {
		return false;
	}
	
	/**
	 * Callers should check isRelationSlot first.
	 */
	public Side getRelationSide() {
		throw new IllegalOperationException("Slots of this type do not reference any container");
	}
	
	public Object getRelationId() {
		throw new IllegalOperationException("Slots of this type do not reference any container");
	}
	
}
