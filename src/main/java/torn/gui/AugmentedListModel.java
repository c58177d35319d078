package torn.gui;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list model showing some extra items followed by the elements of a base model.
 * Changes of the base model are passed on with the indices shifted by the number
 * of extra items. The model listens to the base only while it has listeners itself.
 */
public class AugmentedListModel extends AbstractListModel {
	private final ListModel base;
	private final Object[] extraItems;

	private final ListDataListener baseListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			fireIntervalAdded(AugmentedListModel.this, shift(e.getIndex0()), shift(e.getIndex1()));
		}

		public void intervalRemoved(ListDataEvent e) {
			fireIntervalRemoved(AugmentedListModel.this, shift(e.getIndex0()), shift(e.getIndex1()));
		}

		public void contentsChanged(ListDataEvent e) {
			fireContentsChanged(AugmentedListModel.this, shift(e.getIndex0()), shift(e.getIndex1()));
		}
	};

	public AugmentedListModel(ListModel base, Object[] extraItems) {
		this.base = base;
		// Copied so that later changes to the caller's array cannot change the size without an
		// event.
		this.extraItems = extraItems.clone();
	}

	/**
	 * Negative indices, such as the -1 used for a selection change, pass unchanged. Other indices
	 * move past the extra items: base index 0 with 2 extras becomes 2.
	 */
	int shift(int index) {
		return index < 0 ? index : index + extraItems.length;
	}

	public int getSize() {
		return extraItems.length + base.getSize();
	}

	public Object getElementAt(int index) {
		return index < extraItems.length ? extraItems[index] : base.getElementAt(index - extraItems.length);
	}

	/**
	 * The base listener is added before the first listener and removed after the last, so the base
	 * holds no reference to an unobserved model.
	 */
	public void addListDataListener(ListDataListener l) {
		if (listenerList.getListenerCount() == 0) {
			base.addListDataListener(baseListener);
		}
		super.addListDataListener(l);
	}

	public void removeListDataListener(ListDataListener l) {
		super.removeListDataListener(l);
		if (listenerList.getListenerCount() == 0) {
			base.removeListDataListener(baseListener);
		}
	}
}
