package torn.bo.meta;

/**
 * Field value can be stored in the column only in format
 * natively supported by JDBC, that is bytes, binary strings, 
 * ints, floats, dates, times, timestamps and so on. 
 */
public final class FieldMetaData extends SlotMetaData {

	private final Class fieldClass;
	private final ColumnMetaData columnMetaData;
	
	public FieldMetaData(Object id, ColumnMetaData columnMetaData) {
		this(id, columnMetaData, false);
	}
	
	public FieldMetaData(Object id, Class javaClass, String columnName) {
		this(id, new ColumnMetaData(columnName, javaClass), false);
	}

	public FieldMetaData(String id, Class javaClass) {
		this(id, new ColumnMetaData(id.toLowerCase(), javaClass), false);
	}

	public FieldMetaData(String id, Class javaClass, boolean readOnly) {
		this(id, new ColumnMetaData(id.toLowerCase(), javaClass), readOnly);
	}

	public FieldMetaData(Object id, ColumnMetaData columnMetaData, boolean readOnly) {
		super(id, readOnly);
		this.columnMetaData = columnMetaData;
		this.fieldClass = columnMetaData.getSQLTypeHandler().getJavaClass();
	}
	
	public ColumnMetaData getColumnMetaData() {
		return columnMetaData;
	}

	public SlotType getType() {
		return SlotType.FIELD;
	}

	public Class getJavaClass() {
		return fieldClass;
	}

	public boolean isRelationSlot() {
		return false;
	}
	
	public boolean hasColumn() {
		return true;
	}
	
}
