/*
 * Enum with exactly two instances, so they can be compared by identity; other() flips LEFT and
 * RIGHT.
 */
package torn.bo;

public final class Side extends torn.util.Enum {

  public static final Side LEFT = new Side("LEFT");
  public static final Side RIGHT = new Side("RIGHT");

  private Side(String name){
    super(name);
  }

  public Side other() {
    return this == LEFT ? RIGHT : LEFT;
  }
}
