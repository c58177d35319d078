/*
 * Contract for one search field: it is installed on a form and then read back as a Condition under
 * the given Options; invalid input raises FieldValidationException.
 */
package torn.bo.search;

import torn.bo.Condition;
import torn.gui.form.FieldValidationException;
import torn.gui.form.StandardForm;

public interface SearchCriterion {
	public void install(StandardForm form);
	public void clear(StandardForm form);
	public Condition getCondition(StandardForm form, Options options) throws FieldValidationException;
	public void setEnabled(StandardForm form, boolean enabled);
	public boolean hasTextInput();
}
