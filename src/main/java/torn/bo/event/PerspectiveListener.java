package torn.bo.event;

import java.util.EventListener;

/**
 * Interface, ktory poskytuje minimum nutne k priamemu sledovaniu
 * Entity Perspektivy a poslucha zmeny vykonane na urovni perspektiv.<br>
 */
public interface PerspectiveListener extends EventListener {

  /**
   * Spusta sa po pridani novych entit.
   */
  public void entitiesAdded(PerspectiveEvent ev);

  /**
   * Spusta sa po vymazani entit.
   */
  public void entitiesRemoved(PerspectiveEvent ev);

  /**
   * Spusta sa po zmene hodnot entit.
   */
  public void entitiesChanged(PerspectiveEvent ev);

  /**
   * Spusta sa po zmene obsahu perspektivy.
   */
  public void contentsChanged(PerspectiveEvent ev);

}
