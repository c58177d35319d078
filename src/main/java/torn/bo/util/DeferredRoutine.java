/*
 * Callback with no arguments and no result, invoked through run.
 */
package torn.bo.util;

public interface DeferredRoutine {

	public void run();
	
	}
