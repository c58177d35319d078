/*
 * Gives a Condition a display name: matching, WHERE-clause building and the emptiness check go
 * straight to the wrapped condition, while toString returns only the name, so lists show the
 * label.
 */
package torn.bo.search;

import torn.bo.Condition;
import torn.bo.Entity;

public class NamedCondition implements Condition {
	private final String name;
	private final Condition condition;

	public NamedCondition(String name, Condition condition) {
		this.name = name;
		this.condition = condition;
	}

	public int fits(Entity entity, boolean strictMode) {
		return condition.fits(entity, strictMode);
	}

	public String getWhereClause(String table) {
		return condition.getWhereClause(table);
	}

	public boolean isEmpty() {
		return condition.isEmpty();
	}

	public String toString() {
		return name;
	}
}
