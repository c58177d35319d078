package torn.gui.form;

/**
 * Thrown by a FieldValidator; the message is meant for the user.
 */
public class FieldValidationException extends Exception {
	public FieldValidationException(String message) {
		super(message);
	}
}
