/*
 * These tests check Swing models outside of perspectives. CollectionSlotListModel and
 * CollectionSlotTableModel show one entity's collection slot, here a department's employees, and
 * DistinctDictionary lists the distinct values of one emp field. Each test changes entities,
 * commits, rolls back or flushes caches, and then checks both the model's content and the exact
 * events its listeners got. Two tests put the table model under a JTable row sorter, where it must
 * keep its events consistent across reloads.
 */
package torn.bo.gui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.junit.Test;

import torn.bo.ColumnMapping;
import torn.bo.DbFixture;
import torn.bo.DeletionMode;
import torn.bo.Entity;
import torn.bo.tools.AccessorGenerator;

/** Swing models over a collection slot of one entity and over distinct column values. */
public class SwingModelTest extends DbFixture {

	/** The list events a model sent, as "TYPE:INDEX0..INDEX1". */
	static class ListRecorder implements ListDataListener {
		final List events = new ArrayList();

		public void intervalAdded(ListDataEvent e) { record("added", e); }
		public void intervalRemoved(ListDataEvent e) { record("removed", e); }
		public void contentsChanged(ListDataEvent e) { record("changed", e); }

		private void record(String type, ListDataEvent e) {
			events.add(type + ":" + e.getIndex0() + ".." + e.getIndex1());
		}

		/**
		 * Returns the events since the last call and clears the list, so each assertion is checked
		 * against one step alone.
		 */
		List take() {
			List taken = new ArrayList(events);
			events.clear();
			return taken;
		}
	}

	static List list(String[] items) {
		return Arrays.asList(items);
	}

	static List names(ListModel model) {
		List names = new ArrayList();
		for(int i = 0; i < model.getSize(); i++) names.add(((Entity) model.getElementAt(i)).getField("name"));
		return names;
	}

	@Test
	public void listModelFollowsTheCollectionOfItsEntity() throws Exception {
		Entity research = depts.getByKey(key(1));
		CollectionSlotListModel model = new CollectionSlotListModel(research, "employees");
		ListRecorder recorder = new ListRecorder();
		model.addListDataListener(recorder);
		assertEquals(list(new String[] {"Ann", "Bob"}), names(model));

		// Moving Cid into Research adds him to the end of its employee list.
		emps.getByKey(key(12)).getRef("dept").set(research);
		assertEquals(list(new String[] {"Ann", "Bob", "Cid"}), names(model));
		recorder.take();
		emps.getByKey(key(11)).setField("name", "Robert");
		emps.getByKey(key(13)).setField("name", "Dave");
		// Only Bob's rename reaches the model, as row 1; Dan has no department, so his rename
		// gives no event.
		assertEquals(list(new String[] {"changed:1..1"}), recorder.take());

		module.commitChanges();
		module.flushCachedData();
		// After the commit and the flush the list is rebuilt from the database and keeps Robert's
		// committed name.
		assertEquals(list(new String[] {"Ann", "Robert", "Cid"}), names(model));
		recorder.take();
		emps.getByKey(key(10)).setField("name", "Anna");
		assertEquals(list(new String[] {"changed:0..0"}), recorder.take());
		emps.flushCachedData();
		// Flushing the emp container alone reports the whole list, rows 0 to 2, as changed.
		assertEquals(list(new String[] {"changed:0..2"}), recorder.take());
		depts.getByKey(key(1)).delete(DeletionMode.SHALLOW);
		// A shallow delete of the department leaves the model empty.
		assertEquals(0, model.getSize());
	}

	/** A table model of the employees' names (editable) and their departments' names. */
	private CollectionSlotTableModel nameAndDeptModel() {
		AccessorGenerator accessors = new AccessorGenerator(emps);
		return new CollectionSlotTableModel(new ColumnMapping[] {
			new ColumnMapping("Name", accessors.createAccessor("name"), String.class, true),
			new ColumnMapping("Dept", accessors.createAccessor("dept.name"), String.class, false) });
	}

	@Test
	public void tableModelWritesEditableColumnsAndFollowsReferencedContainers() throws Exception {
		CollectionSlotTableModel model = nameAndDeptModel();
		Entity research = depts.getByKey(key(1));
		model.setCollection(research, "employees");
		final List events = new ArrayList();
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events.add(e.getFirstRow() + "," + e.getColumn());
			}
		});
		assertEquals(2, model.getRowCount());
		assertEquals("Bob", model.getValueAt(1, 0));
		assertEquals("Research", model.getValueAt(0, 1));
		assertTrue(model.isCellEditable(1, 0));
		assertFalse(model.isCellEditable(1, 1));

		model.setValueAt("Robert", 1, 0);
		// The write into Bob's row is reported for row 1 across all columns.
		assertEquals(list(new String[] {"1," + TableModelEvent.ALL_COLUMNS}), events);
		module.commitChanges();
		assertEquals("Robert", value("SELECT name FROM emp WHERE id = 11"));

		events.clear();
		research.setField("name", "Labs");
		// Renaming the department reaches column 1 through the referenced dept container.
		assertTrue(events.toString(), events.contains("0,1"));
		assertEquals("Labs", model.getValueAt(1, 1));

		model.getEntityAtRow(0).getRef("dept").set(depts.getByKey(key(2)));
		// Moving Ann to Sales takes her out of Research's collection, so Robert moves up to row 0.
		assertEquals(1, model.getRowCount());
		assertEquals("Robert", model.getValueAt(0, 0));
		model.dispose();
		events.clear();
		research.setField("name", "Lab");
		// After dispose the model gets no more events from its containers.
		assertEquals(new ArrayList(), events);
	}

	@Test
	public void tableModelUnderARowSorterFollowsChangedRowsBeforeAndAfterAReload() throws Exception {
		CollectionSlotTableModel model = nameAndDeptModel();
		model.setCollection(depts.getByKey(key(1)), "employees");
		new JTable(model).setAutoCreateRowSorter(true);
		final List events = new ArrayList();
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) { events.add(e.getFirstRow() + ".." + e.getLastRow()); }
		});
		emps.getByKey(key(10)).setField("name", "Anna");
		emps.getByKey(key(11)).setField("name", "Robert");
		module.commitChanges();
		emps.flushCachedData();
		// Each rename reports its own row, then two events over both rows follow the commit and
		// the flush.
		assertEquals(list(new String[] {"0..0", "1..1", "0..1", "0..1"}), events);

		depts.flushCachedData();
		assertEquals("Robert", model.getValueAt(1, 0));
		events.clear();
		emps.getByKey(key(10)).setField("name", "Ann");
		assertEquals(list(new String[] {"0..0"}), events);

		// Inserted with plain SQL, so the department has no employees.
		sql("INSERT INTO dept VALUES (3, 'Empty')");
		model.setCollection(depts.getByKey(key(3)), "employees");
		emps.flushCachedData();
		depts.getByKey(key(1)).setField("name", "Labs");
		// Under the row sorter the empty model must still take the flush and the rename that
		// follow.
		assertEquals(0, model.getRowCount());
	}

	@Test
	public void distinctDictionaryHoldsTheColumnsValuesAndAddsNewOnes() throws Exception {
		ListModel salaries = DistinctDictionary.createDistinctDictionary(emps, "salary");
		ListRecorder recorder = new ListRecorder();
		salaries.addListDataListener(recorder);
		assertEquals(3, salaries.getSize());
		// Dan's null salary does not count, leaving three values, whose order is not checked.
		assertTrue(new ArrayList(Arrays.asList(new Object[] {key(100), key(200), key(300)})).contains(salaries.getElementAt(0)));

		Entity ann = emps.getByKey(key(10));
		ann.setField("salary", key(200));
		assertEquals(3, salaries.getSize());
		ann.setField("salary", key(150));
		assertEquals(key(150), salaries.getElementAt(3));
		// 200 is already listed, so nothing is added; 150 is new, so it is appended at index 3
		// with one added event.
		assertEquals(list(new String[] {"added:3..3"}), recorder.take());

		module.rollbackChanges();
		module.flushCachedData();
		// Rolling back and flushing rebuilds the dictionary with one event over the whole list,
		// and it returns to three values; dept is a reference and not a field, so it is refused.
		assertEquals(list(new String[] {"changed:0.." + Integer.MAX_VALUE}), recorder.take());
		assertEquals(3, salaries.getSize());
		try {
			DistinctDictionary.createDistinctDictionary(emps, "dept");
			fail();
		} catch(IllegalArgumentException e) { /* not a field */ }
	}
}
