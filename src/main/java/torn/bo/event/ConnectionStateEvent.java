package torn.bo.event;

import java.util.EventObject;

import torn.bo.DatabaseModule;
import torn.util.EventDispatcher;

/**
 * Udalost zachytavajuca zmeny v stave pripojenia Business Object servera.
 */
public class ConnectionStateEvent extends EventObject {

  /**
   * Vygeneruje sa, ked je pripojenie otvorene a je mozne vykonavat cinnosti so serverom.
   */
  public static final int CONNECTION_ACTIVATED = 1;

  /**
   * Vygeneruje sa, ked pripojenie k serveru nie je momentalne mozne.
   */
  public static final int CONNECTION_LOST = 2;

  /**
   * Vyzia sa, ked sa zacne s pokusmi o obnovenie spojenia.
   */
  public static final int RECONNECTING_STARTED = 3;

  /**
   * Vyzia sa, ked pokusy o obnovenie spojenia boli neuspesne.
   */
  public static final int RECONNECTING_FAILED = 4;

  private int type;

  public ConnectionStateEvent(DatabaseModule module, int eventType) {
    super(module);
    if (eventType < CONNECTION_ACTIVATED || eventType > RECONNECTING_FAILED) {
      throw new IllegalArgumentException();
    }
    this.type = eventType;
  }

  /**
   * Vrati typ udalosti.
   */
  public int getType() {
    return type;
  }

  /**
   * EventDispatcher.
   */
  public final static EventDispatcher dispatcher = new EventDispatcher() {
    public void dispatchEvent(Object listener, EventObject ev) {
      ConnectionStateListener lis = (ConnectionStateListener)listener;
      ConnectionStateEvent pev = (ConnectionStateEvent)ev;
      switch (pev.getType()) {
        case CONNECTION_ACTIVATED:
          lis.connectionActivated(pev);
          break;
        case CONNECTION_LOST:
          lis.connectionLost(pev);
          break;
        case RECONNECTING_STARTED:
          lis.reconnectingStarted(pev);
          break;
        case RECONNECTING_FAILED:
          lis.reconnectingFailed(pev);
          break;
      }
    }
  };
}
