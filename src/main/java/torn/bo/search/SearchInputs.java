/*
 * Supplies SearchInput objects that each add one width-8 field to a StandardForm under the given
 * name and caption; date and numeric inputs are built anew per call around the passed format or
 * class.
 */
package torn.bo.search;

import java.text.DateFormat;

import torn.gui.form.StandardForm;

public class SearchInputs
{
    private static final SearchInput stringInput = new SearchInput()
    {
        public void install(StandardForm form, Object name, String caption)
        {
            form.addStringField(name, caption, 8);
        }
    };

    public static SearchInput dateInput(final DateFormat dateFormat)
    {
        return new SearchInput()
        {
            public void install(StandardForm form, Object name, String caption)
            {
                form.addDateField(name, caption, dateFormat, 8);
            }
        };
    }

    public static SearchInput numericInput(final Class numericClass)
    {
        return new SearchInput()
        {
            public void install(StandardForm form, Object name, String caption)
            {
                form.addNumericField(name, caption, numericClass, 8);
            }
        };
    }

    /**
     * Every call returns the one shared instance, which is possible because it keeps no per-call
     * state.
     */
    public static SearchInput stringInput()
    {
        return stringInput;
    }
}
