package torn;

import static org.junit.Assert.*;

import org.junit.Test;

import torn.bo.Version;

/**
 * The library version read from the built jar's manifest. An integration test, run by
 * failsafe against the jar; it stays out of the package torn.bo, whose first class loaded
 * defines the package (from test-classes, without the manifest, if a test class came first).
 */
public class VersionIT {

	@Test
	public void versionComesFromTheJarManifest() {
		// The class must be loaded from the jar, or the manifest values below are not the ones
		// read.
		assertTrue(Version.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar"));
		assertEquals(System.getProperty("project.version"), Version.getLibrarySpecification());
		assertEquals(System.getProperty("build.number"), Version.getLibraryBuildNumber());
		int build = Integer.parseInt(Version.getLibraryBuildNumber());
		assertTrue(Version.isCompatibleWith(build));
		// Compatibility is tied to the build number, so the next build is not accepted.
		assertFalse(Version.isCompatibleWith(build + 1));
	}
}
