package torn.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * A collection that holds its elements weakly: an element that is
 * referenced only from here is garbage-collected and leaves the collection.
 * The backing collection keeps the references.
 */
public class WeakCollection {

	private final Collection backing;
	private final ReferenceQueue queue = new ReferenceQueue();

	public WeakCollection(Collection backing) {
		this.backing = backing;
	}

	public synchronized void add(Object o) {
		expunge();
		backing.add(new WeakReference(o, queue));
	}

	/** Removes one occurrence of the element. */
	public synchronized void remove(Object o) {
		expunge();
		for(Iterator it = backing.iterator(); it.hasNext();) {
			Object element = ((WeakReference)it.next()).get();
			if( element != null && element.equals(o) ) {
				it.remove();
				return;
			}
		}
	}

	/**
	 * Iterates over the elements alive now. The iterator works on a copy,
	 * so the collection may be changed during the iteration.
	 */
	public synchronized Iterator iterator() {
		expunge();
		ArrayList elements = new ArrayList(backing.size());
		for(Iterator it = backing.iterator(); it.hasNext();) {
			Object element = ((WeakReference)it.next()).get();
			if( element != null )
				elements.add(element);
		}
		return Collections.unmodifiableList(elements).iterator();
	}

	private void expunge() {
		Object ref;
		while( (ref = queue.poll()) != null )
			backing.remove(ref);
	}
}
