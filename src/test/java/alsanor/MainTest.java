/*
 * Runs Main.main with its test switches against a fresh temporary home folder. With --errtest, a
 * test exception must be written to the error log under alsanor. With --libtest, a java.version of
 * a bare major number must be accepted. Afterwards SaveConfiguration must write config.wic
 * readable and writable by the owner only.
 */
package alsanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;

import org.junit.Test;

public class MainTest {
	@Test
	public void errtestWritesTheTestExceptionToTheErrorLog() throws Exception {
		File home = Files.createTempDirectory("alsanor").toFile();
		System.setProperty("user.home", home.getPath());
		Main.main(new String[] { "--errtest" });
		String log = Files.readString(new File(home, "alsanor/" + FileReporterHandler.LOG_FILE).toPath());
		assertTrue(log, log.contains("TRAP -1 > ERROR LOG TEST\n"));
		assertTrue(log, log.contains("java.lang.Exception: Error Test\n\tat alsanor.Main.main("));
	}

	@Test
	public void startTakesABareMajorJavaVersionAndKeepsTheConfigurationFromOtherUsers() throws Exception {
		File home = Files.createTempDirectory("alsanor").toFile();
		System.setProperty("user.home", home.getPath());
		String version = System.getProperty("java.version");
		// A bare "21" has no dots at all, the short form a newer runtime can report.
		System.setProperty("java.version", "21");
		try {
			Main.main(new String[] { "--libtest" });
		} finally {
			System.setProperty("java.version", version);
			// Restored in finally, so later tests see the real version and a cleared libTest even
			// if main throws.
			Main.libTest = false;
		}
		Main.wowPath = home;
		Main.Username = "demo";
		Main.Password = "5eb65d433a752f20d1da4eb86c784c8a";
		Main.SaveConfiguration();
		assertEquals(EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
				Files.getPosixFilePermissions(new File(home, "alsanor/config.wic").toPath()));
	}
}
