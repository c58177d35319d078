/*
 * Connects a perspective to its listeners and to Swing views. Subclasses call the fire methods,
 * which build a PerspectiveEvent only when a listener is registered. The table and list models
 * register themselves on the shared listenerList when they are built and turn each perspective
 * event into the matching Swing model event. The table model also watches containers reached
 * through its column accessors, and it hands all rows to a SmartUploader once per content reset.
 * disposeOf detaches a model from the listener list.
 */
package torn.bo;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import torn.bo.addins.SmartUploader;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.PerspectiveEvent;
import torn.bo.event.PerspectiveListener;
import torn.bo.util.AccessorTracker;
import torn.util.DisposableEventListener;
import torn.util.ListenerList;

/** Useful implementation of <code>Perspective</code>.
  @see Perspective
  */
    
public abstract class AbstractPerspective extends Perspective
{
  /**
   * The list model returns the error object from these settings when an entity cannot be fetched.
   */
  private static final BOSettings settings = BOSettings.getDefaultSettings();

  /**
   * Both model classes add themselves here through addDisposable and remove themselves in dispose.
   */
  protected final ListenerList listenerList = new ListenerList(true);
  
  public void addPerspectiveListener (PerspectiveListener p)
    {
      listenerList.add(p);
    }

  public void removePerspectiveListener (PerspectiveListener p)
    {
      listenerList.remove(p);
    }

  protected void fireEntitiesAdded (int i0, int i1)
    {
      // When there are no listeners the index array and the event are never built.
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher, 
          new PerspectiveEvent (this, PerspectiveEvent.ENTITIES_ADDED, rangeOf(i0, i1)));
    }
    
  /**
   * The array is sorted in place, so the caller's array comes back reordered; null is passed on
   * unsorted.
   */
  protected void fireEntitiesAdded (int[] i)
    {
      if (i != null)
        Arrays.sort(i);
      
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher,
          new PerspectiveEvent (this, PerspectiveEvent.ENTITIES_ADDED, i));
    }
    
  protected void fireEntitiesRemoved (int i0, int i1)
    {
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher,
          new PerspectiveEvent (this, PerspectiveEvent.ENTITIES_REMOVED, rangeOf(i0, i1)));
    }
    
  protected void fireEntitiesRemoved (int[] i)
    {
      if (i != null)
        Arrays.sort(i);
        
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher,
          new PerspectiveEvent (this, PerspectiveEvent.ENTITIES_REMOVED, i));
    }
    
  protected void fireEntitiesChanged (int[] i)
    {
      if (i != null)
        Arrays.sort(i);
        
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher,
          new PerspectiveEvent (this, PerspectiveEvent.ENTITIES_CHANGED, i));
    }

  protected void fireContentsChanged ()
    {
      if (listenerList.isEmpty() == false)
        listenerList.dispatchEvent (
          PerspectiveEvent.dispatcher,
          new PerspectiveEvent (this, PerspectiveEvent.CONTENTS_CHANGED, null));
    }

  /**
   * Builds the inclusive index run from i0 to i1, e.g. (3, 5) gives {3, 4, 5}; i1 == i0 - 1 gives
   * an empty array, and a smaller i1 makes the array size negative and throws.
   */
  private static int[] rangeOf (int i0, int i1)
    {
      int[] r = new int[i1 - i0 + 1];
      
      for (int i = 0; i < r.length; ++i)
        r[i] = i0 + i;
        
      return r;
    }
    
    
//
// Support for Swing models
//
    
  public TableModel createTableModel (ColumnMapping[] columns)
    {
      return new PerspectiveTableModel (this, columns);
    }
    
  public ListModel createListModel()
    {
      return new PerspectiveListModel (this);
    }
    
  /**
   * Any other TableModel is rejected with IllegalArgumentException; disposing stops the model from
   * getting further perspective events.
   */
  public void disposeOf (TableModel model)
    {
      if (!(model instanceof PerspectiveTableModel))
        {
        throw new IllegalArgumentException ("Argument must be a model created using this perspetive");
        }
        
      ((PerspectiveTableModel) model).dispose();
    }
    
  public void disposeOf (ListModel model)
    {
      if (!(model instanceof PerspectiveListModel))
        {
        throw new IllegalArgumentException ("Argument must be a model created using this perspetive");
        }
        
      ((PerspectiveListModel) model).dispose();
    }

//
// static
//

  protected static class PerspectiveTableModel 
    extends AbstractTableModel implements PerspectiveListener, DisposableEventListener
  {
    /**
     * Column metadata is copied into parallel arrays indexed by column number, so later lookups
     * don't go back to the ColumnMapping objects.
     */
    public PerspectiveTableModel (AbstractPerspective perspective, ColumnMapping[] columns)
      {
        this.perspective = perspective;
        this.tracker = null;
        this.fireSmartUploader = true;
        
        int n = columns.length;
        accessors = new Accessor [n];
        classes = new Class [n];
        names =  new String [n];
        editable = new boolean [n];
        
        for (int i = accessors.length-1; i >= 0; --i)
          {
          ColumnMapping c = columns[i];
          accessors[i] = c.getAccessor();
          classes[i] = c.getColumnClass();
          names[i] = c.getColumnName();
          editable[i] = c.isEditable();
          }
          
        // The model starts getting perspective events as soon as it is built and keeps getting
        // them until dispose removes it.
        perspective.listenerList.addDisposable(this);

        installAccessorTracker();
        
        // A null uploader is allowed; handleSmartUploader then does nothing.
        uploader = SmartUploader.createUploader (perspective.getContainer(), accessors);
      }

    /**
     * Called from getRowCount and getValueAt; it fetches every entity of the perspective and
     * passes them to the uploader in one call. The flag is cleared only after upload succeeds, so
     * a DBException leaves it set and the next call tries again. An empty perspective returns
     * early with the flag still set, so the upload runs once rows appear.
     */
    private void handleSmartUploader()
      {
        if (fireSmartUploader && uploader != null)
          {
          int n = perspective.size();
          
          if (n == 0) return;
          
          try
            {
              // may throw exceptions
            Entity[] a = new Entity[n];
            
            for (int i = 0; i < n; ++i)
              a[i] = perspective.get(i);
              
            uploader.upload(a);
            
            fireSmartUploader = false;
            }
          catch (DBException e)
            {
            }
          }
      }
      
    public void dispose ()
      {
        if (tracker != null)
          tracker.dispose();
        perspective.listenerList.remove(this);
      }

    private void installAccessorTracker ()
      {
        // The tracker reports changes in the containers reached by the column accessors; this
        // listener turns them into an update of every row.
        tracker = new AccessorTracker (perspective.getContainer(), new AccessorTracker.Listener()
          {
            public void update (EntityContainer container, EntityContainerEvent event, Collection indx)
              {
                  // only changes in other containers reached through accessors are reported here

                if (container != perspective.getContainer()  
                    &&
                    indx.isEmpty() == false
                    &&
                    perspective.size() > 0)   // no rows to update: a row sorter refuses the range 0..-1
                  {
                    // The value of i becomes the column of the TableModelEvent, and -1 equals
                    // TableModelEvent.ALL_COLUMNS. With indx = {2} the event covers rows 0..size-1
                    // in column 2; with two or more indices it covers all columns.
                    int i = -1;
                    
                    if (indx.size() == 1)
                      i = ((Integer)indx.iterator().next()).intValue();
                    
                    fireTableChanged ( new TableModelEvent (
                        PerspectiveTableModel.this, 
                        0, 
                        perspective.size()-1, 
                        i, 
                        TableModelEvent.UPDATE ) );
                  }
                  
              }
          });
          
        // Each column's accessor is registered, so the tracker watches every container any column
        // reads through.
        for (int i = 0; i < accessors.length; ++i)
          tracker.addAccessor(accessors[i]);
      }
      
  // TableModel interface
  
    public Object getValueAt (int row, int column)
      {
        // The upload runs before the first read, so later cell reads can find data already loaded.
        handleSmartUploader();
      
        try
          {
          Entity encap =perspective.get(row);

          return accessors[column].get (encap);
          }
        catch (DBException e)
          {
          // A failed fetch shows as a null cell instead of an exception thrown into the view.
          return null;
          }
      }
      
    /**
     * Errors are ignored and no table event is fired here, so the view refreshes only when the
     * perspective reports a change.
     */
    public void setValueAt (Object value, int row, int column)
      {
        try
          {
          Entity encap = perspective.get(row);

          accessors[column].set (encap, value);
          }
        catch (DBException e)
          {
          // dont care
          }
      }
      
    public int getRowCount()
      {
        handleSmartUploader();
        return perspective.size();
      }

    public int getColumnCount()
      {
        return accessors.length;
      }

    public String getColumnName (int i)
      {
        return names [i];
      }

    public Class getColumnClass (int i)
      {
        return classes [i];
      }

    public boolean isCellEditable (int row, int col)
      {
        return editable [col];
      }
      
  // PerspectiveListener interface
  
    public void entitiesAdded (PerspectiveEvent e)
      {
        // A continuous run of indices maps to a row insert; a scattered set falls back to a full
        // data change, because one Swing event can describe only one range.
        if (e.areIndicesContinuous())
          fireTableRowsInserted (e.getFirstIndex(), e.getLastIndex());
        else
          fireTableDataChanged();
      }
      
    public void entitiesRemoved (PerspectiveEvent e)
      {
        if (e.areIndicesContinuous())
          fireTableRowsDeleted (e.getFirstIndex(), e.getLastIndex());
        else
          fireTableDataChanged();
      }
      
    public void entitiesChanged (PerspectiveEvent e)
      {
        // Updates the whole span from the first to the last index, including rows in between that
        // did not change.
        fireTableRowsUpdated(e.getFirstIndex(), e.getLastIndex());
      }
      
    public void contentsChanged (PerspectiveEvent e)
      {
        // Resetting the flag makes the next row count or cell read upload the new contents.
        fireSmartUploader = true;
        fireTableDataChanged();
      }
      
  //
  
    final Accessor[] accessors;
    final String[] names;
    final Class[] classes;
    final boolean[] editable;
    AccessorTracker tracker;
    private SmartUploader uploader;
    /**
     * True while the current contents still need to be passed to the uploader.
     */
    private boolean fireSmartUploader;
    final AbstractPerspective perspective;
  }
  
//
// static
//

  protected static class PerspectiveListModel 
    extends AbstractListModel implements PerspectiveListener, DisposableEventListener
  {
    /**
     * Registers for perspective events at once; the caller must pass the model to disposeOf to
     * unregister it.
     */
    public PerspectiveListModel (AbstractPerspective perspective)
      {
        this.perspective = perspective;
        perspective.listenerList.addDisposable(this);
      }

    public void dispose ()
      {
        perspective.listenerList.remove(this);
      }
      
  //
  
    public int getSize()
      {
        return perspective.size();
      }
           
    public Object getElementAt (int i)
      {
        try
          {
          return perspective.get(i);
          }
        catch (DBException e)
          {
          // A failed fetch returns the shared error object instead of throwing, so the list shows
          // a placeholder item.
          return settings.getErrorObject();
          }
      }
      
  // PerspectiveListener interface
  
    public void entitiesAdded (PerspectiveEvent e)
      {
        // Scattered indices can't form one interval, so the whole list is reported changed, with
        // Integer.MAX_VALUE as an open upper bound.
        if (e.areIndicesContinuous())
          fireIntervalAdded (this, e.getFirstIndex(), e.getLastIndex());
        else
          fireContentsChanged (this, 0, Integer.MAX_VALUE);
      }
      
    public void entitiesRemoved (PerspectiveEvent e)
      {
        if (e.areIndicesContinuous())
          fireIntervalRemoved (this, e.getFirstIndex(), e.getLastIndex());
        else
          fireContentsChanged (this, 0, Integer.MAX_VALUE);
      }
      
    public void entitiesChanged (PerspectiveEvent e)
      {
        fireContentsChanged(this, e.getFirstIndex(), e.getLastIndex());
      }

    public void contentsChanged (PerspectiveEvent e)
      {
        fireContentsChanged (this, 0, Integer.MAX_VALUE);
      }
      
  //
  
    private final AbstractPerspective perspective;
  }


}
