/*
 * Builds a module of three containers (dept, emp, project) and two relations, creates the schema
 * on one JDBC connection, then runs the steps create, read back, change, roll back and
 * cascade-delete, printing the entities after each. Entities are changed in memory and reach the
 * database only at commitChanges. flushCachedData empties the containers' caches, so the reads
 * after it go back to the database. Each step looks up its entities again, because a flush leaves
 * the entities held from before it discarded.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import torn.bo.ConnectionContext;
import torn.bo.DefaultDatabaseModule;
import torn.bo.DefaultEntityContainer;
import torn.bo.DeletionMode;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.Side;
import torn.bo.meta.CollectionMetaData;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.FieldMetaData;
import torn.bo.meta.KeyGenerator;
import torn.bo.meta.KeyMetaData;
import torn.bo.meta.RefMetaData;
import torn.bo.meta.RelationMetaData;
import torn.bo.meta.SlotMetaData;
import torn.bo.tools.ConditionGenerator;

/**
 * Departments with their employees (master-detail) and the projects the employees work on
 * (many-to-many): creates, reads back, changes, rolls back and deletes them.
 * The database URL is the first argument, H2 in memory in Oracle mode by default.
 */
public class Example {

	/**
	 * Several statements joined by semicolons and run in one Statement.execute call. emp_project
	 * has no key column; each row is just a pair of ids. The ids sequence supplies the keys of all
	 * three tables.
	 */
	public static final String SCHEMA =
		"CREATE TABLE dept (id NUMBER(10) PRIMARY KEY, name VARCHAR2(40));"
		+ "CREATE TABLE emp (id NUMBER(10) PRIMARY KEY, name VARCHAR2(40), salary NUMBER(10), hired DATE,"
		+ " dept_id NUMBER(10) REFERENCES dept(id));"
		+ "CREATE TABLE project (id NUMBER(10) PRIMARY KEY, title VARCHAR2(40));"
		+ "CREATE TABLE emp_project (emp_id NUMBER(10) REFERENCES emp(id),"
		+ " project_id NUMBER(10) REFERENCES project(id));"
		+ "CREATE SEQUENCE ids";

	/**
	 * The key generator shared by the three containers. It draws the next sequence value through
	 * the context's query methods. The finally closes the result set even when next or getInt
	 * throws. NEXTVAL FROM DUAL is Oracle syntax, which the default H2 URL accepts through
	 * MODE=Oracle.
	 */
	static final KeyGenerator ids = new KeyGenerator() {
		public Object generateKey(ConnectionContext ctx) throws SQLException {
			ResultSet rs = ctx.openQuery("SELECT ids.NEXTVAL FROM DUAL");
			try {
				rs.next();
				return Integer.valueOf(rs.getInt(1));
			} finally {
				ctx.closeQuery(rs);
			}
		}
	};

	static ColumnMetaData column(String name, Class type) {
		return new ColumnMetaData(name, type);
	}

	/**
	 * The table name serves as both container name and table name. Every entity has an Integer key
	 * in column "id", generated from the sequence.
	 */
	static EntityMetaData entity(String table, SlotMetaData[] slots) {
		return new EntityMetaData(table, table, new KeyMetaData(column("id", Integer.class), ids), slots);
	}

	/** The module of the three containers and their two relations, on the given connection. */
	public static DefaultDatabaseModule createModule(Connection connection) {
		// Each relation name given in a slot ("dept-emp", "emp-project") must match a relation
		// added below. The side in a slot tells which end of the relation the container is: dept
		// and emp are the left sides, emp and project the right ones.
		DefaultDatabaseModule module = new DefaultDatabaseModule();
		module.addContainer(new DefaultEntityContainer(entity("dept", new SlotMetaData[] {
			new FieldMetaData("name", column("name", String.class)),
			new CollectionMetaData("employees", "dept-emp", Side.LEFT) })));
		module.addContainer(new DefaultEntityContainer(entity("emp", new SlotMetaData[] {
			new FieldMetaData("name", column("name", String.class)),
			new FieldMetaData("salary", column("salary", Integer.class)),
			new FieldMetaData("hired", column("hired", java.sql.Date.class)),
			new RefMetaData("dept", column("dept_id", Integer.class), "dept-emp", Side.RIGHT),
			new CollectionMetaData("projects", "emp-project", Side.LEFT) })));
		module.addContainer(new DefaultEntityContainer(entity("project", new SlotMetaData[] {
			new FieldMetaData("title", column("title", String.class)),
			new CollectionMetaData("members", "emp-project", Side.RIGHT) })));
		// For master-detail, the relation's table is emp itself: the link lives in emp.dept_id and
		// points at dept.id. For many-to-many, the table is emp_project, whose two columns hold
		// the pairs.
		module.addRelation(new RelationMetaData("dept-emp", RelationMetaData.MASTER_DETAIL, "dept", "emp",
			"employees", "dept", "emp", column("dept_id", Integer.class), column("id", Integer.class)).createRelation());
		module.addRelation(new RelationMetaData("emp-project", RelationMetaData.MANY_TO_MANY, "emp", "project",
			"projects", "members", "emp_project", column("emp_id", Integer.class), column("project_id", Integer.class)).createRelation());
		// The consistency check runs after all containers and relations are added; with a
		// container missing, it throws a RuntimeException naming that container. The connection is
		// set only afterwards.
		module.checkConsistency();
		module.setConnection(connection);
		return module;
	}

	static void print(String step, Entity[] entities) {
		System.out.println(step + ": " + Arrays.asList(entities));
	}

	public static void main(String[] args) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between connections. MODE=Oracle
		// lets it accept NUMBER, VARCHAR2, DUAL and NEXTVAL.
		String url = args.length > 0 ? args[0] : "jdbc:h2:mem:example;MODE=Oracle;DB_CLOSE_DELAY=-1";
		Connection connection = DriverManager.getConnection(url);
		Statement st = connection.createStatement();
		st.execute(SCHEMA);
		st.close();

		DefaultDatabaseModule module = createModule(connection);
		EntityContainer depts = module.getContainer("dept");
		EntityContainer emps = module.getContainer("emp");
		EntityContainer projects = module.getContainer("project");

		// These entities, their links and the rows for Apollo stay pending in memory until the
		// commit below.
		Entity research = depts.create();
		research.setField("name", "Research");
		Entity apollo = projects.create();
		apollo.setField("title", "Apollo");
		String[] names = { "Ann", "Bob", "Cid" };
		for(int i = 0; i < names.length; i++) {
			Entity e = emps.create();
			e.setField("name", names[i]);
			e.setField("salary", Integer.valueOf(100 * (i + 1)));
			// Salaries come out 100, 200 and 300. The "202" + i trick gives the dates 2020-03-15,
			// 2021-03-15 and 2022-03-15; it works only while i stays a single digit.
			e.setField("hired", java.sql.Date.valueOf("202" + i + "-03-15"));
			e.getRef("dept").set(research);
			e.getCollection("projects").add(apollo);
		}
		// The flush after the commit makes every read below come from the database rather than
		// from the entities just created.
		module.commitChanges();
		module.flushCachedData();

		// research is discarded by the flush, but its key is still readable and finds the dept row
		// again.
		Entity dept = depts.getByKey(research.getKey());
		print("created, read back by key", new Entity[] { dept });
		print("its employees", dept.getCollection("employees").getAll());
		print("by keys", emps.getAll(Arrays.asList(dept.getCollection("employees").getKeys())));
		ConditionGenerator empConditions = new ConditionGenerator(emps);
		// Only Bob (200) and Cid (300) earn more than 150.
		print("salary over 150", emps.getAll(empConditions.greaterThan("salary", Integer.valueOf(150))));
		// There is only one project, so index 0 is Apollo; its members are all three employees.
		print("members of Apollo", projects.getAll()[0].getCollection("members").getAll());

		Entity bob = emps.getAll(empConditions.equal("name", "Bob"))[0];
		bob.setField("salary", Integer.valueOf(250));
		module.commitChanges();
		module.flushCachedData();
		print("Bob changed", emps.getAll(empConditions.equal("name", "Bob")));

		// Ann's salary of 999 is never committed; after the rollback the lookup shows her stored
		// 100.
		emps.getAll(empConditions.equal("name", "Ann"))[0].setField("salary", Integer.valueOf(999));
		module.rollbackChanges();
		print("Ann's change rolled back", emps.getAll(empConditions.equal("name", "Ann")));

		Entity cid = emps.getAll(empConditions.equal("name", "Cid"))[0];
		// Cid's link row is removed and committed on its own, before the dept is deleted.
		cid.getCollection("projects").clear();
		module.commitChanges();
		// CASCADE deletes the dept together with its employees and their remaining project links.
		// Both lists printed after the flush are therefore empty.
		depts.delete(depts.getByKey(research.getKey()), DeletionMode.CASCADE);
		module.commitChanges();
		module.flushCachedData();
		print("departments after the cascading delete", depts.getAll());
		print("employees after the cascading delete", emps.getAll());
	}
}
