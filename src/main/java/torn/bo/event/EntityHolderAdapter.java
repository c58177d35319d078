/*
 * Empty EntityHolderListener callbacks; subclasses override only the ones they need.
 */
package torn.bo.event;

/**
 * Java adapter pre EntityHolderListener.
 */
public class EntityHolderAdapter implements EntityHolderListener {

  public void fieldsChanged(EntityHolderEvent ev) {
  }

  public void contentChanged(EntityHolderEvent ev) {
  }

}
