/*
 * Holds the validated description of a relation between two containers: its id, its type, the
 * table it is stored in, and the container, slot and column for each side. Per-side getters pick
 * the left value for Side.LEFT and the right value otherwise. createRelation builds the runtime
 * relation object whose class matches the type.
 */
package torn.bo.meta;

import torn.bo.ManyToManyRelation;
import torn.bo.MasterDetailRelation;
import torn.bo.Relation;
import torn.bo.Side;

/**
 * Relation Meta Data is to relations between data 
 * what Entity Meta Data is to entities.
 * <p>
 * The value of "type" member decides what kind
 * of relation is created.
 */
public class RelationMetaData implements MetaData {

	/**
	 * These two codes are the only type values the constructor accepts.
	 */
	public final static int MASTER_DETAIL = 11;
	public final static int MANY_TO_MANY = 12;

	private final int type;
	
	private final Object id;
	private final String tableName;
	
	private final Object leftContainerId;
	private final Object rightContainerId;
	private final Object leftSlotId;
	private final Object rightSlotId;
	
	private final ColumnMetaData leftColumnMetaData;
	private final ColumnMetaData rightColumnMetaData;			

	public RelationMetaData(Object id, 
			int type, 
			Object leftContainerId, 
			Object rightContainerId, 
			Object leftSlotId, 
			Object rightSlotId, 
			String tableName,
			ColumnMetaData leftColumnMetaData,
			ColumnMetaData rightColumnMetaData) {
			
		// The id, both containers, the table and both column descriptions are required. The slot
		// ids are checked separately below.
		if(id == null
			|| leftContainerId == null
			|| rightContainerId == null
			|| tableName == null
			|| leftColumnMetaData == null
			|| rightColumnMetaData == null) {
			throw new IllegalArgumentException();
		}
		// One slot id may be null, which leaves a relation reachable only from the other side, but
		// at least one side must have a slot.
		if(leftSlotId == null && rightSlotId == null) {
			throw new IllegalArgumentException();
		}
		// Rejects any other code. For example, a type of 13 throws here, which is why the default
		// branch in createRelation cannot be reached.
		if(type != MASTER_DETAIL && type != MANY_TO_MANY) {
			throw new IllegalArgumentException();
		}
		this.id = id;
		this.type = type;
		this.leftContainerId = leftContainerId;
		this.rightContainerId = rightContainerId;
		this.leftSlotId = leftSlotId;
		this.rightSlotId = rightSlotId;
		this.tableName = tableName;
		this.leftColumnMetaData = leftColumnMetaData;
		this.rightColumnMetaData = rightColumnMetaData;		
	}

	public final Object getId() {
		return id;
	}
	
	public final int getType() {
		return type;
	}
	
	public final String getTableName() {
		return tableName;
	}
	
	/**
	 * Any side other than Side.LEFT, including null, selects the right container.
	 */
	public final Object getContainerId(Side side) {
		return side == Side.LEFT ? leftContainerId : rightContainerId;
	}

	public final Object getSlotId(Side side) {
		return side == Side.LEFT ? leftSlotId : rightSlotId;
	}

	public final ColumnMetaData getColumnMetaData(Side side) {
		return side == Side.LEFT ? leftColumnMetaData : rightColumnMetaData;
	}
	
	/**
	 * Create actual relation object holding the given meta-data.
	 */
	public Relation createRelation() {
		// Each call builds a new relation object.
		switch(getType()) {
			case RelationMetaData.MASTER_DETAIL: return new MasterDetailRelation(this);
			case RelationMetaData.MANY_TO_MANY: return new ManyToManyRelation(this);
			default: throw new InternalError();
		}
	}
	
}
