package alsanor;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
}
