package torn.plug;

import java.util.Collection;

/** Named fields that can be read. */
public interface DataSource {

	/** The ids of the fields. */
	Collection getFields();

	Object getField(Object id);
}
