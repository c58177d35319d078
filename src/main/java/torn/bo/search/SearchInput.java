/*
 * Places an input on a form under a given field key and description.
 */
package torn.bo.search;

import torn.gui.form.StandardForm;

public interface SearchInput {
	public void install(StandardForm form, Object fieldId, String description);
}
