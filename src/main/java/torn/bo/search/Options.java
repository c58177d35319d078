/*
 * Immutable pair of text-matching flags, whole-value match and case-insensitivity, passed to
 * criteria when building conditions.
 */
package torn.bo.search;

public class Options {
	private final boolean fullMatch;
	private final boolean ignoreCase;

	public Options(boolean fullMatch, boolean ignoreCase) {
		this.fullMatch = fullMatch;
		this.ignoreCase = ignoreCase;
	}

	public final boolean fullMatch() {
		return fullMatch;
	}

	public final boolean ignoreCase() {
		return ignoreCase;
	}
}
