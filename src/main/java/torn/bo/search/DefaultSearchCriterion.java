/*
 * Base search criterion that stores its value in a StandardForm field under its own key object.
 * Clearing, enabling, reading and writing all go to the form under that key; the enabled flag is
 * also kept locally.
 */
package torn.bo.search;

import torn.gui.form.StandardForm;

public abstract class DefaultSearchCriterion implements ValueAccessibleSearchCriterion {
	/**
	 * Each instance gets a fresh object, so form keys never clash between criteria even though
	 * they all print the same text.
	 */
	protected final Object fieldId = createSymbol();
	protected boolean enabled = true;
	protected boolean hasTextInput = false;
	
	static Object createSymbol() {
		return new Object() {
			public String toString() {
				return "SEARCH$SYMBOL";
			}
		};
	}
	
	public DefaultSearchCriterion(boolean hasTextInput) {
		this.hasTextInput = hasTextInput;
	}

	public void clear(StandardForm form) {
		form.clearField(fieldId);
	}

	public void setEnabled(StandardForm form, boolean enabled) {
		this.enabled = enabled;
		form.setFieldEnabled(fieldId, enabled);
	}

	public boolean hasTextInput() {
		return hasTextInput;
	}

	public Object getValue(StandardForm form) {
		return form.getField(fieldId);
	}

	public void setValue(StandardForm form, Object value) {
		form.setField(fieldId,value);
	}

}
