package torn.bo;

import javax.swing.ListModel;
import javax.swing.table.TableModel;

import torn.bo.event.PerspectiveListener;
import torn.util.Disposable;

public abstract class Perspective implements Disposable {

  public static class Property extends torn.util.Enum {

    protected Property(String name){
      super(name);
    }
  }

  /**
   *  The value under this key indicates which objects should be included
   *  in this data perspective.
   */
  public static final Property FILTER = new Property("FILTER");


  /**
   *  The value under this key describes the kind of data that is needed.
   */
  public static final Property CONTENT = new Property("CONTENT");


  /**
   *  This property should be used when optimizations for very large datasets are needed.
   */
  public static final Property LARGE_DATASET_OPTIMIZATIONS = new Property("LARGE_DATASET_OPTIMIZATIONS");


  /**
   *  Listener for entity data that is transferred asynchronously.
   */
  public static final Property ASYNCHRONOUS_DATA_TRANSFER_LISTENER = new Property("ASYNCHRONOUS_DATA_TRANSFER_LISTENER");


  public abstract EntityContainer getContainer();

  public abstract void setProperty(Property property, Object value);

  /**
   *  Returns all available data in the perspective. Caution: may be slow
   *  since many data may be available.
   */
  public abstract Entity[] getAll() throws DBException;

  public abstract Object[] getKeys() throws DBException;

  public abstract int size();
  public abstract int sizeImpl() throws DBException;

  public abstract Object getKey(int index);
  public abstract Object getKeyImpl(int index) throws DBException;

  public abstract Entity get(int index) throws DBException;

  public abstract int indexOfByKey(Object key) throws DBException;

  public abstract int indexOf(Entity entity) throws DBException;

  public abstract ListModel createListModel();

  public abstract TableModel createTableModel(ColumnMapping[] mapping);

  public abstract void disposeOf(ListModel model);

  public abstract void disposeOf(TableModel model);

  public abstract void addPerspectiveListener(PerspectiveListener listener);

  public abstract void removePerspectiveListener(PerspectiveListener listener);

  public abstract void dispose();

  /**
   *  Determines whether there are new objects, not yet saved to the data source,
   *  that match the filter and should be added to the perspective.
   *
   *  @return the array of new objects matching the filter that should be added to the perspective
   */
  public abstract Entity[] checkForNewEntities() throws DBException;
}
