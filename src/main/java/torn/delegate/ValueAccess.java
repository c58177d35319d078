package torn.delegate;

/** Read and write access to one value. */
public interface ValueAccess {

	Object get();

	/**
	 * Implementations decide whether null is an accepted value.
	 */
	void set(Object value);
}
