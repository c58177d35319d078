package torn.gui.form;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

import javax.swing.ComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

import torn.gui.AugmentedListModel;

/**
 * A panel of labelled input fields, one per row, each known by an id.
 * <p>
 * Field values: text fields give a String, numeric fields a Number of the class
 * given, date fields a Date; these give null when empty or when the text cannot
 * be parsed. A choice field gives the selected item, a yes/no field a Boolean and
 * a multiple choice field a new mutable Collection of the selected items (null
 * when nothing is selected).
 * <p>
 * Change listeners of a field are told when its value is changed by the user or
 * by <code>setField</code>/<code>clearField</code>; those of a multiple choice
 * field also when its list of items changes. The validators of a field are run
 * when the field is about to lose the keyboard focus; a failing one keeps the
 * focus in the field and its message is shown to the user.
 */
public class StandardForm extends JPanel {
	/**
	 * Maps each field id to its Field. Ids are unique, as addField enforces.
	 */
	private final HashMap fields = new HashMap();
	/**
	 * The next grid row. Each field takes one row, and rows are never reused.
	 */
	private int rowCount = 0;

	public StandardForm() {
		super(new GridBagLayout());
	}

	// -- field creation --

	public void addStringField(Object id, String label, int cols) {
		addStringField(id, label, null, cols);
	}

	/**
	 * @param validator added to the field when not null
	 */
	public void addStringField(Object id, String label, FieldValidator validator, int cols) {
		JTextField text = new JTextField(cols);
		addField(id, label, new TextInput(text, text, null, null), validator);
	}

	/**
	 * A text field with a drop-down list of suggested texts.
	 * @param validator added to the field when not null
	 */
	public void addStringField(Object id, String label, ListModel prompts, FieldValidator validator, int cols) {
		JComboBox combo = new JComboBox(new PromptModel(prompts));
		combo.setEditable(true);
		if (cols > 0) {
			// The prototype sets the combo box width to that of cols letters 'm'.
			combo.setPrototypeDisplayValue(columnsText(cols));
		}
		// The default editor of an editable combo box is a text field, so the cast holds unless
		// the editor is replaced.
		addField(id, label, new TextInput(combo, (JTextComponent)combo.getEditor().getEditorComponent(), null, null), validator);
	}

	public void addDateField(Object id, String label, DateFormat format, int cols) {
		JTextField text = new JTextField(cols);
		addField(id, label, new TextInput(text, text, null, format), null);
	}

	public void addNumericField(Object id, String label, Class numberClass, int cols) {
		addNumericField(id, label, numberClass, null, cols);
	}

	/**
	 * @param numberClass Number or a subclass with a constructor taking a String
	 * @param validator added to the field when not null
	 */
	public void addNumericField(Object id, String label, Class numberClass, FieldValidator validator, int cols) {
		if (!Number.class.isAssignableFrom(numberClass)) {
			throw new IllegalArgumentException("Not a Number class: " + numberClass.getName());
		}
		Constructor constructor;
		try {
			// Number itself has no String constructor, so BigDecimal parses for it. Any other
			// class must have its own String constructor.
			constructor = (numberClass == Number.class ? BigDecimal.class : numberClass).getConstructor(new Class[] { String.class });
		}
		catch (NoSuchMethodException e) {
			throw new IllegalArgumentException("Cannot parse text into " + numberClass.getName());
		}
		JTextField text = new JTextField(cols);
		text.setHorizontalAlignment(JTextField.TRAILING);
		addField(id, label, new TextInput(text, text, constructor, null), validator);
	}

	/**
	 * @param selectedIndex the item selected initially and after <code>clearField</code>;
	 *        -1 or an index out of the model's range selects nothing
	 */
	public void addChoiceField(Object id, String label, ComboBoxModel model, int selectedIndex) {
		addField(id, label, new ChoiceInput(new JComboBox(model), selectedIndex), null);
	}

	public void addYesNoField(Object id, String label) {
		addField(id, label, new YesNoInput(new JCheckBox()), null);
	}

	public void addMultipleChoiceField(Object id, String label, ListModel items, int rows, int cols) {
		JList list = new JList(items);
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// At least one row is visible, even when rows is 0 or negative.
		list.setVisibleRowCount(Math.max(1, rows));
		if (cols > 0) {
			// The width is cols letters 'm' in the list's font, matching columnsText.
			list.setFixedCellWidth(cols * list.getFontMetrics(list.getFont()).charWidth('m'));
		}
		addField(id, label, new MultipleChoiceInput(list), null);
	}

	public void addFieldValidator(Object id, FieldValidator validator) {
		Field field = field(id);
		// One Verifier is installed per field, with the first validator. It reads the validator
		// list at each check, so validators added later count too.
		if (field.validators.isEmpty()) {
			field.text().setInputVerifier(new Verifier(field));
		}
		field.validators.add(validator);
	}

	public void addChangeListener(Object id, ChangeListener listener) {
		field(id).listeners.add(listener);
	}

	// -- field access --

	public Object getField(Object id) {
		return field(id).getContents();
	}

	public void setField(Object id, Object value) {
		field(id).set(value);
	}

	public void clearField(Object id) {
		field(id).set(null);
	}

	public void setFieldEnabled(Object id, boolean enabled) {
		Field field = field(id);
		field.input.setEnabled(enabled);
		field.label.setEnabled(enabled);
	}

	// -- implementation --

	private Field field(Object id) {
		Field field = (Field)fields.get(id);
		if (field == null) {
			throw new IllegalArgumentException("No field " + id);
		}
		return field;
	}

	private void addField(Object id, String label, Field field, FieldValidator validator) {
		// Checked before any component is added, so a duplicate id leaves the layout unchanged.
		if (fields.containsKey(id)) {
			throw new IllegalArgumentException("Duplicate field " + id);
		}
		field.label = new JLabel(label);
		// The label is tied to the focusable component, which for a prompted text field is the
		// combo box's editor.
		field.label.setLabelFor(field.text());

		GridBagConstraints c = new GridBagConstraints();
		// The label goes in column 0, and the input in column 1, which takes all extra width.
		c.gridy = rowCount++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 6);
		add(field.label, c);
		c.gridx = 1;
		c.weightx = 1;
		c.insets = new Insets(2, 0, 2, 2);
		add(field.component, c);

		// Registered before the validator, because addFieldValidator looks the field up by id.
		fields.put(id, field);
		if (validator != null) {
			addFieldValidator(id, validator);
		}
	}

	/**
	 * A text as wide as the given number of text field columns.
	 */
	private static String columnsText(int cols) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < cols; i++) {
			buf.append('m');
		}
		return buf.toString();
	}

	private static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	private abstract static class Field implements FormField {
		/** Added to the form. */
		final JComponent component;
		/** Enabled and disabled. */
		final JComponent input;
		JLabel label;
		final ArrayList validators = new ArrayList();
		final ArrayList listeners = new ArrayList();
		private boolean updating = false;

		Field(JComponent component, JComponent input) {
			this.component = component;
			this.input = input;
		}

		abstract void setContents(Object value);

		/** The component that takes the keyboard focus. */
		JComponent text() {
			return input;
		}

		/**
		 * Compares the values before and after, so one event is sent per real change and none when
		 * they are equal. Events the component fires while being set are held back by updating.
		 */
		void set(Object value) {
			Object old = getContents();
			updating = true;
			try {
				setContents(value);
			}
			finally {
				updating = false;
			}
			if (!equal(old, getContents())) {
				changed();
			}
		}

		void changed() {
			// Inside set, the component's own events are ignored, and set reports the net change
			// once.
			if (updating) return;
			ChangeEvent e = new ChangeEvent(this);
			// Copied so that a listener may add or remove listeners while it is being notified.
			Object[] l = listeners.toArray();
			for (int i = 0; i < l.length; i++) {
				((ChangeListener)l[i]).stateChanged(e);
			}
		}

		void validate() throws FieldValidationException {
			Object[] v = validators.toArray();
			for (int i = 0; i < v.length; i++) {
				((FieldValidator)v[i]).validate(this);
			}
		}
	}

	/**
	 * Text, numeric and date fields.
	 */
	private static class TextInput extends Field implements DocumentListener {
		final JTextComponent text;
		final Constructor numberConstructor;
		final DateFormat dateFormat;

		TextInput(JComponent input, JTextComponent text, Constructor numberConstructor, DateFormat dateFormat) {
			super(input, input);
			this.text = text;
			this.numberConstructor = numberConstructor;
			this.dateFormat = dateFormat;
			text.getDocument().addDocumentListener(this);
		}

		JComponent text() {
			return text;
		}

		public Object getContents() {
			String s = text.getText().trim();
			if (s.length() == 0) return null;
			if (numberConstructor != null) {
				try {
					// A constructor such as Integer(String) throws NumberFormatException, which
					// arrives wrapped in InvocationTargetException. Text that cannot be parsed
					// reads as null.
					return numberConstructor.newInstance(new Object[] { s });
				}
				catch (InvocationTargetException e) {
					return null;
				}
				catch (Exception e) {
					// Any other reflection failure has nothing to do with the text.
					throw new IllegalStateException(e.toString());
				}
			}
			if (dateFormat != null) {
				try {
					// DateFormat.parse may accept a leading date and ignore the text after it.
					return dateFormat.parse(s);
				}
				catch (ParseException e) {
					return null;
				}
			}
			return s;
		}

		void setContents(Object value) {
			String s = "";
			// A Date is shown in the field's format. Any other value is shown by toString, and
			// null as empty text.
			if (value instanceof Date && dateFormat != null) {
				s = dateFormat.format((Date)value);
			}
			else if (value != null) {
				s = value.toString();
			}
			// Keeps the combo box selection in step with the editor text; null clears the
			// selection.
			if (input instanceof JComboBox) {
				((JComboBox)input).setSelectedItem(value == null ? null : s);
			}
			text.setText(s);
		}

		public void insertUpdate(DocumentEvent e) {
			changed();
		}

		public void removeUpdate(DocumentEvent e) {
			changed();
		}

		public void changedUpdate(DocumentEvent e) {
			// attribute changes do not change the text
		}
	}

	private static class ChoiceInput extends Field implements ActionListener {
		final JComboBox combo;
		final int initialIndex;

		ChoiceInput(JComboBox combo, int initialIndex) {
			super(combo, combo);
			this.combo = combo;
			this.initialIndex = initialIndex;
			// The initial item is selected before the listener is added, so construction fires no
			// change event.
			setContents(null);
			combo.addActionListener(this);
		}

		public Object getContents() {
			return combo.getModel().getSelectedItem();
		}

		/** null selects the initial item. */
		void setContents(Object value) {
			ComboBoxModel model = combo.getModel();
			// With -1 or an out-of-range index, null stays selected.
			if (value == null && initialIndex >= 0 && initialIndex < model.getSize()) {
				value = model.getElementAt(initialIndex);
			}
			model.setSelectedItem(value);
		}

		public void actionPerformed(ActionEvent e) {
			changed();
		}
	}

	private static class YesNoInput extends Field implements ItemListener {
		final JCheckBox box;

		YesNoInput(JCheckBox box) {
			super(box, box);
			this.box = box;
			box.addItemListener(this);
		}

		public Object getContents() {
			// Never null. An unchecked box reads as FALSE, so clearing an unchecked box sends no
			// event.
			return Boolean.valueOf(box.isSelected());
		}

		void setContents(Object value) {
			// Only Boolean.TRUE checks the box; null, FALSE or any other value unchecks it.
			box.setSelected(Boolean.TRUE.equals(value));
		}

		public void itemStateChanged(ItemEvent e) {
			changed();
		}
	}

	private static class MultipleChoiceInput extends Field implements ListSelectionListener, ListDataListener {
		final JList list;

		MultipleChoiceInput(JList list) {
			super(new JScrollPane(list), list);
			this.list = list;
			list.addListSelectionListener(this);
			// Only the model present at construction is watched, not one set on the list later.
			list.getModel().addListDataListener(this);
		}

		public Object getContents() {
			ListModel model = list.getModel();
			ArrayList selected = new ArrayList();
			for (int i = 0, n = model.getSize(); i < n; i++) {
				if (list.isSelectedIndex(i)) {
					selected.add(model.getElementAt(i));
				}
			}
			// Returns null, not an empty list, when nothing is selected. A new list is built each
			// call, so set compares by equals, and the order of items matters.
			return selected.isEmpty() ? null : selected;
		}

		void setContents(Object value) {
			// A non-null value that is not a Collection throws ClassCastException.
			Collection items = (Collection)value;
			ListModel model = list.getModel();
			list.clearSelection();
			if (items == null) return;
			// Items missing from the model are ignored, and each matching element is selected
			// once.
			for (int i = 0, n = model.getSize(); i < n; i++) {
				if (items.contains(model.getElementAt(i))) {
					list.addSelectionInterval(i, i);
				}
			}
		}

		public void valueChanged(ListSelectionEvent e) {
			// Only the final event of a mouse drag reports a change.
			if (!e.getValueIsAdjusting()) {
				changed();
			}
		}

		/**
		 * Reported even when no selected item is affected.
		 */
		public void intervalAdded(ListDataEvent e) {
			changed();
		}

		public void intervalRemoved(ListDataEvent e) {
			changed();
		}

		public void contentsChanged(ListDataEvent e) {
			changed();
		}
	}

	/**
	 * The model of the suggestions of a text field: the prompts and the current text.
	 */
	private static class PromptModel extends AugmentedListModel implements ComboBoxModel {
		private Object selected;

		PromptModel(ListModel prompts) {
			// There are no extra items; this subclass only adds a current selection on top of the
			// prompts.
			super(prompts, new Object[0]);
		}

		public Object getSelectedItem() {
			return selected;
		}

		public void setSelectedItem(Object item) {
			selected = item;
			// (-1, -1) tells the combo box that the selection changed, not the items.
			fireContentsChanged(this, -1, -1);
		}
	}

	/**
	 * Runs the field's validators before the field gives up the focus.
	 */
	private static class Verifier extends InputVerifier {
		private final Field field;

		Verifier(Field field) {
			this.field = field;
		}

		/**
		 * verify stays silent; only shouldYieldFocus shows the message, so calling verify alone
		 * never opens a dialog.
		 */
		public boolean verify(JComponent c) {
			try {
				field.validate();
				return true;
			}
			catch (FieldValidationException e) {
				return false;
			}
		}

		public boolean shouldYieldFocus(JComponent c) {
			try {
				field.validate();
				return true;
			}
			catch (FieldValidationException e) {
				// Shows the validator's message as an error, and returning false keeps the focus
				// in the field.
				JOptionPane.showMessageDialog(c, e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}
	}
}
