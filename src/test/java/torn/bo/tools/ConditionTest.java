/*
 * Checks every kind of ConditionGenerator condition two ways against the same expected keys. One
 * way turns it into an SQL WHERE clause through getAll. The other evaluates fits in memory over
 * every loaded entity. Caches are flushed before each path, so neither sees entities the other
 * loaded. The tests cover field, date and key comparisons, collection conditions on master-detail
 * and many-to-many relations, and and/or/not with their constant folding and three-valued results.
 * They also cover accessor paths of one and two steps, including a card table created inside the
 * test.
 */
package torn.bo.tools;

import static org.junit.Assert.*;
import static torn.bo.tools.ConditionGenerator.*;

import java.sql.Date;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import torn.bo.Condition;
import torn.bo.DBException;
import torn.bo.DbFixture;
import torn.bo.DefaultEntityContainer;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.Side;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.KeyMetaData;
import torn.bo.meta.RefMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.meta.SlotMetaData;

/** Every kind of generated condition selects the same rows as SQL and in memory. */
public class ConditionTest extends DbFixture {

	/** The keys getAll(cond) reads by SQL and the keys fits() keeps of all entities both are the expected ones. */
	void check(EntityContainer c, Condition cond, int[] expected) throws DBException {
		// An empty condition has no WHERE clause; the text only labels a failing assertion.
		String where = cond.isEmpty() ? "" : cond.getWhereClause("t");
		// Without the flush getAll could answer from entities already cached instead of running
		// the SQL.
		module.flushCachedData();
		Set sql = new HashSet(), memory = new HashSet();
		Entity[] rows = c.getAll(cond);
		for(int i = 0; i < rows.length; i++) sql.add(rows[i].getKey());
		assertEquals("SQL " + where, set(expected), sql);
		module.flushCachedData();
		Entity[] all = c.getAll();
		// Passing true lets fits load referenced data it lacks, as the unknown-value test shows,
		// so each entity gets a definite answer; only YES counts as a match.
		for(int i = 0; i < all.length; i++) if(cond.fits(all[i], true) == Condition.YES) memory.add(all[i].getKey());
		assertEquals("fits " + where, set(expected), memory);
	}

	@Test
	public void fieldAndReferenceComparisons() throws Exception {
		// Employee 14 has only an id, so all its fields are null.
		sql("INSERT INTO emp (id) VALUES (14)");
		ConditionGenerator e = new ConditionGenerator(emps);
		check(emps, e.greaterThan("salary", key(150)), new int[] {11, 12});
		check(emps, e.greaterOrEqual("salary", key(200)), new int[] {11, 12});
		check(emps, e.lesserThan("salary", key(200)), new int[] {10});
		check(emps, e.lesserOrEqual("salary", key(200)), new int[] {10, 11});
		check(emps, e.equal("name", "Bob"), new int[] {11});
		// Employee 14, whose name is null, counts as not equal both in SQL and in memory.
		check(emps, e.notEqual("name", "Bob"), new int[] {10, 12, 13, 14});
		check(emps, e.equal("dept", key(1)), new int[] {10, 11});
		check(emps, e.notEqual("dept", key(1)), new int[] {12, 13, 14});
		check(emps, e.between("salary", key(150), key(300)), new int[] {11, 12});
		// Unlike notEqual, notBetween leaves out the null salaries of 13 and 14.
		check(emps, e.notBetween("salary", key(150), key(250)), new int[] {10, 12});
		check(emps, e.isNull("salary"), new int[] {13, 14});
		check(emps, e.notNull("dept"), new int[] {10, 11, 12});
		check(emps, e.isOneOf("name", Arrays.asList(new Object[] {"Ann", "Cid", "Eve"})), new int[] {10, 12});
		check(emps, e.isOneOf("dept", Arrays.asList(new Object[] {key(2)})), new int[] {12});
		// like: partial adds % on both ends, the three-argument form is exact, "%" matches everything
		check(emps, e.like("name", "n", false, false), new int[] {10, 13});
		// Passing true as the third argument makes the match ignore case, so "a" matches employee
		// 10's capital A as well as employee 13.
		check(emps, e.like("name", "a", true, false), new int[] {10, 13});
		check(emps, e.like("name", "a%", true), new int[] {10});
		check(emps, e.like("name", "D_n", false), new int[] {13});
		assertSame(ALWAYS_TRUE, e.like("name", "%", false));
		check(emps, e.notLike("name", "B", false, false), new int[] {10, 12, 13, 14});
		check(emps, e.notLike("name", "b", true, false), new int[] {10, 12, 13, 14});
		// A "%" pattern is folded to a constant: like gives ALWAYS_TRUE and notLike ALWAYS_FALSE,
		// with no SQL generated.
		assertSame(ALWAYS_FALSE, e.notLike("name", "%", true));
	}

	@Test
	public void dateComparisonsGoThroughToDate() throws Exception {
		ConditionGenerator e = new ConditionGenerator(emps);
		Date d2020 = Date.valueOf("2020-03-15"), d2021 = Date.valueOf("2021-03-15");
		check(emps, e.later("hired", d2021), new int[] {12});
		// Employee 11 sits on the boundary: later excludes it, while afterDate and earlierOrEqual
		// include it.
		check(emps, e.afterDate("hired", d2021), new int[] {11, 12});
		check(emps, e.beforeDate("hired", d2021), new int[] {10});
		check(emps, e.earlierOrEqual("hired", d2021), new int[] {10, 11});
		check(emps, e.betweenDates("hired", d2020, d2021), new int[] {10, 11});
		// Employee 13 has no hire date and falls in neither betweenDates nor its negation.
		check(emps, e.notBetweenDates("hired", d2020, d2021), new int[] {12});
	}

	@Test
	public void keyConditions() throws Exception {
		ConditionGenerator e = new ConditionGenerator(emps);
		check(emps, e.keyEquals(key(11)), new int[] {11});
		check(emps, e.keyOneOf(Arrays.asList(new Object[] {key(10), key(12)})), new int[] {10, 12});
		check(emps, e.keyNotOneOf(Arrays.asList(new Object[] {key(10), key(12)})), new int[] {11, 13});
		check(emps, e.keyNotOneOf(Arrays.asList(new Object[] {key(10)})), new int[] {11, 12, 13});
		check(emps, e.keyGreaterOrEqual(key(12)), new int[] {12, 13});
	}

	@Test
	public void collectionConditionsOnBothKindsOfRelation() throws Exception {
		// Department 3 has no employees and project 22 has no members, so the empty case of each
		// relation is present.
		sql("INSERT INTO dept VALUES (3, 'Board'); INSERT INTO project VALUES (22, 'Mercury')");
		ConditionGenerator d = new ConditionGenerator(depts), e = new ConditionGenerator(emps), p = new ConditionGenerator(projects);
		// On a collection, isNull means the collection is empty.
		check(depts, d.isNull("employees"), new int[] {3});
		check(depts, d.notNull("employees"), new int[] {1, 2});
		check(emps, e.isNull("projects"), new int[] {13});
		check(projects, p.notNull("members"), new int[] {20, 21});
		check(depts, d.containsKey("employees", key(12)), new int[] {2});
		check(projects, p.containsKey("members", key(10)), new int[] {20});
		check(depts, d.containsAnyOfKeys("employees", Arrays.asList(new Object[] {key(10), key(12)})), new int[] {1, 2});
		check(emps, e.containsAnyOfKeys("projects", Arrays.asList(new Object[] {key(21)})), new int[] {11, 12});
		// hasMore(1) keeps departments with two or more employees; hasLess(2) below keeps those
		// with at most one, the empty ones included.
		check(depts, d.hasMore("employees", 1), new int[] {1});
		check(emps, e.hasMore("projects", 1), new int[] {11});
		check(depts, d.hasLess("employees", 2), new int[] {2, 3});
		check(emps, e.hasLess("projects", 2), new int[] {10, 12, 13});
		check(projects, p.hasLess("members", 2), new int[] {22});
	}

	@Test
	public void andOrNotAndWhatCannotBeToldFromTheCache() throws Exception {
		ConditionGenerator e = new ConditionGenerator(emps);
		Condition rich = e.greaterThan("salary", key(150));
		check(emps, and(rich, e.notEqual("name", "Cid")), new int[] {11});
		check(emps, or(e.equal("name", "Ann"), e.isNull("salary")), new int[] {10, 13});
		check(emps, or(new Condition[] {ALWAYS_FALSE, e.keyEquals(key(10)), e.keyEquals(key(12))}), new int[] {10, 12});
		check(emps, and(Arrays.asList(new Condition[] {ALWAYS_TRUE, rich, e.notNull("dept")})), new int[] {11, 12});
		// and with ALWAYS_FALSE and or with ALWAYS_TRUE fold to the constant itself, whatever the
		// other operand is.
		assertSame(ALWAYS_FALSE, and(rich, ALWAYS_FALSE));
		assertSame(ALWAYS_TRUE, or(rich, ALWAYS_TRUE));
		assertSame(ALWAYS_FALSE, not(ALWAYS_TRUE));
		// a negation keeps the rows where its condition meets a null: NO in memory, UNKNOWN in SQL
		check(emps, not(rich), new int[] {10, 13});
		check(emps, not(e.between("salary", key(150), key(250))), new int[] {10, 12, 13});
		check(depts, not(new ConditionGenerator(depts).containsKey("employees", key(13))), new int[] {1, 2});

		module.flushCachedData();
		// Employee 10 is loaded fresh, without its department, so the department condition cannot
		// be told from the cache alone.
		Entity ann = emps.getByKey(key(10));
		Condition inResearch = e.accessedObjectConforms(new AccessorGenerator(emps).createAccessor("dept"),
			new ConditionGenerator(depts).equal("name", "Research"));
		assertEquals(Condition.DONT_KNOW, inResearch.fits(ann, false));
		assertEquals(Condition.DONT_KNOW, not(inResearch).fits(ann, false));
		// An unknown result stays unknown under not and under and with YES. It gives NO under and
		// with NO, and YES under or with YES.
		assertEquals(Condition.DONT_KNOW, and(inResearch, e.keyEquals(key(10))).fits(ann, false));
		assertEquals(Condition.NO, and(inResearch, e.keyEquals(key(11))).fits(ann, false));
		assertEquals(Condition.YES, or(inResearch, e.keyEquals(key(10))).fits(ann, false));
		assertEquals(Condition.YES, inResearch.fits(ann, true));
		// The earlier fits(ann, true) loaded the department, so the same call without loading now
		// answers YES too.
		assertEquals(Condition.YES, inResearch.fits(ann, false));
	}

	@Test
	public void accessorPathsOfOneAndTwoSteps() throws Exception {
		// cards held by employees, so that a two-step path can end in the many-to-many relation
		sql("CREATE TABLE card (id NUMBER(10) PRIMARY KEY, emp_id NUMBER(10) REFERENCES emp(id));"
			+ "INSERT INTO card VALUES (30, 10), (31, 12), (32, 13), (33, 11)");
		ColumnMetaData empId = new ColumnMetaData("emp_id", Integer.class);
		EntityContainer cards = new DefaultEntityContainer(new EntityMetaData("card", "card",
			new KeyMetaData(new ColumnMetaData("id", Integer.class)), new SlotMetaData[] {new RefMetaData("holder", empId, "emp-card", Side.RIGHT)}));
		// The card container and its relation to emp are registered and checked for consistency
		// before any condition uses them.
		module.addContainer(cards);
		module.addRelation(new RelationMetaData("emp-card", RelationMetaData.MASTER_DETAIL, "emp", "card", null, "holder", "card",
			empId, new ColumnMetaData("id", Integer.class)).createRelation());
		module.checkConsistency();

		ConditionGenerator d = new ConditionGenerator(depts), e = new ConditionGenerator(emps), p = new ConditionGenerator(projects),
			c = new ConditionGenerator(cards);
		AccessorGenerator ea = new AccessorGenerator(emps), ca = new AccessorGenerator(cards);
		Condition research = d.equal("name", "Research");
		check(emps, e.accessedObjectConforms(ea.createAccessor("dept"), research), new int[] {10, 11});
		check(emps, not(e.accessedObjectConforms(ea.createAccessor("dept"), research)), new int[] {12, 13});
		// Card 31 belongs to employee 12, the only employee in Sales.
		check(cards, c.accessedObjectConforms(ca.createAccessor("holder.dept"), d.equal("name", "Sales")), new int[] {31});
		check(depts, d.existsThatConforms(new AccessorGenerator(depts).createAccessor("employees"), e.greaterThan("salary", key(250))), new int[] {2});
		check(emps, e.existsThatConforms(ea.createAccessor("projects"), p.equal("title", "Apollo")), new int[] {10, 11});
		check(projects, p.existsThatConforms(new AccessorGenerator(projects).createAccessor("members"), e.like("name", "C%", false)), new int[] {21});
		// two steps: the colleagues of one's own department (master-detail), the projects of the holder (many-to-many);
		// a join to the wrong column or a lost join would pick other rows
		check(emps, e.existsThatConforms(ea.createAccessor("dept.employees"), e.lesserThan("salary", key(150))), new int[] {10, 11});
		// Cards 31 and 33 belong to employees 12 and 11, the two members of project 21, Gemini.
		check(cards, c.existsThatConforms(ca.createAccessor("holder.projects"), p.equal("title", "Gemini")), new int[] {31, 33});
	}
}
