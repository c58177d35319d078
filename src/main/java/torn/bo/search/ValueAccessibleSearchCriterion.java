/*
 * A search criterion whose value can be read from and written to a StandardForm.
 */
package torn.bo.search;

import torn.gui.form.StandardForm;

public interface ValueAccessibleSearchCriterion extends SearchCriterion
{
    Object getValue(StandardForm form);

    void setValue(StandardForm form, Object value);
}
