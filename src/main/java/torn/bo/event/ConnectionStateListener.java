package torn.bo.event;

import java.util.EventListener;

/**
 * Interface pre pocuvanie stavu pripojenia k Business Object serveru.
 */
public interface ConnectionStateListener extends EventListener {

   void connectionActivated(ConnectionStateEvent ev);

   void connectionLost(ConnectionStateEvent ev);

   void reconnectingStarted(ConnectionStateEvent ev);

   void reconnectingFailed(ConnectionStateEvent ev);

}
