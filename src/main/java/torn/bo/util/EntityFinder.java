/*
 * Lookup of an Entity by key; FinderUtils implementations return null for missing keys.
 */
package torn.bo.util;

import torn.bo.Entity;

public interface EntityFinder {

	public Entity findByKey( Object key );
	
	}
