/*
 * Builds a combo box model on top of an existing ListModel. Size and items are read directly from
 * the source list, and its change events are re-fired with the combo model as source. The
 * selection is stored separately from the list. The combo subscribes to the source only while it
 * has listeners of its own, and does so through a proxy that holds it weakly, so the source list
 * alone does not keep it reachable.
 */
package torn.bo.search;

import java.lang.ref.WeakReference;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import torn.bo.DBException;
import torn.bo.Entity;

final class PackageUtils {
	public static ComboBoxModel createComboBoxModel(ListModel list) {
		return new ComboModel(list);
	}
	
	/**
	 * Forwards events to a weakly held listener and detaches itself from the model once that
	 * listener is gone.
	 */
	private static class ListDataListenerProxy implements ListDataListener {
		final ListModel model;
		final WeakReference ref;
		
		ListDataListenerProxy(ListModel model, ListDataListener listener) {
			this.model = model;
			this.ref = new WeakReference(listener);
		}
		
		/**
		 * Returns null and unsubscribes this proxy from the source once the target has been
		 * garbage collected, so a dead proxy is dropped on the next event.
		 */
		ListDataListener getTarget() {
			ListDataListener listener = (ListDataListener)ref.get();
			
			if (listener != null) {
				return listener;
			} else {
				model.removeListDataListener(this);				
			}
			
			return null;
		}
		
		public void intervalAdded(ListDataEvent e) {
			ListDataListener l = getTarget();
			if (l != null) { l.intervalAdded(e); }
		}

		public void intervalRemoved(ListDataEvent e) {
			ListDataListener l = getTarget();
			if (l != null) { l.intervalRemoved(e); }
		}

		public void contentsChanged(ListDataEvent e) {
			ListDataListener l = getTarget();
			if (l != null) { l.contentsChanged(e); }
		}		
	}	
	
	private static class ComboModel extends AbstractListModel implements ComboBoxModel, ListDataListener {
		private final ListModel list;
		private final ListDataListenerProxy proxy;
		private Object selectedItem;

		public ComboModel(ListModel list) {
			this.list = list;
			proxy = new ListDataListenerProxy(list, this);
		}

		public void contentsChanged(ListDataEvent e) {
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}

		public void intervalAdded(ListDataEvent e) {
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}

		public void setSelectedItem(Object anObject) {
			this.selectedItem = anObject;
			// Indices of -1 report a selection change rather than a change to a range of items, as
			// Swing combo models do.
			fireContentsChanged(this, -1, -1);
		}

		public Object getSelectedItem() {
			// Non-Entity values, including null, are returned as stored.
			if (selectedItem == null || !(selectedItem instanceof Entity)) {
				return selectedItem;
			}

			Entity entity = (Entity) selectedItem;

			// A discarded entity is swapped for a fresh lookup by its key; the result is stored,
			// so later reads return it directly while it stays current.
			if (entity.getState() == Entity.DISCARDED) {
				try {
					selectedItem = entity.getContainer().getByKey(entity.getKey(),false);
				}
				catch (DBException e) {
					// A failed lookup clears the selection instead of passing the error on.
					selectedItem = null;
				}
			}

			return selectedItem;
		}

		public int getSize() {
			return list.getSize();
		}

		public Object getElementAt(int index) {
			return list.getElementAt(index);
		}

		/**
		 * Adds the list data listener to be notified upon changes.
		 */
		public void addListDataListener(ListDataListener l) {
			if (listenerList.getListenerCount() == 0) {
				// attach listener before 1st supplied listener
				list.addListDataListener(proxy);
			}

			super.addListDataListener(l);
		}

		/**
		 * Removes the list data listener.
		 */
		public void removeListDataListener(ListDataListener l) {
			super.removeListDataListener(l);

			if (listenerList.getListenerCount() == 0) {
				// remove listener after last supplied listener
				list.removeListDataListener(proxy);
			}
		}
	}


}
