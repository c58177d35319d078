package torn.bo.event;

import java.util.EventObject;

import torn.bo.EntityHolder;
import torn.util.EventDispatcher;

/**
 * Trieda pre udalosti z entity holderov.
 */
public class EntityHolderEvent extends EventObject {

  /**
   * Oznacuje udalosti tykajuce sa vsetkych stlpcov.
   */
  public static final Object ALL_FIELDS = "ALL-FIELDS";

  /**
   * Zmena hodnot stlpcov.
   */
  public static final int FIELDS_CHANGED = 1;

  /**
   * Zmena obsahu.
   */
  public static final int CONTENT_CHANGED = 2;

  private final int type;
  private final Object field;

  public EntityHolderEvent(EntityHolder holder, int type, Object field) {
    super(holder);
    this.type = type;
    this.field = field;
  }

  /**
   * Vrati typ udalosti.
   */
  public int getType() {
    return type;
  }

  /**
   * Vrati sledovany stlpec.
   */
  public Object getField() {
    return field;
  }

  /**
   * Zisti, ci udalost tyka zadaneho stlpca.
   */
  public boolean isFieldInvolved(Object column) {
    return (field == ALL_FIELDS) || field.equals(column);
  }

  /**
   * EventDispatcher.
   */
  public final static EventDispatcher dispatcher = new EventDispatcher() {
    public void dispatchEvent(Object listener, EventObject ev) {
      EntityHolderListener lis = (EntityHolderListener)listener;
      EntityHolderEvent ce = (EntityHolderEvent)ev;
      switch (ce.getType()) {
        case FIELDS_CHANGED:
          lis.fieldsChanged(ce);
          break;
        case CONTENT_CHANGED:
          lis.contentChanged(ce);
          break;
      }
    }
  };
}
