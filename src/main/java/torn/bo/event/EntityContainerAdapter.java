/*
 * Supplies empty bodies for the EntityContainerListener callbacks, so a listener can extend it and
 * override only the container events it handles.
 */
package torn.bo.event;

/**
 * Ulativilite trieda podporujuca EntityContainerListener.
 */
public class EntityContainerAdapter implements EntityContainerListener {

  public void entitiesAdded(EntityContainerEvent ev) {
  }

  public void entitiesRemoved(EntityContainerEvent ev) {
  }

  public void entitiesChanged(EntityContainerEvent ev) {
  }

  public void entitiesDiscarded(EntityContainerEvent ev) {
  }

  public void contentsChanged(EntityContainerEvent ev) {
  }

}
