package torn.bo.event;

import java.util.EventListener;

/**
 * Interface, ktory poskytuje minimum nutne k priamemu sledovaniu
 * Enity kontajnera a poslucha zmeny vykonane na urovni kontajnerov.<br>
 *
 * Typicky nie je vyuzivana priamo, ale skor posredstvom triedy
 * {@link torn.bo.util.AccessorTracker}.
 */
public interface EntityContainerListener extends EventListener {

  /**
   * Spusta sa po pridani novych entit.
   */
  public void entitiesAdded(EntityContainerEvent ev);

  /**
   * Spusta sa po vymazani entit.
   */
  public void entitiesRemoved(EntityContainerEvent ev);

  /**
   * Spusta sa po zmene hodnot entit.
   */
  public void entitiesChanged(EntityContainerEvent ev);

  /**
   * Spusta sa po zahodeni entit z cache buffra.
   */
  public void entitiesDiscarded(EntityContainerEvent ev);

  /**
   * Spusta sa po zmene obsahu kontajnera.
   */
  public void contentsChanged(EntityContainerEvent ev);

}
