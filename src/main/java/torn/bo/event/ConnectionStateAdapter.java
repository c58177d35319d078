/*
 * Gives empty bodies for the ConnectionStateListener callbacks, so a subclass overrides only the
 * connection events it needs.
 */
package torn.bo.event;

/**
 * Ulativilite trieda podporujuca ConnectionStateListener.
 */
public class ConnectionStateAdapter implements ConnectionStateListener {

  public void connectionActivated(ConnectionStateEvent ev) {
  }

  public void connectionLost(ConnectionStateEvent ev) {
  }

  public void reconnectingStarted(ConnectionStateEvent ev) {
  }

  public void reconnectingFailed(ConnectionStateEvent ev) {
  }

}
