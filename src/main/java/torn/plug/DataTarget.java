package torn.plug;

/** Named fields that can be written. */
public interface DataTarget {

	void setField(Object id, Object value);

	/** Copies the fields of the source that this target also has. */
	void importData(DataSource source);
}
