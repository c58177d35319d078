/*
 * These tests check that perspectives over the emp container follow creation, changes, deletion
 * and rollback, by either a condition or a fixed collection. They also cover the list and table
 * models built on perspectives, the AccessorTracker that renumbers its accessors, and one table
 * model sorted in a JTable. listen records each perspective event as its type and indices, or
 * "all" when no indices are given, so one assertion can check the whole order of events. Swing
 * models are checked through their own listeners, whose event types are the Swing constants.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JTable;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.junit.Test;

import torn.bo.event.EntityContainerEvent;
import torn.bo.event.PerspectiveEvent;
import torn.bo.event.PerspectiveListener;
import torn.bo.tools.AccessorGenerator;
import torn.bo.tools.ConditionGenerator;
import torn.bo.util.AccessorTracker;

/** Filtered and collection perspectives, their list and table models. */
public class PerspectiveTest extends DbFixture {

	static List keys(Perspective p) throws DBException {
		return Arrays.asList(p.getKeys());
	}

	static List list(Object[] a) {
		return Arrays.asList(a);
	}

	/** Records the perspective's events as "type:indices". */
	static List listen(Perspective p) {
		final List events = new ArrayList();
		p.addPerspectiveListener(new PerspectiveListener() {
			void add(PerspectiveEvent e) {
				// Null indices are written as "all", as for the single event that follows a
				// rollback.
				events.add(e.getType() + ":" + (e.getIndices() == null ? "all" : Arrays.toString(e.getIndices())));
			}
			public void entitiesAdded(PerspectiveEvent e) { add(e); }
			public void entitiesRemoved(PerspectiveEvent e) { add(e); }
			public void entitiesChanged(PerspectiveEvent e) { add(e); }
			public void contentsChanged(PerspectiveEvent e) { add(e); }
		});
		return events;
	}

	@Test
	public void filteredPerspectiveFollowsCreatesChangesDeletesAndRollback() throws Exception {
		// Salaries above 150 select Bob (200) and Cid (300); Ann has 100 and Dan has none.
		Condition rich = new ConditionGenerator(emps).greaterThan("salary", key(150));
		Perspective p = emps.createFilteredPerspective(rich, false);
		// The same condition with the same flag gives back the same perspective, while the other
		// flag gives a new one.
		assertSame(p, emps.createFilteredPerspective(rich, false));
		Perspective other = emps.createFilteredPerspective(rich, true);
		assertNotSame(p, other);
		other.dispose();

		AccessorGenerator gen = new AccessorGenerator(emps);
		// Setting CONTENT to these accessors makes loading the perspective also load each member's
		// department and projects.
		p.setProperty(Perspective.CONTENT, new Accessor[] {gen.createAccessor("dept.name"), gen.createAccessor("projects")});
		List events = listen(p);
		assertEquals(list(new Object[] {key(11), key(12)}), keys(p));
		// the content is preloaded: the employees' departments and projects
		assertNotNull(depts.getCachedByKey(key(1)));
		assertNotNull(depts.getCachedByKey(key(2)));
		assertNotNull(projects.getCachedByKey(key(20)));
		assertNull(depts.getCachedByKey(key(3)));

		Entity bob = p.get(0), cid = p.get(1);
		assertEquals(key(11), bob.getKey());
		assertEquals(1, p.indexOf(cid));
		// A key that is not in the perspective gives -1.
		assertEquals(-1, p.indexOfByKey(key(10)));

		Entity eve = emps.create();              // no salary yet: does not fit
		eve.setField("salary", key(500));       // now it does: added at the end
		emps.getByKey(key(10)).setField("salary", key(400));
		cid.setField("name", "Cyd");
		bob.setField("salary", key(50));
		cid.delete();
		// Entries are compared in the order of the changes, and their indices trace the list: Eve
		// joins at 2 and Ann at 3, Cid's rename touches 1, then Bob and then Cid each leave from
		// 0.
		assertEquals(list(new Object[] {"1:[2]", "1:[3]", "3:[1]", "2:[0]", "2:[0]"}), events);
		assertEquals(list(new Object[] {eve.getKey(), key(10)}), keys(p));
		assertEquals(1, p.indexOfByKey(key(10)));

		events.clear();
		module.rollbackChanges();
		// The rollback arrives as a single event with no indices, and afterwards the perspective
		// holds its first members again with Cid's old name.
		assertEquals(list(new Object[] {"10:all"}), events);
		assertEquals(list(new Object[] {key(11), key(12)}), keys(p));
		assertEquals("Cid", p.get(1).getField("name"));
	}

	@Test
	public void checkForNewEntitiesFindsOnlyCreatedOnesThatCameToFit() throws Exception {
		ConditionGenerator gen = new ConditionGenerator(emps);
		// The condition looks through each employee's dept reference at that department's name.
		Condition inX = gen.accessedObjectConforms(new AccessorGenerator(emps).createAccessor("dept"),
			new ConditionGenerator(depts).equal("name", "X"));
		Perspective p = emps.createFilteredPerspective(inX, false);
		List events = listen(p);
		assertEquals(0, p.size());
		Entity sales = depts.getByKey(key(2));
		Entity eve = emps.create();
		eve.getRef("dept").set(sales);
		// The department's rename changes whether Cid and Eve fit, but the emp perspective only
		// learns of it through checkForNewEntities.
		sales.setField("name", "X");            // the emps' perspective is not told
		assertEquals(0, p.size());
		// Cid, in Sales too, fits now but is no new entity
		assertEquals(list(new Object[] {eve}), list(p.checkForNewEntities()));
		assertEquals(list(new Object[] {eve.getKey()}), keys(p));
		assertEquals(0, p.checkForNewEntities().length);
		assertEquals(list(new Object[] {"1:[0]"}), events);

		// A new FILTER reloads the perspective; only Ann has a salary below 150, and Dan's null
		// salary does not fit.
		p.setProperty(Perspective.FILTER, gen.lesserThan("salary", key(150)));
		assertEquals(list(new Object[] {key(10)}), keys(p));
		p.dispose();
		emps.create().setField("salary", key(1));
		// The disposed perspective no longer takes in new entities, and a new request gives a
		// perspective other than the disposed one.
		assertEquals(1, p.size());
		assertNotSame(p, emps.createFilteredPerspective(inX, false));
	}

	@Test
	public void collectionPerspectiveKeepsItsOrderAndFollowsThroughAListModel() throws Exception {
		Entity ann = emps.getByKey(key(10)), cid = emps.getByKey(key(12));
		Perspective p = emps.createCollectionPerspective();
		// A collection given as the FILTER fixes both the members and their order, Cid and then
		// Ann.
		p.setProperty(Perspective.FILTER, Arrays.asList(new Entity[] {cid, ann}));
		ListModel model = p.createListModel();
		final List events = new ArrayList();
		model.addListDataListener(new ListDataListener() {
			void add(ListDataEvent e) {
				events.add(e.getType() + ":" + e.getIndex0() + "-" + e.getIndex1());
			}
			public void intervalAdded(ListDataEvent e) { add(e); }
			public void intervalRemoved(ListDataEvent e) { add(e); }
			public void contentsChanged(ListDataEvent e) { add(e); }
		});
		assertEquals(2, model.getSize());
		assertSame(cid, model.getElementAt(0));
		assertSame(ann, model.getElementAt(1));

		cid.setField("name", "Cyd");
		emps.create().setField("name", "Eve");  // not in the collection
		ann.delete();
		assertEquals(list(new Object[] {key(12)}), keys(p));
		module.rollbackChanges();
		// In the Swing codes, Cid's rename changes row 0, Ann's deletion removes row 1, and the
		// rollback changes the whole list; Eve's creation produces nothing.
		assertEquals(list(new Object[] {"0:0-0", "2:1-1", "0:0-" + Integer.MAX_VALUE}), events);
		assertEquals(list(new Object[] {key(12), key(10)}), keys(p));

		p.disposeOf(model);
		p.get(0).setField("name", "Cyd");
		// After disposeOf the model gets no more events, and disposing of a model the perspective
		// never made throws.
		assertEquals(3, events.size());
		try {
			p.disposeOf(new DefaultListModel());
			fail();
		} catch(IllegalArgumentException e) {
		}
	}

	@Test
	public void tableModelShowsAndFollowsTheRowsOfACondition() throws Exception {
		Perspective p = emps.createFilteredPerspective(new ConditionGenerator(emps).notNull("dept"), false);
		AccessorGenerator gen = new AccessorGenerator(emps);
		// A computed column that upper-cases the name; a ColumnMapping given only an accessor
		// takes its column name from the accessor, as the "dept.name" check below shows.
		Accessor upper = new AbstractAccessor("upper", String.class) {
			public Object get(Entity e) {
				return ((String) e.getField("name")).toUpperCase();
			}
		};
		TableModel model = p.createTableModel(new ColumnMapping[] {new ColumnMapping("Name", gen.createAccessor("name"), true),
			new ColumnMapping(upper), new ColumnMapping(gen.createAccessor("dept.name"))});
		final List events = new ArrayList();
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events.add(e.getType() + ":" + e.getFirstRow() + "-" + e.getLastRow() + ":" + e.getColumn());
			}
		});
		assertNull(depts.getCachedByKey(key(1)));
		assertEquals(3, model.getRowCount());
		assertNotNull(depts.getCachedByKey(key(2)));  // preloaded for the "dept.name" column
		// A single update of column 2 over rows 0 to 2 announces the departments that were
		// preloaded for that column.
		assertEquals(list(new Object[] {"0:0-2:2"}), events);  // the preloaded depts arrived
		events.clear();
		assertEquals("dept.name", model.getColumnName(2));
		assertTrue(model.isCellEditable(0, 0));
		assertFalse(model.isCellEditable(0, 2));
		String[][] rows = {{"Ann", "ANN", "Research"}, {"Bob", "BOB", "Research"}, {"Cid", "CID", "Sales"}};
		for(int r = 0; r < 3; r++)
			for(int c = 0; c < 3; c++)
				assertEquals(rows[r][c], model.getValueAt(r, c));

		model.setValueAt("Al", 0, 0);
		assertEquals("Al", emps.getCachedByKey(key(10)).getField("name"));
		Entity eve = emps.create();
		eve.setField("name", "Eve");
		eve.getRef("dept").set(depts.getByKey(key(2)));
		emps.getByKey(key(12)).delete();
		depts.getByKey(key(1)).setField("name", "R&D");  // reaches the rows through "dept.name" only
		// UPDATE 0, INSERT 1, DELETE -1; Sales changes too when its employees do
		assertEquals(list(new Object[] {"0:0-0:-1", "0:0-2:2", "1:3-3:-1", "0:0-3:2", "-1:2-2:-1", "0:0-2:2"}), events);
		assertEquals("R&D", model.getValueAt(1, 2));
		assertEquals("Sales", model.getValueAt(2, 2));
		assertEquals("EVE", model.getValueAt(2, 1));

		p.disposeOf(model);
		depts.getByKey(key(1)).setField("name", "Lab");
		eve.setField("name", "Eva");
		// Once disposed of, the model gets no events from a department rename or an employee
		// rename.
		assertEquals(6, events.size());
	}

	@Test
	public void accessorTrackerRenumbersTheAccessorsAfterAnInsertOrARemoval() throws Exception {
		final List updates = new ArrayList();
		Entity research = depts.getByKey(key(1));
		AccessorTracker tracker = new AccessorTracker(emps, new AccessorTracker.Listener() {
			public void update(EntityContainer c, EntityContainerEvent e, Collection indices) {
				updates.add(c.getId() + ":" + indices);
			}
		});
		AccessorGenerator gen = new AccessorGenerator(emps);
		tracker.addAccessor(gen.createAccessor("dept.name"));
		// Inserting at 0 shifts "dept.name" to index 1, so the first Research rename reports [1];
		// the first removal moves it back to [0], and the second removal leaves no accessor to
		// report the third rename.
		tracker.addAccessor(0, gen.createAccessor("name"));
		research.setField("name", "R&D");
		tracker.removeAccessor(0);
		research.setField("name", "Lab");
		tracker.removeAccessor(0);
		research.setField("name", "Research");
		// Only the dept container is reported, since only departments change here.
		assertEquals(list(new Object[] {"dept:[1]", "dept:[0]"}), updates);
	}

	@Test
	public void emptyTableModelUnderARowSorterTakesAChangeOfAJoinedColumn() throws Exception {
		Perspective p = emps.createFilteredPerspective(new ConditionGenerator(emps).greaterThan("salary", key(1000)), false);
		TableModel model = p.createTableModel(new ColumnMapping[] {new ColumnMapping(new AccessorGenerator(emps).createAccessor("dept.name"))});
		// A row sorter on an empty model must still take the update that follows a change to the
		// joined department name.
		new JTable(model).setAutoCreateRowSorter(true);
		assertEquals(0, model.getRowCount());
		depts.getByKey(key(1)).setField("name", "R&D");
		assertEquals("R&D", depts.getCachedByKey(key(1)).getField("name"));
	}
}
