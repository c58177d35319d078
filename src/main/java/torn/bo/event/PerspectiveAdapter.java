/*
 * Gives empty bodies for the PerspectiveListener callbacks, letting a subclass override just the
 * perspective events it handles.
 */
package torn.bo.event;

/**
 * Java adapter triedy podporujucej PerspectiveListener.
 */
public class PerspectiveAdapter implements PerspectiveListener {

  public void entitiesAdded(PerspectiveEvent ev) {
  }

  public void entitiesRemoved(PerspectiveEvent ev) {
  }

  public void entitiesChanged(PerspectiveEvent ev) {
  }

  public void contentsChanged(PerspectiveEvent ev) {
  }

}
