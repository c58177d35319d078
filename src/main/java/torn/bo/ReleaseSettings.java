/*
 * Compile-time constant flag: Java inlines it into using classes, so changing it needs them
 * recompiled.
 */
package torn.bo;

public final class ReleaseSettings {

  public static final boolean assertOn = true;

}
