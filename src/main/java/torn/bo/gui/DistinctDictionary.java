package torn.bo.gui;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DatabaseOperation;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityContainerListener;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotType;
import torn.util.Disposable;
import torn.util.DisposableEventListener;

/**
 * This factory creates list model that 
 * contains distinct values of specified field 
 * of a container. 
 */
public class DistinctDictionary {

	/**
	 * Create list model which contains values of 
	 * given field from given container. 
	 * @throws IllegalArgumentException Is thrown when the specified slot is not a field slot.
	 */
	public static ListModel createDistinctDictionary(EntityContainer container, Object slotId) {
		EntityMetaData meta = container.getMetaData();
		// An unknown slot id also fails here with IllegalArgumentException, thrown by
		// getSlotIndex.
		if(meta.getSlotMetaData(slotId).getType() != SlotType.FIELD) {
			throw new IllegalArgumentException("Cannot create distinct dictionary based on non-field slot");
		}
		return new Dictionary(container, slotId);
	}
	
	/**
	 * List model that loads the distinct values on first read and afterwards only appends values
	 * seen in container events; it stays registered with the container until dispose is called.
	 */
	private static class Dictionary extends AbstractListModel 
			implements EntityContainerListener, DisposableEventListener, Disposable {
			
		private EntityContainer container;
		private Object slotId;
		private ArrayList items;
		
		public Dictionary(EntityContainer container, Object slotId) {
			this.container = container;
			this.slotId = slotId;
			// Null means "not loaded yet"; getSize and getElementAt trigger the database load on
			// first access.
			items = null;
			container.addEntityContainerListener(this);
		}
		
		public int getSize() {
			if(items == null) {
				update();			
			}
			return items.size();
		}
	
		public Object getElementAt(int index) {
			if(items == null) {
				update();
			}
			return items.get(index);
		}
		
		public void entitiesAdded(EntityContainerEvent e) {
			handleObjectsChanged(e.involvedEntities());
		}
		
		public void entitiesRemoved(EntityContainerEvent e) {
			/* removed entity might be the one that had some attribute that 
			   became distinct because of it and when removed should be removed
			   from our list as well. Unfortunately we have no original value :-) 
			*/
		}
		
		public void entitiesChanged(EntityContainerEvent e) {
			handleObjectsChanged(e.involvedEntities());
		}
		
		public void entitiesDiscarded(EntityContainerEvent e) {
			// does not influence us
		}
		
		public void contentsChanged(EntityContainerEvent e) {
			// Drop the cache so the next read reloads everything from the database.
			items = null;
			fireContentsChanged(this, 0, Integer.MAX_VALUE);
		}

		private void update() {
			if(items == null) {
				items = new ArrayList();
			} else {
				items.clear();
			}
			try {
				loadDistinct(container, slotId, items);
			} catch(DBException e) {
			}
		}
		
		private void handleObjectsChanged(Collection entities) {
			// Nothing loaded yet, so there is nothing to merge; the first read will query all
			// values anyway.
			if(items == null) {
				return;
			}
			// New values are only appended, so the added interval runs from sizeBefore to
			// sizeAfter - 1, e.g. 3 items plus 2 new ones fires interval 3..4.
			int sizeBefore = getSize();
			for(Iterator i = entities.iterator(); i.hasNext(); ) {
				Entity obj = (Entity)i.next();
				Object value = obj.getField(slotId);
				// Nulls are skipped to match the query's IS NOT NULL, and contains keeps the list
				// distinct at the cost of a linear scan per entity.
				if(value != null && !items.contains(value)) {
					items.add(value);
				}	
			}
			int sizeAfter = getSize();
			if(sizeAfter > sizeBefore) {
				fireIntervalAdded(this, sizeBefore, sizeAfter - 1);
			}
		}
		
		/**
		 * Until this runs the container keeps a reference to this model and keeps sending it
		 * events.
		 */
		public void dispose() {
			container.removeEntityContainerListener(this);
		}
	
	}

	/**
	 * Collect distinct values of given field from given container.
	 *
	 * @param container Container to take values from.
	 * @param slotId identifier of the field value of which we are interested in 
	 * @param collected Collection where the values are saved.
	 */
	private static void loadDistinct(final EntityContainer container, final Object slotId, final Collection collected) throws DBException {
		
		container.getModule().execute(new DatabaseOperation() {
			public Object run(ConnectionContext ctx) throws SQLException {
				EntityMetaData meta = container.getMetaData();
				String columnName = meta.getColumnName(meta.getSlotIndex(slotId));
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT DISTINCT ");
				sql.append(columnName);
				sql.append(" FROM ");
				sql.append(meta.getTableName());
				sql.append(" WHERE ");
				sql.append(columnName);
				sql.append(" IS NOT NULL");
				ResultSet results = ctx.executeQuery(sql.toString());
				try {
					while(results.next()) {
						// The query selects a single column, so the value is always at result
						// index 1.
						Object value = meta.getSQLTypeHandler(meta.getSlotIndex(slotId)).extract(results, 1);
						if(value != null) {
							collected.add(value);
						}
					}
				} finally {
					// Closed in finally so the result set is released even when extraction throws.
					results.close();
				}
				return null;
			}
		});
		
	}


}
