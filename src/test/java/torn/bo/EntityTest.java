/*
 * These tests cover how entities move through their states and what each kind of slot reads and
 * writes. tracingEmps builds a second module over the same connection, whose emp container makes
 * TracingEntity instances with only the name and salary slots and shows each entity as "NAME earns
 * SALARY". The first test walks one entity from CLEAN through DIRTY to a commit, and another from
 * PENDING_DELETE to DISCARDED. The second test uses EntityUtils on the fixture's own emp container
 * and checks the database after a commit.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import torn.bo.meta.EntityMetaData;
import torn.bo.meta.SlotMetaData;
import torn.util.Formatter;

/** Entity states, the tracing entity, presentation and slot contents. */
public class EntityTest extends DbFixture {

	/** A module of one container for the emp table with tracing entities and a presentation. */
	private EntityContainer tracingEmps() {
		// Reuses the fixture container's metadata for the key and the two slots, so the new
		// container maps onto the same emp table.
		EntityMetaData meta = emps.getMetaData();
		SlotMetaData[] slots = { meta.getSlotMetaData("name"), meta.getSlotMetaData("salary") };
		Formatter presentation = new Formatter() {
			public String format(Object o) {
				Entity e = (Entity) o;
				return e.getField("name") + " earns " + e.getField("salary");
			}
		};
		DefaultDatabaseModule tracing = new DefaultDatabaseModule();
		tracing.addContainer(new DefaultEntityContainer(new EntityMetaData("emp", "emp", meta.getKeyMetaData(), slots, presentation, TracingEntity.factory)));
		// The second module shares the fixture's connection, so its commits show up in the
		// fixture's value queries.
		tracing.setConnection(connection);
		return tracing.getContainer("emp");
	}

	@Test
	public void tracingEntityKeepsDirtySlotsAndOldValuesThroughItsStates() throws Exception {
		EntityContainer container = tracingEmps();
		// An entity made straight from the metadata has never been loaded, so it starts as NEW,
		// while one read by key starts CLEAN.
		assertSame(Entity.NEW, container.getMetaData().createEntity(key(1)).getState());
		TracingEntity bob = (TracingEntity) container.getByKey(key(11));
		assertSame(Entity.CLEAN, bob.getState());
		assertFalse(bob.isSlotDirty("salary"));
		assertEquals("Bob earns 200", bob.toString());

		bob.setField("salary", key(210));
		// After two writes the old value is still the loaded one, 200, not the 210 in between.
		bob.setField("salary", key(220));
		assertSame(Entity.DIRTY, bob.getState());
		assertTrue(bob.isSlotDirty("salary"));
		assertFalse(bob.isSlotDirty("name"));
		assertEquals(key(200), bob.getOldSlotContent("salary"));
		assertEquals("Bob earns 220", bob.toString());

		container.getModule().commitChanges();
		// A commit returns the entity to CLEAN and clears its dirty slots.
		assertSame(Entity.CLEAN, bob.getState());
		assertFalse(bob.isSlotDirty("salary"));
		assertEquals(220, ((Number) value("SELECT salary FROM emp WHERE id = 11")).intValue());

		Entity dan = container.getByKey(key(13));
		dan.delete();
		assertSame(Entity.PENDING_DELETE, dan.getState());
		// Once pending deletion, the entity no longer shows its presentation text.
		assertEquals("<INVALID OBJECT>", dan.toString());
		container.getModule().commitChanges();
		assertSame(Entity.DISCARDED, dan.getState());
	}

	@Test
	public void slotContentsAreReadAndWrittenByKindOfSlot() throws Exception {
		Entity bob = emps.getByKey(key(11));
		int dept = bob.getSlotIndex("dept");
		int projectsSlot = bob.getSlotIndex("projects");
		// Through getSlotContents a reference slot gives the referenced entity and a collection
		// slot gives a list, while the raw form of dept gives only its key, 1.
		assertSame(depts.getByKey(key(1)), EntityUtils.getSlotContents(bob, "dept"));
		assertEquals(2, ((java.util.List) EntityUtils.getSlotContents(bob, projectsSlot)).size());
		assertEquals(key(1), EntityUtils.getRawSlotContents(bob, "dept"));

		// Writing the raw key 2 moves Bob to Sales, and replacing his projects with Apollo alone
		// leaves one of his two link rows.
		EntityUtils.setRawSlotContents(bob, dept, key(2));
		EntityUtils.setSlotContents(bob, projectsSlot, Arrays.asList(new Entity[] {projects.getByKey(key(20))}));
		EntityUtils.setSlotContents(bob, bob.getSlotIndex("name"), "Robert");
		module.commitChanges();
		assertEquals(2, ((Number) value("SELECT dept_id FROM emp WHERE id = 11")).intValue());
		assertEquals("Robert", value("SELECT name FROM emp WHERE id = 11"));
		assertEquals(1, count("emp_project WHERE emp_id = 11"));
	}
}
