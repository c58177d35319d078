package torn.util;

import java.util.EventObject;

/** Delivers an event to one listener by calling the listener's method for it. */
public interface EventDispatcher {

	void dispatchEvent(Object listener, EventObject ev);
}
