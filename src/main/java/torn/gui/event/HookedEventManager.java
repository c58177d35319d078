package torn.gui.event;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayList;

/**
 * An AWT event queue that asks the registered EventHooks before it posts and
 * before it dispatches each event. An application installs it with
 * <code>Toolkit.getDefaultToolkit().getSystemEventQueue().push(new HookedEventManager())</code>.
 * The hooks are global: they are shared by all instances.
 */
public class HookedEventManager extends EventQueue {
	private static final ArrayList hooks = new ArrayList();

	public HookedEventManager() {
	}

	/**
	 * Answers whether a HookedEventManager is the system event queue now,
	 * i.e. whether registered hooks are consulted.
	 */
	public static boolean isInstalled() {
		return Toolkit.getDefaultToolkit().getSystemEventQueue() instanceof HookedEventManager;
	}

	/**
	 * Registers the hook; registering it again has no effect.
	 */
	public static void registerEventHook(EventHook hook) {
		synchronized (hooks) {
			if (!hooks.contains(hook)) {
				hooks.add(hook);
			}
		}
	}

	/**
	 * Removes the hook; a hook that is not registered is ignored.
	 */
	public static void removeEventHook(EventHook hook) {
		synchronized (hooks) {
			hooks.remove(hook);
		}
	}

	private static EventHook[] getHooks() {
		synchronized (hooks) {
			return (EventHook[])hooks.toArray(new EventHook[hooks.size()]);
		}
	}

	public void postEvent(AWTEvent e) {
		EventHook[] h = getHooks();
		for (int i = 0; i < h.length; i++) {
			if (!h[i].eventPosted(e)) return;
		}
		super.postEvent(e);
	}

	protected void dispatchEvent(AWTEvent e) {
		EventHook[] h = getHooks();
		for (int i = 0; i < h.length; i++) {
			if (!h[i].eventDispatched(e)) return;
		}
		super.dispatchEvent(e);
	}
}
