/*
 * A Swing table model whose rows are the entries of one collection slot of a target entity, in
 * collection order. Its columns come from the ColumnMapping array: each column's accessor reads
 * and writes cell values on the row's entity. Like the list variant, it stores only keys and
 * listens to both the target's container and the collection's container, reloading at once or
 * lazily through needsUpdate. An AccessorTracker over the collection container adds column updates
 * for changes that the tracker reports. clear() only drops the target and its keys; the listeners
 * and the tracker are released only by dispose.
 */
package torn.bo.gui;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import torn.bo.Accessor;
import torn.bo.BOSettings;
import torn.bo.ColumnMapping;
import torn.bo.DBException;
import torn.bo.Entity;
import torn.bo.EntityCollection;
import torn.bo.EntityContainer;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityContainerListener;
import torn.bo.util.AccessorTracker;
import torn.bo.util.BOUtils;
import torn.util.Disposable;
import torn.util.DisposableEventListener;

/**
 * Subklasa triedy Model, ktora je celkom podobna CollectionSlotListModelu, ale je vhodne pouzit priamo
 * vo vytvarani JTables.
 */
public class CollectionSlotTableModel extends AbstractTableModel implements EntityContainerListener,
    DisposableEventListener, Disposable {

  private BOSettings settings = BOSettings.getDefaultSettings();
  private ArrayList keyList = new ArrayList();

  private EntityContainer targetEntityContainer;
  private EntityContainer collectionContainer;
  private Object targetObjectKey;
  private Object collectionSlot;
  private boolean needsUpdate;

  /**
   * The four arrays run in parallel by column index, are filled once by the constructor and fix
   * the column count for the model's lifetime.
   */
  private final Accessor[] accessors;
  private final String[] names;
  private final Class[] classes;
  private final boolean[] editable;

  private AccessorTracker tracker = null;

  /**
   * Vytvori table model so stlpcami podla zadanych mapovani.
   */
  public CollectionSlotTableModel(ColumnMapping[] mappings) {
    int len = mappings.length;
    accessors = new Accessor[len];
    classes = new Class[len];
    names = new String[len];
    editable = new boolean[len];
    for (int i = 0, n = accessors.length; i < n; i++) {
      ColumnMapping map = mappings[i];
      accessors[i] = map.getAccessor();
      classes[i] = map.getColumnClass();
      names[i] = map.getColumnName();
      editable[i] = map.isEditable();
    }
  }

  /**
   * The tracker's callback marks every row as updated, limited to a single column when exactly one
   * changed column is reported.
   */
  private void installAccessorTracker() {
    tracker = new AccessorTracker(collectionContainer, new AccessorTracker.Listener() {
      public void update(EntityContainer container, EntityContainerEvent ev, Collection changedColumns) {
        // Reports for collectionContainer itself are skipped, because this model's own
        // entitiesChanged already fires row updates for them.
        if (needsUpdate || container == collectionContainer || changedColumns.isEmpty() || keyList.isEmpty()) {
          return;
        }
        // The reported columns are Integer indices; for example, {2} yields column 2, while {0, 3}
        // yields TableModelEvent.ALL_COLUMNS.
        int singleColumn = changedColumns.size() == 1 ? ((Integer)changedColumns.iterator().next()).intValue() : TableModelEvent.ALL_COLUMNS;
        fireTableChanged(new TableModelEvent(CollectionSlotTableModel.this, 0, keyList.size() - 1, singleColumn, TableModelEvent.UPDATE));
      }
    });
    // Every column accessor is registered with the tracker.
    for (int i = 0, n = accessors.length; i < n; i++) {
      tracker.addAccessor(accessors[i]);
    }
  }

  /**
   * Nastavi kolekciu pre ktoru ma model zobrazovat obsah.
   */
  public void setCollection(Entity targetObject, Object collectionSlot) {
    EntityContainer container = targetObject.getContainer();
    if (container != targetEntityContainer) {
      if (targetEntityContainer != null) {
        targetEntityContainer.removeEntityContainerListener(this);
      }
      container.addEntityContainerListener(this);
      targetEntityContainer = container;
    }

    EntityContainer collContainer = BOUtils.getReferencedContainer(container.getModule(), targetObject.getMetaData().getSlotMetaData(collectionSlot));
    if (collContainer != collectionContainer) {
      if (collectionContainer != null) {
        collectionContainer.removeEntityContainerListener(this);
      }
      collContainer.addEntityContainerListener(this);
      collectionContainer = collContainer;
      // A tracker is bound to one collection container, so switching containers disposes it and a
      // new one is built below.
      if (tracker != null) {
        tracker.dispose();
        tracker = null;
      }
    }
    // This also runs on the first call, when no tracker exists yet.
    if (tracker == null) {
      installAccessorTracker();
    }

    targetObjectKey = targetObject.getKey();
    this.collectionSlot = collectionSlot;
    EntityCollection collection = targetObject.getCollection(collectionSlot);

    keyList.clear();
    int collSize = collection.size();
    for (int i = 0; i < collSize; i++) {
      keyList.add(collection.getKey(i));
    }
    needsUpdate = false;
    // The row count may have changed, so the whole table is announced as changed.
    fireTableDataChanged();
  }

  /**
   * Spravi z kolekcie Model nul sizovy a notifyuje pocuvajucich alebo nic sa nedeje
   * ak uz je zoznam null sized.
   */
  public void setEmptyCollection() {
    boolean changed = keyList.size() > 0;
    clear();
    if (changed) {
      fireTableDataChanged();
    }
  }

  /**
   * The listeners and the tracker stay attached so that a later setCollection can reuse them;
   * methods that check targetObjectKey ignore events until then.
   */
  private void clear() {
    targetObjectKey = null;
    collectionSlot = null;
    keyList.clear();
  }

  /**
   * Uvolni vsetky nahromadene resources.
   */
  public void dispose() {
    // Full teardown: both container listeners and the tracker are released, so later events no
    // longer reach this model.
    clear();
    if (targetEntityContainer != null) {
      targetEntityContainer.removeEntityContainerListener(this);
      targetEntityContainer = null;
    }
    if (collectionContainer != null) {
      collectionContainer.removeEntityContainerListener(this);
      collectionContainer = null;
    }
    if (tracker != null)  {
      tracker.dispose();
      tracker = null;
    }
  }

  public void entitiesAdded(EntityContainerEvent ev) {
  }

  public void entitiesRemoved(EntityContainerEvent ev) {
    if (targetObjectKey == null) {
      return;
    }
    if (ev.getSource() == targetEntityContainer) {
      // Removing the target entity empties the table and fires a change only if rows were shown.
      if (ev.isInvolvedByKey(targetObjectKey)) {
        setEmptyCollection();
      }
    }
  }

  public void entitiesChanged(EntityContainerEvent ev) {
    if (targetObjectKey == null) {
      return;
    }
    // Changes to the target entity reload its keys at once; events from any other source are
    // matched against the collection rows.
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
    // A pending reload means keyList is empty, so no row can match.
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
    // Example: with keys [a, b, c], an event that involves only b updates row 1, while one that
    // involves two or more keys updates rows 0..2.
    if (involvedCount == 1) {
      fireTableRowsUpdated(involvement, involvement);
    }
    else {
      fireTableRowsUpdated(0, keyList.size() - 1);
    }
  }

  public void contentsChanged(EntityContainerEvent ev) {
    // A content change of the target container defers the reload; the rows are read again by the
    // next row or cell access.
    if (ev.getSource() == targetEntityContainer) {
      updateDelayed();
    }
    else {
      // The size check avoids firing an update for an empty row range.
      if (!needsUpdate && keyList.size() > 0) {
        fireTableRowsUpdated(0, keyList.size() - 1);
      }
    }
  }

  /**
   * Resetuje kolekciu a nastavi flag na oznacenie ze update je nevyhnutny
   */
  private void updateDelayed() {
    keyList.clear();
    needsUpdate = true;
    fireTableDataChanged();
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
      fireTableDataChanged();
    }
    catch (DBException toe) {
      // If the target entity cannot be read, the table becomes empty and announces it.
      clear();
      fireTableDataChanged();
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

  public int getRowCount() {
    if (targetObjectKey == null) {
      return 0;
    }
    try {
      if (needsUpdate) {
        // Lazy reload after a deferred update; a failure clears the model and reports 0 rows.
        updateList();
      }
      return keyList.size();
    }
    catch (DBException e) {
      clear();
    }
    return 0;
  }

  public int getColumnCount() {
    return names.length;
  }

  public String getColumnName(int columnIndex) {
    return names[columnIndex];
  }

  public Class getColumnClass(int columnIndex) {
    return classes[columnIndex];
  }

  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return editable[columnIndex];
  }

  /**
   * The value is written through the column's accessor to the entity found by the row's key; a
   * DBException is caught with no further action.
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    if (targetObjectKey == null) {
      throw new IndexOutOfBoundsException("index : " + rowIndex + ", size : 0");
    }
    try {
      if (needsUpdate) {
        updateList();
      }
      Entity entity = collectionContainer.getByKey(keyList.get(rowIndex));
      accessors[columnIndex].set(entity, aValue);
    }
    catch (DBException e) {
    }
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (targetObjectKey == null) {
      throw new IndexOutOfBoundsException("index : " + rowIndex + ", size : 0");
    }
    try {
      if (needsUpdate) {
        updateList();
      }
      Entity entity = collectionContainer.getByKey(keyList.get(rowIndex));
      return accessors[columnIndex].get(entity);
    }
    catch (DBException e) {
      // A failed lookup shows the settings' error object in the cell instead of throwing.
      return settings.getErrorObject();
    }
  }

  /**
   * Unlike getValueAt, this passes a DBException on to the caller.
   */
  public Entity getEntityAtRow(int row) throws DBException {
    if (targetObjectKey == null) {
      throw new IndexOutOfBoundsException("index : " + row + ", size : 0");
    }
    if (needsUpdate) {
      updateList();
    }
    return collectionContainer.getByKey(keyList.get(row));
  }

}
