/*
 * These tests check that an EntityHolder reads and writes the fields named by its accessors on its
 * current emp entity. They also check that it refuses content it cannot hold and that it sends
 * content and field events as entities change, are flushed, swept or deleted. Each holder is built
 * from accessors that AccessorGenerator makes for the given field paths, and Recorder collects the
 * holder's events so that each assertion sees only the events since the last take. The last test
 * covers how clones, copies and disposed holders differ in what they keep following.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import torn.bo.cache.SweepableCache;
import torn.bo.event.EntityContainerAdapter;
import torn.bo.event.EntityContainerEvent;
import torn.bo.event.EntityHolderEvent;
import torn.bo.event.EntityHolderListener;
import torn.bo.tools.AccessorGenerator;

/** The entity holder, a data source and target over one entity's accessors. */
public class EntityHolderTest extends DbFixture {

	/** The events a holder sent, as "content" or "fields:FIELD". */
	static class Recorder implements EntityHolderListener {
		final List events = new ArrayList();

		public void fieldsChanged(EntityHolderEvent e) {
			events.add("fields:" + e.getField());
		}

		public void contentChanged(EntityHolderEvent e) {
			events.add("content");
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

	private EntityHolder holder(String[] fields) {
		return new EntityHolder(emps, new AccessorGenerator(emps).createAccessorSet(fields));
	}

	@Test
	public void readsWritesAndImportsFieldsOfItsContent() throws Exception {
		EntityHolder holder = holder(new String[] {"name", "salary", "dept.name"});
		Entity bob = emps.getByKey(key(11));
		holder.setContent(bob);
		assertSame(bob, holder.getContent());
		assertEquals(new HashSet(Arrays.asList(new String[] {"name", "salary", "dept.name"})), new HashSet(holder.getFields()));
		assertEquals("Bob", holder.getField("name"));
		assertEquals("Research", holder.getField("dept.name"));

		// Writes through the holder into Bob; below, importData then copies only the fields the
		// two holders share, so Bob takes Ann's name but keeps his own hired date.
		holder.setField("salary", key(250));
		EntityHolder ann = holder(new String[] {"name", "hired"});
		ann.setContent(emps.getByKey(key(10)));
		holder.importData(ann);
		assertEquals("Ann", bob.getField("name"));
		module.commitChanges();
		assertEquals("Ann", value("SELECT name FROM emp WHERE id = 11"));
		assertEquals(250, ((Number) value("SELECT salary FROM emp WHERE id = 11")).intValue());
		// hired is not one of the target holder's fields, so Bob's date of 2021-03-15 survives the
		// import.
		assertEquals(java.sql.Date.valueOf("2021-03-15"), emps.getByKey(key(11)).getField("hired"));

		try {
			holder.getField("title");
			fail();
		} catch(IllegalArgumentException e) { /* no such field */ }
		try {
			holder.setContent(depts.getByKey(key(1)));
			fail();
		} catch(IllegalArgumentException e) { /* another container's entity */ }
		Entity dan = emps.getByKey(key(13));
		dan.delete();
		module.commitChanges();
		try {
			holder.setContent(dan);
			fail();
		} catch(IllegalArgumentException e) { /* discarded */ }
		// None of the three refused setContent calls replaced the earlier content.
		assertSame(bob, holder.getContent());
	}

	@Test
	public void fieldsOfASweptEntityAreReadBeforeTheHolderCatchesUp() throws Exception {
		final List seen = new ArrayList();
		final EntityHolder[] holder = new EntityHolder[1];
		// This listener is registered before the holder is created, so when the swept Bob is
		// discarded it runs first and must still find the old entity behind the holder.
		EntityContainerAdapter earlier = new EntityContainerAdapter() {
			public void entitiesDiscarded(EntityContainerEvent e) {
				seen.add(holder[0].getField("name"));
				holder[0].setField("salary", key(260));
			}
		};
		emps.addEntityContainerListener(earlier);
		holder[0] = holder(new String[] {"name", "salary"});
		// The cache parameters are static, so the finally block resets them even when the test
		// fails; otherwise later tests would run with these values.
		SweepableCache.setParameters(0, 0);
		try {
			holder[0].setContent(emps.getByKey(key(11)));
			module.sweepCachedData();
			module.commitChanges();
		} finally {
			SweepableCache.setParameters(2000, 1000);
		}
		assertEquals(Arrays.asList(new String[] {"Bob"}), seen);
		// The salary written from inside the discard callback still reaches the database on
		// commit.
		assertEquals(260, ((Number) value("SELECT salary FROM emp WHERE id = 11")).intValue());
	}

	@Test
	public void listenersFollowContentAndContainerEvents() throws Exception {
		EntityHolder holder = holder(new String[] {"name", "dept.name"});
		Recorder recorder = new Recorder();
		holder.addEntityHolderListener(recorder);
		Entity bob = emps.getByKey(key(11));
		Entity research = depts.getByKey(key(1));
		holder.setContent(bob);
		// Setting the same entity a second time adds no second content event.
		holder.setContent(bob);
		assertEquals(Arrays.asList(new String[] {"content"}), recorder.take());

		bob.setField("name", "Robert");
		// A change to the content's own field reports every field, while the department rename
		// below reports only the one field path that goes through it, and Cid's rename reports
		// nothing.
		assertEquals(Arrays.asList(new String[] {"fields:" + EntityHolderEvent.ALL_FIELDS}), recorder.take());
		research.setField("name", "Labs");
		assertEquals(Arrays.asList(new String[] {"fields:dept.name"}), recorder.take());
		emps.getByKey(key(12)).setField("name", "Cyd");
		assertEquals(new ArrayList(), recorder.take());

		// The flush replaces Bob with a freshly loaded entity, which drops the uncommitted rename,
		// and the holder moves to the new entity with a whole-fields event.
		module.flushCachedData();
		assertEquals("Bob", holder.getField("name"));
		assertNotSame(bob, holder.getContent());
		assertTrue(recorder.take().contains("fields:" + EntityHolderEvent.ALL_FIELDS));

		holder.getContent().delete();
		// Deleting the content empties the holder and produces one content event.
		assertNull(holder.getContent());
		assertEquals(Arrays.asList(new String[] {"content"}), recorder.take());
	}

	@Test
	public void cloneKeepsContentCopyIsEmptyAndDisposedHoldersStopFollowing() throws Exception {
		EntityHolder holder = holder(new String[] {"name"});
		Recorder recorder = new Recorder();
		holder.addEntityHolderListener(recorder);
		holder.setContent(emps.getByKey(key(11)));
		recorder.take();

		// The clone keeps Bob and goes on following him; the copy starts empty, and setting
		// content on it sends nothing to the original's listener.
		EntityHolder clone = (EntityHolder) holder.clone();
		EntityHolder copy = holder.copy();
		assertEquals("Bob", clone.getField("name"));
		assertTrue(copy.isEmpty());
		Recorder cloneRecorder = new Recorder();
		clone.addEntityHolderListener(cloneRecorder);
		copy.setContent(emps.getByKey(key(10)));
		assertEquals(new ArrayList(), recorder.take());

		holder.dispose();
		assertNull(holder.getContent());
		emps.getByKey(key(11)).delete();
		// The disposed holder reports nothing about the deletion, but the clone loses its content
		// and sends a content event, and the copy still holds Ann.
		assertEquals(new ArrayList(), recorder.take());
		assertNull(clone.getContent());
		assertEquals(Arrays.asList(new String[] {"content"}), cloneRecorder.take());
		assertEquals("Ann", copy.getField("name"));
	}
}
