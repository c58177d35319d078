package torn.bo.event;

import java.util.EventObject;

import torn.util.EventDispatcher;

/**
 * Class PerspectiveEvent.
 */
public class PerspectiveEvent extends EventObject {

  /**
   * Pridane nove prvky do Perspektivy.
   */
  public static final int ENTITIES_ADDED = 1;

  /**
   * Vymazane prvky z Perspektivy.
   */
  public static final int ENTITIES_REMOVED = 2;

  /**
   * Zmenene vlastnosti jedneho alebo viacero prvkov.
   */
  public static final int ENTITIES_CHANGED = 3;

  /**
   * Vygeneruje sa v pripade zmeny obsahu, ktora nie je optimalizovana.
   */
  public static final int CONTENTS_CHANGED = 10;

  private final int type;
  private final int[] indices;

  public PerspectiveEvent(Object perspective, int eventType) {
    this(perspective, eventType, null);
  }

  public PerspectiveEvent(Object perspective, int eventType, int[] indices) {
    super(perspective);
    this.type = eventType;
    this.indices = indices;
  }

  /**
   * Vrati typ udalosti.
   */
  public int getType() {
    return type;
  }

  /**
   * Vrati najnizsi z indeksov prvkov tykajucich sa udalosti. Ked je udalost aktualna pre vsetky prvky,
   * je indexy nezahrnuje, a teda vrati 0.
   */
  public int getFirstIndex() {
    return indices == null ? 0 : indices[0];
  }

  /**
   * Vrati najvyssi z indeksov prvkov tykajucich sa udalosti. Ked je udalost aktualna pre vsetky prvky,
   * je indexy nezahrnuje, a teda vrati Integer.MAX_VALUE.
   */
  public int getLastIndex() {
    return indices == null ? Integer.MAX_VALUE : indices[indices.length - 1];
  }

  /**
   * Vrati pole s indexami prvkov ktych sa udalost tyka alebo <b>null</b>, ak tyka vsetkych prvkov.
   */
  public int[] getIndices() {
    return indices;
  }

  /**
   * Zisti, ci zoznam indexov tvori continualny interval alebo nie.
   */
  public boolean areIndicesContinuous() {
    if (indices == null || indices.length < 2) {
      return true;
    }
    for (int i = 1; i < indices.length; i++) {
      if (indices[i] != indices[i - 1] + 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * EventDispatcher.
   */
  public static final EventDispatcher dispatcher = new EventDispatcher() {
    public void dispatchEvent(Object listener, EventObject ev) {
      PerspectiveListener lis = (PerspectiveListener)listener;
      PerspectiveEvent pev = (PerspectiveEvent)ev;
      switch (pev.getType()) {
        case ENTITIES_ADDED:
          lis.entitiesAdded(pev);
          break;
        case ENTITIES_REMOVED:
          lis.entitiesRemoved(pev);
          break;
        case ENTITIES_CHANGED:
          lis.entitiesChanged(pev);
          break;
        case CONTENTS_CHANGED:
          lis.contentsChanged(pev);
          break;
      }
    }
  };
}
