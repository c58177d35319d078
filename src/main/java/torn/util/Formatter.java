package torn.util;

/** Turns an object into the text shown for it. */
public interface Formatter {

	String format(Object o);
}
