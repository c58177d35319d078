/*
 * Builds the description of one entity type: its table, key column, formatter, entity factory and
 * an ordered list of slots. The constructor validates its arguments, copies the slot array and
 * calls initFastAccess, which splits each slot's metadata into parallel arrays indexed by slot
 * position and fills a map from slot id to that position. Callers resolve a slot id once with
 * getSlotIndex and then use the int-based getters. All lookup tables are built only in the
 * constructor, so the slot order is fixed for the object's lifetime.
 */
package torn.bo.meta;

import java.sql.SQLException;
import java.util.HashMap;

import torn.bo.ConnectionContext;
import torn.bo.DefaultEntity;
import torn.bo.Entity;
import torn.bo.types.SQLTypeHandler;
import torn.util.Formatter;

public final class EntityMetaData implements MetaData {

	private final Object id;
	private final String tableName;
	private final KeyMetaData keyMetaData;
	private final Formatter formatter;
	private final SlotMetaData[] slotMetaDataList;
	private final EntityFactory factory;

	private boolean[] readOnlyList;
	private Object[] slotIdList;
	private SlotType[] slotTypeList;
	private String[] columnNamesList;
	private SQLTypeHandler[] typeHandlersList;
	
	private String keyColumnName;
	private SQLTypeHandler keySQLTypeHandler;
	
	private HashMap indexSearch;
	
	/**
	 * Formatter is null here, so getPresentation returns null, and entities are built by
	 * DefaultEntity.factory.
	 */
	public EntityMetaData(Object id, String tableName, KeyMetaData keyMetaData, SlotMetaData[] slotMetaDatas) {
		this(id, tableName, keyMetaData, slotMetaDatas, null, DefaultEntity.factory);
	}
	
	public EntityMetaData(Object id, String tableName, KeyMetaData keyMetaData, SlotMetaData[] slotMetaDatas, Formatter formatter) {
		this(id, tableName, keyMetaData, slotMetaDatas, formatter, DefaultEntity.factory);
	}
	
	public EntityMetaData(Object id, String tableName, KeyMetaData keyMetaData, SlotMetaData[] slotMetaDatas, Formatter formatter, EntityFactory factory) {
		// Formatter is the only argument allowed to be null.
		if(id == null || tableName == null || keyMetaData == null || slotMetaDatas == null || factory == null) {
			throw new IllegalArgumentException();
		}
		this.id = id;
		this.tableName = tableName;
		this.keyMetaData = keyMetaData;
		this.formatter = formatter;
		// Copying the array keeps later writes to the caller's array from replacing slot metadata
		// after the lookup tables are built.
		this.slotMetaDataList = slotMetaDatas.clone();
		this.factory = factory;
		initFastAccess();		
	}
	
	/**
	 * Linear scan with equals, so cost grows with the slot count; containsSlot answers the same
	 * question with a single map lookup.
	 */
	public boolean hasSlot(Object slotId) {
		for(int i = 0; i < slotIdList.length; i++) {
			if(slotIdList[i].equals(slotId)) {
				return true;
			}
		}
		return false;
	}
		
	public int getSlotCount() {
		return slotIdList.length;
	}

	public String getTableName() {
		return tableName;
	}
	
	public KeyMetaData getKeyMetaData() {
		return keyMetaData;
	}
	
	/**
	 * Throws for an unknown id instead of returning -1; use containsSlot to test first.
	 */
	public int getSlotIndex(Object slotId) {
		Integer index = (Integer)indexSearch.get(slotId);
		if(index == null) {
			throw new IllegalArgumentException("No slot with id " + slotId);
		}
		return index.intValue();
	}
	
	public boolean containsSlot(Object slotId) {
		return (Integer)indexSearch.get(slotId) != null;
	}
	
	public Entity createEntity(Object id) {
		return factory.createEntity(this, id);
	}
	
	public Object generateKey(ConnectionContext ctx) throws SQLException {
		return keyMetaData.getKeyGenerator().generateKey(ctx);
	}
	
	public Formatter getPresentation() {
		return formatter;
	}
	
	public Object getId() {
		return id;
	}
	
	private void initFastAccess() {
		int slotCount = slotMetaDataList.length;
		slotIdList = new Object[slotCount];
		slotTypeList = new SlotType[slotCount];
		columnNamesList = new String[slotCount];
		typeHandlersList = new SQLTypeHandler[slotCount];
		readOnlyList = new boolean[slotCount];

		// Capacity 2n+1 keeps n entries under the default load factor, e.g. 5 slots give capacity
		// 11, so no rehash occurs while filling.
		indexSearch = new HashMap(2 * slotCount + 1);
		
		for(int i = 0; i < slotCount; i++) {
			SlotMetaData meta = slotMetaDataList[i];
			slotIdList[i] = meta.getId();
			slotTypeList[i] = meta.getType();
			slotMetaDataList[i] = meta;
			// Slots without a column get null here and in columnNamesList; hasColumn(int) relies
			// on that null.
			typeHandlersList[i] = meta.hasColumn() ? meta.getColumnMetaData().getSQLTypeHandler() : null;
			columnNamesList[i] = meta.hasColumn() ? meta.getColumnMetaData().getColumnName() : null;
			readOnlyList[i] = meta.isReadOnly();
			// With duplicate ids the later slot wins: ids at positions 1 and 3 make getSlotIndex
			// return 3.
			indexSearch.put(meta.getId(), new Integer(i));
		}
		// The key column lives in keyMetaData and is not one of the indexed slots.
		keyColumnName = keyMetaData.getColumnMetaData().getColumnName();
		keySQLTypeHandler = keyMetaData.getColumnMetaData().getSQLTypeHandler();
	}
	
	/*
	 * Set of "getX" methods to provide fast access to slot info using 
	 * slot index instead of slot id.
	 */
	
	public boolean isSlotReadOnly(int i) {
		return readOnlyList[i];
	}
	
	/**
	 * The int getters do no range check; an index outside 0 to getSlotCount()-1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Object getSlotId(int i) {
		return slotIdList[i];
	}
	
	public SlotMetaData getSlotMetaData(int i) {
		return slotMetaDataList[i];
	}
	
	public SlotType getSlotType(int i) {
		return slotTypeList[i];
	}

	public SlotMetaData getSlotMetaData(Object slotId) {
		return slotMetaDataList[getSlotIndex(slotId)];
	}
	
	public SQLTypeHandler getSQLTypeHandler(int i) {
		return typeHandlersList[i];
	}
	
	public String getKeyColumnName() {
		return keyColumnName;
	}
	
	public SQLTypeHandler getKeySQLTypeHandler() {
		return keySQLTypeHandler;
	}
	
	public String getColumnName(int i) {
		return columnNamesList[i];
	}
	
	public boolean hasColumn(int i) {
		return columnNamesList[i] != null;
	}
	
	
}
