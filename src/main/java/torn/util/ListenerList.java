package torn.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Listeners of an event source. A listener may be registered under a Class tag;
 * <code>dispatchEvent(dispatcher, tag, ev)</code> reaches only the listeners
 * registered under that very tag, in order of registration.
 * Dispatch works on a copy of the list, so a listener may add or remove
 * listeners (itself too) while an event is being dispatched.
 */
public class ListenerList {

	/**
	 * When true, listeners that are DisposableEventListeners (GUI models, entity
	 * holder handlers) are held through weak references: such a listener that is
	 * dropped without dispose() can still be garbage-collected, and its entry
	 * leaves the list then. Other listeners are always held strongly.
	 */
	private final boolean weak;

	private final ArrayList entries = new ArrayList();

	public ListenerList() {
		this(false);
	}

	public ListenerList(boolean weak) {
		this.weak = weak;
	}

	public void add(EventListener listener) {
		add(listener, null);
	}

	public synchronized void add(EventListener listener, Class key) {
		boolean weakEntry = weak && listener instanceof DisposableEventListener;
		entries.add(new Entry(listener, key, weakEntry));
	}

	public void addDisposable(DisposableEventListener listener) {
		add(listener, null);
	}

	/** Removes one registration of the listener; does nothing if there is none. */
	public synchronized void remove(EventListener listener) {
		for(Iterator it = entries.iterator(); it.hasNext();) {
			Object l = ((Entry)it.next()).get();
			if( l == null ) {
				it.remove();
			} else if( l == listener ) {
				it.remove();
				return;
			}
		}
	}

	public synchronized boolean isEmpty() {
		for(Iterator it = entries.iterator(); it.hasNext();) {
			if( ((Entry)it.next()).get() == null )
				it.remove();
		}
		return entries.isEmpty();
	}

	/** Dispatches the event to every listener, whatever its tag. */
	public void dispatchEvent(EventDispatcher dispatcher, EventObject ev) {
		Object[] listeners = listeners(null, true);
		for(int i = 0; i < listeners.length; i++)
			dispatcher.dispatchEvent(listeners[i], ev);
	}

	/** Dispatches the event to the listeners registered under the key. */
	public void dispatchEvent(EventDispatcher dispatcher, Class key, EventObject ev) {
		Object[] listeners = listeners(key, false);
		for(int i = 0; i < listeners.length; i++)
			dispatcher.dispatchEvent(listeners[i], ev);
	}

	private synchronized Object[] listeners(Class key, boolean all) {
		ArrayList result = new ArrayList(entries.size());
		for(Iterator it = entries.iterator(); it.hasNext();) {
			Entry entry = (Entry)it.next();
			Object l = entry.get();
			if( l == null )
				it.remove();
			else if( all || entry.key == key )
				result.add(l);
		}
		return result.toArray();
	}

	private static class Entry {
		final Object listener; // the listener, or a WeakReference to it
		final Class key;
		final boolean weak;

		Entry(EventListener listener, Class key, boolean weak) {
			this.listener = weak ? new WeakReference(listener) : (Object)listener;
			this.key = key;
			this.weak = weak;
		}

		Object get() {
			return weak ? ((WeakReference)listener).get() : listener;
		}
	}
}
