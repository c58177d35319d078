/*
 * Tests three things against the DbFixture database: the connection context's registry of stored
 * procedures, the LOB slots of an entity and their handlers, and date formatting by the shared
 * timestamp handler under concurrent use. The procedure test relies on argument counts being
 * checked before any database call. The LOB test installs the static LOB cache and removes it in a
 * finally block, so later tests run without it.
 */
package torn.bo.types;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.Test;

import torn.bo.ConnectionContext;
import torn.bo.DBException;
import torn.bo.DBProcedure;
import torn.bo.DbFixture;
import torn.bo.DefaultEntityContainer;
import torn.bo.Entity;
import torn.bo.EntityContainer;
import torn.bo.IllegalOperationException;
import torn.bo.RecordDoesNotExistException;
import torn.bo.meta.ColumnMetaData;
import torn.bo.meta.EntityMetaData;
import torn.bo.meta.FieldMetaData;
import torn.bo.meta.KeyMetaData;
import torn.bo.meta.LobMetaData;
import torn.bo.meta.SlotMetaData;
import torn.cache.Cache;
import torn.dynamic.DynamicInvocationException;

/**
 * The registry of stored procedures; LOB slots and their handlers; the SQL
 * type handlers' formatting of dates.
 * Invoking a procedure (Oracle's begin NAME( ?, ... ); end;) and reading or writing a LOB
 * through OracleBlobHandler / OracleClobHandler need an Oracle server and are not run here.
 */
public class ProcedureAndLobTest extends DbFixture {

	@Test
	public void proceduresAreKeptByIdAndCheckTheirInArgumentsBeforeCallingTheDatabase() throws Exception {
		ConnectionContext context = module.getConnectionContext();
		// Each flag joins direction bits with a java.sql.Types code. IN and IN|OUT both count as
		// inputs here, so this procedure takes two in-arguments, which the message checked below
		// reports.
		context.registerProcedure("raise", "payroll.raise",
			new int[] { ConnectionContext.IN | Types.INTEGER, ConnectionContext.OUT | Types.VARCHAR,
				ConnectionContext.IN | ConnectionContext.OUT | Types.INTEGER });
		// A null flag array gives a procedure with no in-arguments, as the "should be : 0" check
		// shows.
		context.registerProcedure("refresh", "payroll.refresh", null);
		DBProcedure raise = context.getProcedure("raise");
		try {
			// Registering an id that is already taken throws, and the first procedure stays
			// registered under that id.
			context.registerProcedure("raise", "payroll.other", new int[0]);
			fail();
		} catch(IllegalArgumentException e) {
			assertSame(raise, context.getProcedure("raise"));
		}
		try {
			context.getProcedure("unknown");
			fail();
		} catch(IllegalArgumentException e) {
			assertTrue(e.getMessage().indexOf("unknown") >= 0);
		}
		try {
			// The count check fails here with one argument against two, before any statement runs,
			// so no Oracle server is needed. The expected message has two spaces after "was".
			raise.invoke(key(1));
			fail();
		} catch(IllegalOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("was  : 1, should be : 2"));
		}
		try {
			context.getProcedure("refresh").invoke(key(1));
			fail();
		} catch(IllegalOperationException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("should be : 0"));
		}
		// Swapping in a new connection to the same URL keeps the registry, so the same procedure
		// object comes back.
		module.setConnection(DriverManager.getConnection(connection.getMetaData().getURL()));
		assertSame(raise, context.getProcedure("raise"));
	}

	@Test
	public void lobSlotsGiveHandlersOfTheirFamilyBoundToTheOwnerWithTheLobCache() throws Exception {
		sql("CREATE TABLE doc (id NUMBER(10) PRIMARY KEY, title VARCHAR2(40), body BLOB, notes CLOB)"
			+ ";INSERT INTO doc VALUES (1, 'one', NULL, NULL), (2, 'two', NULL, NULL)");
		// The entity is keyed on the id column; body gets a family of Oracle BLOB handlers and
		// notes a family of Oracle CLOB handlers.
		EntityContainer docs = new DefaultEntityContainer(new EntityMetaData("doc", "doc",
			new KeyMetaData(new ColumnMetaData("id", Integer.class)), new SlotMetaData[] {
				new FieldMetaData("title", new ColumnMetaData("title", String.class)),
				new LobMetaData("body", LobManager.createLobFamily(LobManager.oracleBlobHandler, "body")),
				new LobMetaData("notes", LobManager.createLobFamily(LobManager.oracleClobHandler, "notes")) }));
		module.addContainer(docs);
		Entity one = docs.getByKey(key(1));
		LobHandler body = one.getLob("body");
		LobHandler notes = one.getLob("notes");
		assertTrue(body instanceof OracleBlobHandler);
		assertTrue(notes instanceof OracleClobHandler);
		// Handlers are kept per owner and slot, so asking again returns the same instance.
		assertSame(body, one.getLob("body"));
		assertEquals("body", body.getLobField());
		assertSame(one, body.getOwner());
		assertEquals(key(1), body.getOwnerKey());
		assertSame(docs, body.getContainer());
		assertFalse(body.toString().equals(notes.toString()));

		byte[] bytes = { 1, 2, 3 };
		// The LOB cache is static and shared by every handler.
		LobHandler.setLobCache(new Cache());
		try {
			body.cacheData(bytes);
			notes.cacheData("text");
			assertSame(bytes, body.getBytes());
			assertEquals(3, body.length());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			body.getStream(out);
			assertArrayEquals(bytes, out.toByteArray());
			assertEquals("text", notes.getString());
			// Flushing one handler clears only its own data; the notes handler still holds its
			// text.
			body.flushCachedData();
			assertNull(body.getCachedData());
			assertEquals("text", notes.getCachedData());
		} finally {
			LobHandler.setLobCache(null);
		}
		// With the cache removed, cached data reads as null.
		assertNull(notes.getCachedData());

		// The module flush drops cached entities, so getOwner reloads the row by key as a new
		// Entity.
		module.flushCachedData();
		Entity reread = body.getOwner();
		assertNotSame(one, reread);
		assertEquals("one", reread.getField("title"));
		LobHandler gone = docs.getByKey(key(2)).getLob("body");
		// Once row 2 is deleted and the cache flushed, reloading its owner fails with a wrapped
		// RecordDoesNotExistException.
		sql("DELETE FROM doc WHERE id = 2");
		module.flushCachedData();
		try {
			gone.getOwner();
			fail();
		} catch(DBException e) {
			assertTrue(e.getNestedException() instanceof RecordDoesNotExistException);
		}
		try {
			// An unknown handler class name is accepted when the family is made and fails only
			// when a handler is created.
			LobManager.createLobFamily("no.such.Handler", "body").createLobHandler(one);
			fail();
		} catch(DynamicInvocationException e) {
			assertTrue(e.getMessage().indexOf("no.such.Handler") >= 0);
		}
	}

	@Test
	public void timestampsFormatRightFromSeveralThreadsAtOnce() throws Exception {
		// Shared one-slot holder for the first wrong result; every thread stops looping once it is
		// set.
		final String[] wrong = new String[1];
		Thread[] threads = new Thread[4];
		for(int t = 0; t < threads.length; t++) {
			final int d = t + 1;
			threads[t] = new Thread() {
				public void run() {
					// For d = 1 this is 2020-01-11 11:00:00, expected as to_date('11/01/2020
					// 11:00:00', ...). Each thread formats its own value, so state shared between
					// threads would show up as a mismatch.
					Timestamp x = Timestamp.valueOf("2020-0" + d + "-1" + d + " 1" + d + ":00:00");
					String sql = "to_date('1" + d + "/0" + d + "/2020 1" + d + ":00:00', 'DD/MM/YYYY HH24:Mi:SS')";
					for(int i = 0; i < 20000 && wrong[0] == null; i++) {
						try {
							String got = SQLTypeHandlers.timestampHandler.format(x);
							if(!got.equals(sql)) wrong[0] = got;
						} catch(RuntimeException e) {
							wrong[0] = e.toString();
						}
					}
				}
			};
			threads[t].start();
		}
		// All threads are joined before the shared slot is read.
		for(int t = 0; t < threads.length; t++) threads[t].join();
		assertNull(wrong[0]);
	}
}
