/*
 * Checks the accessors that AccessorGenerator builds over emps: by slot index, by slot path and by
 * dotted name. get loads whatever lies on the path, while getCached answers
 * Accessor.NOT_ACCESSIBLE until it is loaded. A set through a missing reference changes nothing.
 * Also checks presentations parsed by PresentationFactory, including a registered field formatter
 * and a self-referencing presentation. Finally checks that EntityPlaceholder finds an entity again
 * by key after the cache is flushed. The starting data has Ann (10) and Bob (11) in dept 1,
 * Research, and Dan (13) with no dept.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import torn.bo.meta.CollectionMetaData;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.FieldMetaData;
import torn.bo.meta.KeyMetaData;
import torn.bo.meta.RefMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.tools.AccessorGenerator;
import torn.bo.tools.PresentationFactory;
import torn.util.Formatter;

/** Accessors by slot, path and "a.b" name; presentations; the entity placeholder. */
public class AccessorTest extends DbFixture {

	/**
	 * Compares the entities as a set of keys, so their order does not matter.
	 */
	static HashSet keys(Object entities) {
		return new HashSet(torn.bo.util.BOUtils.keysOf((List) entities));
	}

	@Test
	public void accessorsReadAndWriteBySlotPathAndDottedName() throws Exception {
		AccessorGenerator gen = new AccessorGenerator(emps);
		Entity ann = emps.getByKey(key(10)), bob = emps.getByKey(key(11)), dan = emps.getByKey(key(13));
		// The path {dept, 0} means the dept slot, then slot 0 of the dept entity. The assertion
		// below shows that slot 0 is name.
		int dept = emps.getMetaData().getSlotIndex("dept");

		Accessor deptName = gen.createAccessor("dept.name");
		assertEquals("dept.name", gen.createAccessor(new int[] {dept, 0}).getName());
		assertArrayEquals(new int[] {dept, 0}, gen.createAccessor(new Object[] {"dept", "name"}).getPath());
		assertEquals(String.class, deptName.getAccessedObjectClass());
		// getCached never loads: Ann's dept is not yet in memory, so it answers NOT_ACCESSIBLE.
		// After get has loaded the dept, getCached gives the same value.
		assertSame(Accessor.NOT_ACCESSIBLE, deptName.getCached(ann));  // the dept is not loaded yet
		assertEquals("Research", deptName.get(ann));
		assertEquals("Research", deptName.getCached(ann));
		assertNull(deptName.get(dan));
		assertNull(deptName.getCached(dan));
		deptName.set(ann, "R&D");
		// Dan's dept reference is null, so the set does nothing and Dan stays CLEAN. The set
		// through Ann, by contrast, changed the cached dept 1 itself.
		deptName.set(dan, "none");                                    // no dept: nothing to set
		assertEquals("R&D", depts.getCachedByKey(key(1)).getField("name"));
		assertEquals(Entity.CLEAN, dan.getState());
		// Going through Ann's dept, the path yields the whole employee collection of Research: 10
		// and 11.
		assertEquals(new HashSet(Arrays.asList(new Object[] {key(10), key(11)})),
			keys(gen.createAccessor("dept.employees").get(ann)));

		Accessor salary = gen.createAccessor(emps.getMetaData().getSlotIndex("salary"));
		salary.set(dan, key(50));
		assertEquals(key(50), salary.get(dan));

		// Returns one accessor per name, in the given order.
		Accessor[] slots = gen.createAccessorSet(new String[] {"dept", "projects"});
		assertEquals(Entity.class, slots[0].getAccessedObjectClass());
		assertSame(Accessor.NOT_ACCESSIBLE, slots[0].getCached(emps.getByKey(key(12))));
		slots[0].set(dan, depts.getByKey(key(2)));
		assertSame(depts.getCachedByKey(key(2)), slots[0].get(dan));
		// The collection slot behaves like the reference slot: not loaded yet, then a list after
		// get. Setting the collection replaces all its members, so only project 21 remains.
		assertSame(Accessor.NOT_ACCESSIBLE, slots[1].getCached(bob));   // projects not loaded yet
		assertEquals(new HashSet(Arrays.asList(new Object[] {key(20), key(21)})), keys(slots[1].get(bob)));
		assertEquals(2, ((List) slots[1].getCached(bob)).size());
		slots[1].set(bob, Arrays.asList(new Object[] {projects.getByKey(key(21))}));
		assertEquals(Arrays.asList(new Object[] {key(21)}), Arrays.asList(bob.getCollection("projects").getKeys()));

		// The placeholder keeps the entity's key. After the rollback and flush, ann is discarded,
		// so get looks the key up again and returns a new instance with the stored name. Once that
		// entity is deleted, get returns the default settings' error object. A value that is not
		// an entity is kept and returned as it is.
		EntityPlaceholder holder = new EntityPlaceholder();
		holder.set(ann);
		module.rollbackChanges();
		module.flushCachedData();
		Entity again = (Entity) holder.get();                        // looked up again by key
		assertNotSame(ann, again);
		assertEquals("Ann", again.getField("name"));
		again.delete();
		assertEquals(BOSettings.getDefaultSettings().getErrorObject(), holder.get());
		holder.set("plain value");
		assertEquals("plain value", holder.get());
	}

	@Test
	public void presentationFormatsFieldsPathsAndRegisteredFormatters() throws Exception {
		// In this pattern, $name is a field and $(dept.name) a path in parentheses; "/$" writes a
		// literal "$". For Dan, the missing dept and the salary both print as empty.
		Formatter f = PresentationFactory.createPresentation("$name ($(dept.name)): $(salary)/$");
		Entity ann = emps.getByKey(key(10));
		assertEquals("Ann (Research): 100$", f.format(ann));
		assertEquals("Dan (): $", f.format(emps.getByKey(key(13))));
		assertEquals("Ann", PresentationFactory.createPresentation("$name").format(ann));
		// The formatter is registered globally per field class and applies to Integer fields such
		// as salary. Unregistering it in finally keeps it from reaching other presentations.
		PresentationFactory.registerFieldFormatter(Integer.class, new Formatter() {
			public String format(Object o) {
				return "#" + o;
			}
		});
		try {
			assertEquals("Ann (Research): #100$", f.format(ann));
		} finally {
			PresentationFactory.unregisterFieldFormatter(Integer.class);
		}
		assertEquals("Ann (Research): 100$", f.format(ann));
		// The patterns that are rejected with a ParseException: a lone "$" at the end, empty
		// parentheses, a trailing "/", "$" followed by a space, and an unclosed parenthesis.
		String[] bad = {"a $", "$()", "a/", "$ x", "$(a"};
		for(int i = 0; i < bad.length; i++) {
			try {
				PresentationFactory.createPresentation(bad[i]);
				fail(bad[i]);
			} catch(ParseException e) {
			}
		}

		// a person's presentation shows the boss, a person too, through the same presentation
		sql("CREATE TABLE person (id NUMBER(10) PRIMARY KEY, name VARCHAR2(40), boss_id NUMBER(10));"
			+ "INSERT INTO person VALUES (1, 'Eve', NULL), (2, 'Fay', 1), (3, 'Gus', 2)");
		// Both ends of the boss-staff relation are the person container, linked through boss_id.
		// The presentation "$name<$boss>" formats the boss with the same presentation, so Gus
		// prints Fay, who prints Eve. Eve has no boss, so her part ends empty, giving
		// "Gus<Fay<Eve<>>>".
		ColumnMetaData id = new ColumnMetaData("id", Integer.class), bossId = new ColumnMetaData("boss_id", Integer.class);
		DefaultDatabaseModule people = new DefaultDatabaseModule();
		people.addContainer(new DefaultEntityContainer(new EntityMetaData("person", "person", new KeyMetaData(id), new SlotMetaData[] {
			new FieldMetaData("name", new ColumnMetaData("name", String.class)),
			new RefMetaData("boss", bossId, "boss-staff", Side.RIGHT), new CollectionMetaData("staff", "boss-staff", Side.LEFT)},
			PresentationFactory.createPresentation("$name<$boss>"))));
		people.addRelation(new RelationMetaData("boss-staff", RelationMetaData.MASTER_DETAIL, "person", "person",
			"staff", "boss", "person", bossId, id).createRelation());
		people.checkConsistency();
		people.setConnection(connection);
		assertEquals("Gus<Fay<Eve<>>>", people.getContainer("person").getByKey(key(3)).toString());
	}
}
