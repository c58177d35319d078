/*
 * Checks the module and its containers against the rows the tests start from: depts 1 (Research)
 * and 2 (Sales); emps 10–13, where 10 and 11 belong to dept 1 and 12 to dept 2; projects 20 and
 * 21. It covers loading by key, by list of keys and by condition, and creating entities with the
 * order of their inserts. It also covers changes on both sides of a relation, rollback and the
 * deletion modes. The SQL written by a commit is captured to check the order of its statements.
 */
package torn.bo;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import torn.bo.log.Log;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.FieldMetaData;
import torn.bo.meta.KeyMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.tools.ConditionGenerator;
import torn.bo.util.BOUtils;

/** The module, loading, creating, modifying and rolling back, deleting. */
public class ContainerTest extends DbFixture {

	static Set keys(Entity[] entities) {
		return new HashSet(BOUtils.keysOf(Arrays.asList(entities)));
	}

	static Set keys(EntityCollection collection) {
		return new HashSet(Arrays.asList(collection.getKeys()));
	}

	/** Commits the module's changes and returns the SQL it wrote. */
	private String commitLoggingSql() throws DBException {
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		Log.setLogger(new PrintStream(log, true));
		try {
			module.commitChanges();
		} finally {
			Log.setLogger(null);
		}
		return log.toString();
	}

	@Test
	public void checkConsistencyNamesAMissingContainer() {
		// The relation dept-emp names emp, but only dept is added, so the check fails with a
		// message naming the missing container.
		DefaultDatabaseModule incomplete = new DefaultDatabaseModule();
		incomplete.addContainer(new DefaultEntityContainer(depts.getMetaData()));
		incomplete.addRelation(module.getRelation("dept-emp").getMetaData().createRelation());
		try {
			incomplete.checkConsistency();
			fail();
		} catch(RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf("Missing container \"emp\"") >= 0);
		}
	}

	@Test
	public void loadsByKeyKeysAndConditionWithReferencesAndCollections() throws DBException {
		// Loading a dept loads the keys of its employees but not the emp entities themselves: emp
		// 10 is not cached.
		Entity research = depts.getByKey(key(1));
		assertEquals("Research", research.getField("name"));
		assertEquals(set(new int[] {10, 11}), keys(research.getCollection("employees")));
		assertSame(research, depts.getCachedByKey(key(1)));
		assertNull(emps.getCachedByKey(key(10)));

		Entity bob = emps.getByKey(key(11));
		assertSame(research, bob.getRef("dept").get());
		assertEquals(set(new int[] {20, 21}), keys(bob.getCollection("projects")));
		assertEquals(set(new int[] {11, 12}), keys(projects.getByKey(key(21)).getCollection("members")));

		assertEquals(4, emps.getAll().length);
		assertSame(bob, emps.getAll(Arrays.asList(new Object[] {key(11)}))[0]);
		// Keys without a row, such as 99, are skipped silently.
		assertEquals(set(new int[] {10, 12}), keys(emps.getAll(Arrays.asList(new Object[] {key(10), key(12), key(99)}))));
		assertEquals(set(new int[] {11, 12}), keys(emps.getAll(new ConditionGenerator(emps).greaterThan("salary", key(150)))));
	}

	@Test
	public void loadsTheSameWithAndWithoutConcurrentQueriesAndSplitInLists() throws Exception {
		// Runs the same loads twice, without and then with concurrent queries. With at most 2
		// items per list, the 4 keys are queried as two lists of 2. The flush makes each pass read
		// the database.
		StandardEntityHandler handler = (StandardEntityHandler) emps.getHandler();
		for(int concurrent = 0; concurrent < 2; concurrent++) {
			BOSettings settings = new BOSettings();
			settings.setAllowConcurrentQueries(concurrent == 1);
			settings.setMaxListItemsForSQLQuery(2);
			handler.useSettings(settings);
			try {
				module.flushCachedData();
				Entity[] all = emps.getAll(Arrays.asList(new Object[] {key(10), key(11), key(12), key(13)}));
				assertEquals(set(new int[] {10, 11, 12, 13}), keys(all));
				assertEquals(set(new int[] {20, 21}), keys(emps.getCachedByKey(key(11)).getCollection("projects")));
				assertEquals(set(new int[] {11, 12}), keys(projects.getByKey(key(21)).getCollection("members")));
			} finally {
				handler.useSettings(BOSettings.getDefaultSettings());
			}
		}
	}

	@Test
	public void missingKeysGiveNullOrRecordDoesNotExist() throws DBException {
		// With false, a missing key gives null; without it, getByKey throws a DBException wrapping
		// RecordDoesNotExistException. EntityStub behaves the same.
		assertNull(emps.getByKey(key(99), false));
		try {
			emps.getByKey(key(99));
			fail();
		} catch(DBException e) {
			assertTrue(e.getNestedException() instanceof RecordDoesNotExistException);
		}
		EntityStub stub = new EntityStub(emps, key(99));
		assertNull(stub.getEntity(false));
		assertFalse(stub.isValid());
		assertEquals("Ann", new EntityStub(emps, key(10)).getEntity().getField("name"));
	}

	@Test
	public void createsRowsAndRelationRowsMastersFirst() throws Exception {
		// eve gets the generated key 100, while fay is given key 500 explicitly. The links are set
		// from either side: eve's reference, ops' collection, eve's projects.
		Entity eve = emps.create();
		eve.setField("name", "Eve");
		Entity ops = depts.create();
		ops.setField("name", "Ops");
		eve.getRef("dept").set(ops);
		Entity fay = emps.create(key(500));
		fay.setField("name", "Fay");
		ops.getCollection("employees").add(fay);
		Entity mercury = projects.create();
		mercury.setField("title", "Mercury");
		eve.getCollection("projects").add(mercury);
		assertEquals(key(100), eve.getKey());
		assertSame(Entity.PENDING_CREATE, ops.getState());
		assertTrue(module.isDirty());

		String sql = commitLoggingSql();
		// The dept is inserted before the emps even though eve was created first, and the project
		// before its link row. The trailing space in "INSERT INTO emp " keeps it from matching
		// "INSERT INTO emp_project".
		assertTrue(sql.indexOf("INSERT INTO dept") < sql.indexOf("INSERT INTO emp "));
		assertTrue(sql.indexOf("INSERT INTO project") < sql.indexOf("INSERT INTO emp_project"));
		assertSame(Entity.CLEAN, ops.getState());
		assertFalse(module.isDirty());
		assertEquals(2, count("emp WHERE dept_id = " + ops.getKey()));
		assertEquals(1, count("emp_project WHERE emp_id = 100 AND project_id = " + mercury.getKey()));
	}

	@Test
	public void modifiesFieldsReferencesAndCollections() throws Exception {
		Entity research = depts.getByKey(key(1));
		Entity sales = depts.getByKey(key(2));
		Entity bob = emps.getByKey(key(11));
		// Each change updates the other side of its relation in memory before the commit. Bob
		// leaves Research's employees and joins Sales'. setAll with every project adds Ann to the
		// members of project 21.
		bob.setField("salary", key(250));
		assertSame(Entity.DIRTY, bob.getState());
		bob.getRef("dept").set(sales);
		bob.getCollection("projects").remove(projects.getByKey(key(21)));
		Entity ann = emps.getByKey(key(10));
		ann.getCollection("projects").setAll(Arrays.asList(projects.getAll()));
		assertFalse(research.getCollection("employees").containsByKey(key(11)));
		assertTrue(sales.getCollection("employees").containsByKey(key(11)));
		assertTrue(projects.getByKey(key(21)).getCollection("members").containsByKey(key(10)));

		module.commitChanges();
		assertFalse(module.isDirty());
		assertEquals(250, ((Number) value("SELECT salary FROM emp WHERE id = 11")).intValue());
		assertEquals(2, ((Number) value("SELECT dept_id FROM emp WHERE id = 11")).intValue());
		assertEquals(0, count("emp_project WHERE emp_id = 11 AND project_id = 21"));
		assertEquals(2, count("emp_project WHERE emp_id = 10"));
	}

	@Test
	public void rollbackDropsCreatedAndChangedEntities() throws Exception {
		Entity ann = emps.getByKey(key(10));
		ann.setField("name", "Anne");
		Entity research = depts.getByKey(key(1));
		Entity eve = emps.create();
		eve.getRef("dept").set(research);
		assertTrue(research.getCollection("employees").containsByKey(eve.getKey()));

		module.rollbackChanges();
		assertFalse(module.isDirty());
		assertSame(Entity.DISCARDED, ann.getState());
		assertSame(Entity.DISCARDED, eve.getState());
		assertNull(emps.getCachedByKey(eve.getKey()));
		assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
		assertEquals(set(new int[] {10, 11}), keys(depts.getByKey(key(1)).getCollection("employees")));
		module.commitChanges();
		assertEquals(4, count("emp"));
	}

	@Test
	public void rollbackDropsEntitiesReadWhileAChangeWasPending() throws Exception {
		// Changes made by key, then dept 2 and project 21 read while they were pending. After the
		// rollback those entities are read again without the changes. The later field commits must
		// not carry the dropped links: Ann stays in dept 1 and emp 13 has no projects.
		emps.getByKey(key(10)).getRef("dept").setKey(key(2));
		emps.getByKey(key(13)).getCollection("projects").addByKey(key(21));
		assertEquals(set(new int[] {10, 12}), keys(depts.getByKey(key(2)).getCollection("employees")));
		assertEquals(set(new int[] {11, 12, 13}), keys(projects.getByKey(key(21)).getCollection("members")));

		module.rollbackChanges();
		Entity sales = depts.getByKey(key(2));
		Entity gemini = projects.getByKey(key(21));
		assertEquals(set(new int[] {12}), keys(sales.getCollection("employees")));
		assertEquals(set(new int[] {11, 12}), keys(gemini.getCollection("members")));
		sales.setField("name", "Sales2");
		gemini.setField("title", "Gemini2");
		module.commitChanges();
		assertEquals(1, ((Number) value("SELECT dept_id FROM emp WHERE id = 10")).intValue());
		assertEquals(0, count("emp_project WHERE emp_id = 13"));
	}

	@Test
	public void deepDeletionClearsTheDetailsReferences() throws Exception {
		Entity ann = emps.getByKey(key(10));
		// The plain delete nulls the details' references in memory. At the commit, the UPDATE
		// clearing dept_id comes before the DELETE of the dept; all 4 emps remain.
		depts.getByKey(key(1)).delete();
		assertNull(ann.getRef("dept").getKey());
		assertNull(depts.getByKey(key(1), false));

		String sql = commitLoggingSql();
		assertTrue(sql.indexOf("UPDATE emp SET dept_id = NULL") < sql.indexOf("DELETE FROM dept"));
		assertEquals(0, count("dept WHERE id = 1"));
		assertEquals(4, count("emp"));
		assertEquals(0, count("emp WHERE dept_id = 1"));
	}

	@Test
	public void shallowDeletionLeavesTheDetailsToTheDatabase() throws Exception {
		// SHALLOW leaves emp 12 pointing at dept 2, so the database refuses the delete and dept 2
		// stays. The rollback then restores the module's state.
		depts.delete(depts.getByKey(key(2)), DeletionMode.SHALLOW);
		try {
			module.commitChanges();
			fail("the foreign key of emp 12 still names dept 2");
		} catch(DBException e) {
			assertEquals(1, count("dept WHERE id = 2"));
		}
		module.rollbackChanges();
		assertEquals("Sales", depts.getByKey(key(2)).getField("name"));
	}

	@Test
	public void cascadeDeletionDeletesDetailsAndTheirRelationRowsFirst() throws Exception {
		// CASCADE marks research pending delete and takes its employees with it. They vanish from
		// lookups and from Apollo's members at once. The commit leaves emps 12 and 13, one dept
		// and one link row.
		Entity research = depts.getByKey(key(1));
		Entity apollo = projects.getByKey(key(20));
		depts.delete(research, DeletionMode.CASCADE);
		assertSame(Entity.PENDING_DELETE, research.getState());
		assertNull(emps.getByKey(key(11), false));
		assertTrue(apollo.getCollection("members").isEmpty());

		module.commitChanges();
		assertEquals(set(new int[] {12, 13}), keys(emps.getAll()));
		assertEquals(1, count("dept"));
		assertEquals(1, count("emp_project"));
		assertSame(Entity.DISCARDED, research.getState());
	}

	@Test
	public void commitOrdersDeletingAndCreatingMastersAroundMovedDetails() throws Exception {
		// The commit must insert ops before emp 11 points at it, and clear emp 12's dept before
		// dept 2 is deleted.
		depts.delete(depts.getByKey(key(2)), DeletionMode.DEEP);
		Entity ops = depts.create();
		ops.setField("name", "Ops");
		emps.getByKey(key(11)).getRef("dept").set(ops);

		module.commitChanges();
		assertEquals(ops.getKey(), key(((Number) value("SELECT dept_id FROM emp WHERE id = 11")).intValue()));
		assertEquals(0, count("dept WHERE id = 2"));
		assertEquals(0, count("emp WHERE dept_id = 2"));

		Entity again = depts.getByKey(key(1));
		// Deleting a dept and creating one with the same key 1 in a single commit works: the
		// delete runs before the insert.
		depts.delete(again, DeletionMode.DEEP);
		depts.create(key(1)).setField("name", "Again");
		module.commitChanges();
		assertEquals("Again", value("SELECT name FROM dept WHERE id = 1"));
	}

	@Test
	public void cascadeDeletionTakesTheDetailsHeldOnlyInMemory() throws Exception {
		// The cascade also takes details that are only held in memory. cid was moved to research
		// unsaved and becomes pending delete. eve was never inserted, so she is simply discarded.
		// Only emp 13 is left.
		Entity research = depts.getByKey(key(1));
		Entity cid = emps.getByKey(key(12));
		cid.getRef("dept").set(research);
		Entity eve = emps.create();
		eve.setField("name", "Eve");
		eve.getRef("dept").set(research);
		depts.delete(research, DeletionMode.CASCADE);
		assertSame(Entity.PENDING_DELETE, cid.getState());
		assertSame(Entity.DISCARDED, eve.getState());

		module.commitChanges();
		assertEquals(set(new int[] {13}), keys(emps.getAll()));
		assertEquals(1, count("emp"));
	}

	@Test
	public void deleteAllByKeysAndDeleteAll() throws Exception {
		// deleteAll by keys removes 12 and 13; deleteAll with no arguments removes every project,
		// which also empties Bob's projects. A project created after that is still inserted at the
		// commit.
		Entity bob = emps.getByKey(key(11));
		emps.deleteAll(Arrays.asList(new Object[] {key(12), key(13)}));
		projects.deleteAll();
		assertTrue(bob.getCollection("projects").isEmpty());
		assertEquals(0, projects.getAll().length);
		Entity venus = projects.create();
		venus.setField("title", "Venus");

		module.commitChanges();
		assertEquals(set(new int[] {10, 11}), keys(emps.getAll()));
		assertEquals(1, count("project"));
		assertEquals(0, count("emp_project"));
	}

	@Test
	public void handlerUpdateRereadsAnEntityOfATypeWithoutCollections() throws Exception {
		// A separate module whose project type has only a title slot, no key generator and no
		// relations. The handler's update, run inside execute, reads the changed row back into the
		// existing entity.
		DefaultDatabaseModule titlesOnly = new DefaultDatabaseModule();
		final EntityContainer titles = new DefaultEntityContainer(new EntityMetaData("project", "project",
			new KeyMetaData(new ColumnMetaData("id", Integer.class), null),
			new SlotMetaData[] { new FieldMetaData("title", new ColumnMetaData("title", String.class)) }));
		titlesOnly.addContainer(titles);
		titlesOnly.setConnection(connection);
		final Entity apollo = titles.getByKey(key(20));
		sql("UPDATE project SET title = 'Artemis' WHERE id = 20");
		titlesOnly.execute(new DatabaseOperation() {
			public Object run(ConnectionContext ctx) throws SQLException {
				titles.getHandler().update(ctx, apollo);
				return null;
			}
		});
		assertEquals("Artemis", apollo.getField("title"));
	}
}
