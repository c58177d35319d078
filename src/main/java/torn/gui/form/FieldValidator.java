package torn.gui.form;

public interface FieldValidator {
	/**
	 * Checks the field's contents.
	 * @throws FieldValidationException with a message for the user if the contents are not acceptable
	 */
	public void validate(FormField field) throws FieldValidationException;
}
