/*
 * Each test gets its own in-memory H2 database, opened in Oracle mode and seeded by openDatabase
 * before the test, then shut down by closeDatabase after it. The database module and its dept, emp
 * and project containers are built on that one connection, so subclasses reach the data both
 * through entities and through plain SQL. The helpers sql, value and count go straight to the
 * connection, so tests can check what the module has written to the database. The seeded rows are
 * Ann, Bob and Cid with salaries 100, 200 and 300 in departments 1, 1 and 2, and Dan with only
 * nulls.
 */
package torn.bo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;

import torn.bo.log.Log;
import example.Example;

/**
 * The example's schema in a fresh H2 database (Oracle mode) for each test, with
 * two departments, four employees and two projects, and the example's module on it.
 */
public abstract class DbFixture {

	/**
	 * Counts the databases opened so far, so each test gets a new database name; the
	 * post-increment in openDatabase means the current database is number databases - 1.
	 */
	private static int databases = 0;

	protected Connection connection;
	protected DefaultDatabaseModule module;
	protected EntityContainer depts, emps, projects;

	@Before
	public void openDatabase() throws Exception {
		Log.setLogger(null);
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, which lets
		// closeDatabase reach it by name and end it with SHUTDOWN.
		connection = DriverManager.getConnection("jdbc:h2:mem:test" + (databases++) + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		// The sequence restart puts any value drawn from ids above the seeded keys, which run from
		// 1 to 21.
		sql(Example.SCHEMA + ";ALTER SEQUENCE ids RESTART WITH 100"
			+ ";INSERT INTO dept VALUES (1, 'Research'), (2, 'Sales')"
			+ ";INSERT INTO emp VALUES (10, 'Ann', 100, DATE '2020-03-15', 1), (11, 'Bob', 200, DATE '2021-03-15', 1),"
			+ " (12, 'Cid', 300, DATE '2022-03-15', 2), (13, 'Dan', NULL, NULL, NULL)"
			+ ";INSERT INTO project VALUES (20, 'Apollo'), (21, 'Gemini')"
			+ ";INSERT INTO emp_project VALUES (10, 20), (11, 20), (11, 21), (12, 21)");
		module = Example.createModule(connection);
		depts = module.getContainer("dept");
		emps = module.getContainer("emp");
		projects = module.getContainer("project");
	}

	@After
	public void closeDatabase() throws SQLException {
		// A second connection to the same name is needed because SHUTDOWN must run against that
		// database; the name repeats the counter value that openDatabase used before incrementing
		// it.
		Connection c = DriverManager.getConnection("jdbc:h2:mem:test" + (databases - 1) + ";MODE=Oracle");
		c.createStatement().execute("SHUTDOWN");
	}

	protected void sql(String statements) throws SQLException {
		Statement st = connection.createStatement();
		st.execute(statements);
		st.close();
		// Commits, so the seeded or injected rows are visible to the module's own reads.
		connection.commit();
	}

	/** The first column of the first row of a query, read past the library's cache. */
	protected Object value(String query) throws SQLException {
		Statement st = connection.createStatement();
		ResultSet rs = st.executeQuery(query);
		// Gives null when the query returns no rows.
		Object value = rs.next() ? rs.getObject(1) : null;
		st.close();
		return value;
	}

	protected int count(String tableAndWhere) throws SQLException {
		// Going through Number keeps this working whatever integer type the driver returns for
		// COUNT(*).
		return ((Number) value("SELECT COUNT(*) FROM " + tableAndWhere)).intValue();
	}

	protected static Integer key(int i) {
		return Integer.valueOf(i);
	}

	/**
	 * Boxes each int through key, giving a raw set of Integer keys such as {10, 11} for {10, 11,
	 * 10}.
	 */
	protected static Set set(int[] ints) {
		Set set = new HashSet();
		for(int i = 0; i < ints.length; i++) set.add(key(ints[i]));
		return set;
	}
}
