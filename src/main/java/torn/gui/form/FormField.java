package torn.gui.form;

/**
 * A field of a form as seen by its validators.
 */
public interface FormField {
	/**
	 * Returns the field's current value, null when the field is empty.
	 */
	public Object getContents();
}
