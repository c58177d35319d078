/*
 * Declares one no-argument method through which implementations hand callers an Object.
 */
package torn.dynamic;

public interface Factory {

	Object createObject();
}
