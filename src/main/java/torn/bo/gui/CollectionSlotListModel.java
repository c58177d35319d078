/*
 * A Swing list model that shows the entries of one collection slot of a target entity. It keeps
 * only their keys and looks each entity up in the collection's container when it is asked for. It
 * listens to two containers: the target entity's container and the container the slot refers to.
 * Events from the target container reload the keys at once or mark them stale through needsUpdate.
 * Events from the collection container only repaint the rows they involve. Nothing is shown until
 * setCollection runs, and setEmptyCollection or dispose detach both listeners.
 */
package torn.bo.gui;

import java.util.ArrayList;

import javax.swing.AbstractListModel;

import torn.bo.BOSettings;
import torn.bo.DBException;
import torn.bo.Entity;
import torn.bo.EntityCollection;
import torn.bo.EntityContainer;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityContainerListener;
import torn.bo.util.BOUtils;
import torn.util.Disposable;
import torn.util.DisposableEventListener;

public class CollectionSlotListModel extends AbstractListModel implements EntityContainerListener,
    DisposableEventListener, Disposable {

  private BOSettings settings = BOSettings.getDefaultSettings();
  /**
   * Keys of the collection entries in collection order; getElementAt resolves them against
   * collectionContainer on every call.
   */
  private ArrayList keyList = new ArrayList();

  private EntityContainer targetEntityContainer;
  private EntityContainer collectionContainer;
  private Object targetObjectKey;
  private Object collectionSlot;
  /**
   * Set after a content change of the target container; keyList is then empty and is rebuilt by
   * updateList on the next getSize or getElementAt.
   */
  private boolean needsUpdate;

  /**
   * Vytvori model bez obsahu, ktory je specifikovany volanim setCollection().
   */
  public CollectionSlotListModel() {
  }

  /**
   * Vytvori model pre dynamicke zobrazenie obsahu specifickej kolekcie.
   */
  public CollectionSlotListModel(Entity targetObject, Object slotID) {
    setCollection(targetObject, slotID);
  }

  /**
   * Spravi z kolekcie Model nul sizovy a notifyuje pocuvajucich alebo nic sa nedeje
   * ak uz je zoznam null sized.
   */
  public void setEmptyCollection() {
    // Read before clear() empties keyList, so a model that is already empty fires no event.
    boolean changed = keyList.size() != 0;
    clear();
    if (changed) {
      fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }
  }

  /**
   * Leaves targetObjectKey null, which makes every listener method return early until
   * setCollection is called again.
   */
  private void clear() {
    if (targetEntityContainer != null) {
      targetEntityContainer.removeEntityContainerListener(this);
      targetEntityContainer = null;
    }
    if (collectionContainer != null) {
      collectionContainer.removeEntityContainerListener(this);
      collectionContainer = null;
    }
    targetObjectKey = null;
    collectionSlot = null;
    keyList.clear();
  }

  /**
   * Nastavi kolekciu pre ktoru ma model zobrazovat obsah.
   */
  public void setCollection(Entity object, Object kolSlot) {
    EntityContainer container = object.getContainer();
    // The listener moves only when the container differs, so repeated calls for entities of one
    // container do not register this model twice.
    if (container != targetEntityContainer) {
      if (targetEntityContainer != null) {
        targetEntityContainer.removeEntityContainerListener(this);
      }
      container.addEntityContainerListener(this);
      targetEntityContainer = container;
    }

    // Entries of the slot live in the container named by the slot metadata, resolved through the
    // module of the target's container.
    EntityContainer collContainer = BOUtils.getReferencedContainer(container.getModule(), object.getMetaData().getSlotMetaData(kolSlot));
    if (collContainer != collectionContainer) {
      if (collectionContainer != null) {
        collectionContainer.removeEntityContainerListener(this);
      }
      collContainer.addEntityContainerListener(this);
      collectionContainer = collContainer;
    }

    targetObjectKey = object.getKey();
    collectionSlot = kolSlot;
    EntityCollection collection = object.getCollection(kolSlot);

    keyList.clear();
    int collSize = collection.size();
    for (int i = 0; i < collSize; i++) {
      keyList.add(collection.getKey(i));
    }
    // The keys were just read, which cancels any pending delayed reload.
    needsUpdate = false;
    fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }

  /**
   * Uvolni vsetky nahromadene resources.
   */
  public void dispose() {
    clear();
  }

  public void entitiesAdded(EntityContainerEvent ev) {
  }

  public void entitiesRemoved(EntityContainerEvent ev) {
    if (targetObjectKey == null) {
      return;
    }
    // Only removal of the target entity itself matters here; removals in the collection container
    // leave the key list as it is.
    if (ev.getSource() == targetEntityContainer) {
      if (ev.isInvolvedByKey(targetObjectKey)) {
        setEmptyCollection();
      }
    }
  }

  public void entitiesChanged(EntityContainerEvent ev) {
    if (targetObjectKey == null) {
      return;
    }
    // A change of the target entity may change its collection, so the keys are reloaded at once;
    // events from the other container concern the collection members.
    if (ev.getSource() == targetEntityContainer) {
      if (ev.isInvolvedByKey(targetObjectKey)) {
        updateImmediately();
      }
    }
    else {
      hadleCollectionContainerChange(ev);
    }
  }

  public void entitiesDiscarded(EntityContainerEvent ev) {
    entitiesChanged(ev);
  }

  private void hadleCollectionContainerChange(EntityContainerEvent ev) {
    // While a reload is pending, keyList is empty and there is nothing to match.
    if (needsUpdate) {
      return;
    }
    int involvedCount = 0, involvement = -1, size = keyList.size();
    for (int i = 0; i < size; i++) {
      if (ev.isInvolvedByKey(keyList.get(i))) {
        involvedCount++;
        involvement = i;
      }
    }
    if (involvedCount == 0) {
      return;
    }
    // Example: with keys [a, b, c], an event that involves only b fires a change for index 1,
    // while one that involves a and c fires 0..2.
    if (involvedCount == 1) {
      fireContentsChanged(this, involvement, involvement);
    }
    else {
      fireContentsChanged(this, 0, keyList.size() - 1);
    }
  }

  public void contentsChanged(EntityContainerEvent ev) {
    if (targetObjectKey == null) {
      return;
    }
    if (ev.getSource() == targetEntityContainer) {
      // The target's collection may have changed, so reading it is put off until Swing next asks
      // for the size or an element.
      updateDelayed();
    }
    else {
      if (!needsUpdate) {
        fireContentsChanged(this, 0, keyList.size() - 1);
      }
    }
  }

  /**
   * Resetuje kolekciu a nastavi flag na oznacenie ze update je nevyhnutny
   */
  private void updateDelayed() {
    keyList.clear();
    needsUpdate = true;
    fireContentsChanged(this, 0, Integer.MAX_VALUE);
  }

  /**
   * Priamym updatom sa snazi prenacitat zoznam objektov.
   */
  private void updateImmediately() {
    try {
      EntityCollection collection = targetEntityContainer.getByKey(targetObjectKey).getCollection(collectionSlot);
      keyList.clear();
      int size = collection.size();
      for (int i = 0; i < size; i++) {
        keyList.add(collection.getKey(i));
      }
      // Integer.MAX_VALUE as the end index covers the whole list, since its length may have
      // changed.
      fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }
    catch (DBException toe) {
      // If the target entity cannot be read, the model detaches and reports itself empty.
      clear();
      fireContentsChanged(this, 0, Integer.MAX_VALUE);
    }
  }

  /**
   * Prenacita zoznam objektov.
   */
  private void updateList() throws DBException {
    EntityCollection collection = targetEntityContainer.getByKey(targetObjectKey).getCollection(collectionSlot);
    keyList.clear();
    int size = collection.size();
    for (int i = 0; i < size; i++) {
      keyList.add(collection.getKey(i));
    }
    needsUpdate = false;
    collection.getAll();
  }

  public int getSize() {
    if (targetObjectKey == null) {
      return 0;
    }
    try {
      if (needsUpdate) {
        updateList();
      }
      return keyList.size();
    }
    catch (DBException e) {
      // A failed lazy reload detaches the model, which then reports size 0.
      clear();
    }
    return 0;
  }

  public Object getElementAt(int index) {
    if (targetObjectKey == null) {
      throw new IndexOutOfBoundsException("index : " + index + ", size : 0");
    }
    try {
      if (needsUpdate) {
        updateList();
      }
      // A lookup failure returns the settings' error object instead of throwing.
      return collectionContainer.getByKey(keyList.get(index));
    }
    catch (DBException e) {
      return settings.getErrorObject();
    }
  }

}
