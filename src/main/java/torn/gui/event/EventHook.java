package torn.gui.event;

import java.awt.AWTEvent;

/**
 * Consulted by HookedEventManager for every event; returning false eats the event.
 */
public interface EventHook {
	/**
	 * Called before the event is put in the queue.
	 * @return false to discard the event
	 */
	public boolean eventPosted(AWTEvent e);

	/**
	 * Called before the event is dispatched.
	 * @return false to discard the event
	 */
	public boolean eventDispatched(AWTEvent e);
}
