/*
 * Checks the caches under the containers. A flush discards every cached entity so the next read
 * goes to the database. A sweep with zero parameters drops clean entities but keeps changed and
 * new ones. A PersistentCache keeps its entities while a CacheSweepDaemon sweeps the others.
 * SweepableCache.setParameters is static, so every test that changes it restores 2000, 1000 in
 * finally.
 */
package torn.bo;

import static org.junit.Assert.*;

import org.junit.Test;

import torn.bo.cache.CacheSweepDaemon;
import torn.bo.cache.PersistentCache;
import torn.bo.cache.SweepableCache;

/** The caches under the containers, flushing and sweeping. */
public class CacheTest extends DbFixture {

	@Test
	public void flushDropsTheCacheAndRereadsTheDatabase() throws Exception {
		Entity ann = emps.getByKey(key(10));
		// The row changes behind the cache; the cached Ann keeps her old name until the flush.
		sql("UPDATE emp SET name = 'Anna' WHERE id = 10");
		assertEquals("Ann", emps.getByKey(key(10)).getField("name"));
		module.flushCachedData();
		assertSame(Entity.DISCARDED, ann.getState());
		assertNull(emps.getCachedByKey(key(10)));
		assertEquals("Anna", emps.getByKey(key(10)).getField("name"));
	}

	@Test
	public void sweepDropsCleanEntitiesAndKeepsChangedOnes() throws Exception {
		SweepableCache.setParameters(0, 0);
		try {
			Entity[] all = emps.getAll();
			Entity bob = emps.getByKey(key(11));
			bob.setField("salary", key(201));
			Entity eve = emps.create();
			module.sweepCachedData();
			assertSame(bob, emps.getCachedByKey(key(11)));
			assertSame(eve, emps.getCachedByKey(eve.getKey()));
			assertNull(emps.getCachedByKey(key(10)));
			// Whichever of the first two loaded employees is not Bob was clean, so the sweep
			// discarded it.
			assertSame(Entity.DISCARDED, all[0].getKey().equals(key(11)) ? all[1].getState() : all[0].getState());
			module.commitChanges();
			assertEquals(201, ((Number) value("SELECT salary FROM emp WHERE id = 11")).intValue());
		} finally {
			SweepableCache.setParameters(2000, 1000);
		}
	}

	@Test
	public void persistentCacheKeepsEverythingTheDaemonSweeps() throws Exception {
		((DefaultEntityContainer) depts).setCache(new PersistentCache());
		Entity research = depts.getByKey(key(1));
		emps.getByKey(key(10));
		SweepableCache.setParameters(0, 0);
		CacheSweepDaemon daemon = new CacheSweepDaemon(module, 10);
		try {
			daemon.start();
			// Polls for up to 200 × 10 ms until the daemon has swept emp 10 out.
			for(int i = 0; i < 200 && emps.getCachedByKey(key(10)) != null; i++) {
				Thread.sleep(10);
			}
		} finally {
			daemon.stop();
			SweepableCache.setParameters(2000, 1000);
		}
		assertNull(emps.getCachedByKey(key(10)));
		assertSame(research, depts.getCachedByKey(key(1)));
	}
}
