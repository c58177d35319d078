package torn.dynamic;

/** A reflective creation or call that failed. */
public class DynamicInvocationException extends RuntimeException {

	public DynamicInvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
