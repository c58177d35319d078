/*
 * Names the table column that holds a slot's value and the SQL type handler for that column. Both
 * are required, and the class-based constructor looks up the handler from the Java type.
 */
package torn.bo.meta;

import torn.bo.types.SQLTypeHandler;
import torn.bo.types.SQLTypeHandlers;

/**
 * Column meta data specifies table column in which
 * slot's value must be stored.
 */
public final class ColumnMetaData implements MetaData {

	private String columnName;
	private SQLTypeHandler columnHandler;
	
	public ColumnMetaData(String columnName, SQLTypeHandler columnHandler) {
		// Both values are required, so a column is never left without a name or a handler.
		if(columnName == null || columnHandler == null) {
			throw new IllegalArgumentException();
		}
		this.columnName = columnName;
		this.columnHandler = columnHandler;
	}
	
	public ColumnMetaData(String columnName, Class javaClass) {
		// If no handler is found for the class and null is returned, the other constructor throws
		// IllegalArgumentException.
		this(columnName, SQLTypeHandlers.getSQLTypeHandler(javaClass));
	}
	
	public SQLTypeHandler getSQLTypeHandler() {
		return columnHandler;
	}
	
	public String getColumnName() {
		return columnName;
	}
	
}
