package torn.util;

import java.util.EventListener;

/**
 * A listener that unregisters itself in <code>dispose()</code>. A ListenerList
 * made with <code>ListenerList(true)</code> holds such listeners weakly.
 */
public interface DisposableEventListener extends EventListener, Disposable {
}
