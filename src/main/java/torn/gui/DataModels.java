package torn.gui;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class DataModels {
	private DataModels() {
	}

	/**
	 * Returns a combo box model holding the given items; the first item is selected.
	 */
	public static ComboBoxModel createComboBoxModel(Object[] items) {
		return new DefaultComboBoxModel(items);
	}
}
