package torn.bo.log;

import java.io.PrintStream;

/**
 * Log writes messages to a PrintStream, System.out by default.
 * <p>
 * After setting a new PrintStream, messages can be written
 * to the log using "sql" or "write" methods.
 */
public class Log {

	private static PrintStream logger = System.out;

	/**
	 * Sets the current log stream to the given stream.
	 */
	public static void setLogger(PrintStream stream) {
		logger = stream;
	}

	/**
	 * Writes a message that should contain an SQL statement.
	 */
	public static void sql(String sql) {
		if(logger != null) {
			logger.println("[EXECUTING SQL] " + sql);
		}
	}

	/**
	 * Writes the given message to the current log stream.
	 */
	public static void write(String message) {
		if(logger != null) {
			logger.println(message);
		}
	}

	/**
	 * Tests whether the logging is turned on.
	 */
	public static boolean isOn() {
		return logger != null;
	}

}
