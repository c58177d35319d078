package torn.util;

/**
 * Base of the hand-written enumerations: each value is a single constant
 * instance, so values are compared with <code>==</code>.
 */
public abstract class Enum {

	private final String name;

	protected Enum(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
