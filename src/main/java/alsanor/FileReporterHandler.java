package alsanor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes the error log in the working directory. As an uncaught-exception handler it logs the
 * thread and its throwable; as a shutdown hook it flushes and closes the log.
 */
public class FileReporterHandler extends Thread implements Thread.UncaughtExceptionHandler {
	/** Error log file name, inside Main.WD_PATH */
	public static final String LOG_FILE = "error.log";
	private static PrintWriter log = null;

	/** Opens the error log for appending. */
	public static synchronized void init() throws IOException {
		// The log is opened in append mode with autoflush, so each println reaches the file at
		// once.
		log = new PrintWriter(new FileWriter(new File(Main.WD_PATH, LOG_FILE), true), true);
		log.println("=== " + Main.APPTITLE + " v" + Main.VERSION + " started " + Main.filetime());
	}

	public static void verbose(String message) {
		// Verbose output goes only to stdout and never to the log.
		if (Main.verboseMode) System.out.println(message);
	}

	public static void out(String message) {
		System.out.println(message);
	}

	public static synchronized void err(String message) {
		System.err.println(message);
		// Before init and after the shutdown hook, log is null and messages reach only stderr.
		if (log != null) log.println(message);
	}

	public static synchronized void dump(Throwable t) {
		t.printStackTrace();
		if (log != null) t.printStackTrace(log);
	}

	public void uncaughtException(Thread t, Throwable e) {
		err("Uncaught exception in thread '" + t.getName() + "'");
		dump(e);
	}

	/** Shutdown hook: flushes and closes the log. */
	@Override
	public void run() {
		// The lock is the class monitor, the same one the static synchronized methods hold, so no
		// write can overlap the close.
		synchronized (FileReporterHandler.class) {
			if (log != null) log.close();
			log = null;
		}
	}
}
