/*
 * Pairs a key column with an optional key generator. The key generator is null when the
 * one-argument constructor is used.
 */
package torn.bo.meta;

public class KeyMetaData implements MetaData {

	private final ColumnMetaData columnMetaData;
	private final KeyGenerator keyGenerator;
	
	public KeyMetaData(ColumnMetaData columnMetaData) {
		this(columnMetaData, null);
	}
	
	public KeyMetaData(ColumnMetaData columnMetaData, KeyGenerator keyGenerator) {
		this.columnMetaData = columnMetaData;
		this.keyGenerator = keyGenerator;
	}
	
	public final ColumnMetaData getColumnMetaData() {
		return columnMetaData;
	}
	
	public final KeyGenerator getKeyGenerator() {
		return keyGenerator;
	}
	
}
