package torn.bo;

/**
 * This exception signals an illegal operation has been performed.
 */
public class IllegalOperationException extends RuntimeException {

    public IllegalOperationException() {
    }

    public IllegalOperationException(String msg) {
        super(msg);
    }
}
