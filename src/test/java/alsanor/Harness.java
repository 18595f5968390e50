package alsanor;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs the stand-in patcher server of stubs/, copies the sample game folder of
 * stubs/ and starts the program through Main.main, as a user with a config.wic would.
 */
class Harness {
	/**
	 * The stubs/ paths are resolved against this, so the tests must run from the project folder.
	 */
	static final File	ROOT	= new File(System.getProperty("user.dir"));
	static File			home;
	static File			game;
	static String		url;

	/** Starts stubs/PatcherServer.java on a free port and points the program at it. */
	static synchronized void startServer() throws IOException {
		// The server is started once per JVM; later calls reuse it and its URL.
		if (url != null) return;
		String java = System.getProperty("java.home") + "/bin/java";
		// Port 0 lets the OS pick a free port, which the server prints on its first line.
		Process server = new ProcessBuilder(java, "stubs/PatcherServer.java", "0", "stubs/site").directory(ROOT).redirectErrorStream(true).start();
		// The server process is stopped when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Blocks until the first output line, which holds the URL from "http" on.
		String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		url = line.substring(line.indexOf("http"));
		// The program is pointed at the server through this property.
		System.setProperty("alsanor.url", url);
	}

	static void start() throws Exception {
		prepare();
		run();
	}

	/** Copies the sample game and writes config.wic for the user "demo". */
	static void prepare() throws Exception {
		startServer();
		home = Files.createTempDirectory("alsanor").toFile();
		// Redirecting user.home keeps the program's alsanor folder and config in the temp home.
		System.setProperty("user.home", home.getPath());
		game = new File(home, "game");
		Path from = new File(ROOT, "stubs/game").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Casting to Iterable lets the loop body throw the IOException of Files.copy, which
			// forEach would not allow.
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = game.toPath().resolve(from.relativize(p).toString());
				// Files.walk gives a folder before its contents, so each folder exists before
				// anything is copied into it.
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		new File(home, "alsanor").mkdirs();
		// Four lines: 0.2, the game folder, the user and the password value, each ended by a
		// newline.
		Files.writeString(new File(home, "alsanor/config.wic").toPath(), "0.2\n" + game + "\ndemo\n5ebe2294ecd0e0f08eab7690d2a6ee69\n");
	}

	/** Starts the program through Main.main and waits for its main window. */
	static void run() throws Exception {
		// Main.main runs on its own thread; its exceptions are only printed, so a failed start
		// shows as the window wait timing out.
		new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}, "main").start();
		waitFor("the main window", () -> Main.f != null && Main.f.getFrameState() != 0);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 30 s; the condition runs on the test thread, not the event
		// thread.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			// A null result counts as false.
			if (Boolean.TRUE.equals(condition.call())) return;
		}
		fail("Timed out waiting for " + what);
	}

	/** The component in column x of the main window's row for the named addon */
	static Component cell(String name, int x) {
		// Each addon is a grid row: column 0 holds its name label, the other columns its cells.
		JPanel pane = Main.f.getComponentPane();
		GridBagLayout layout = (GridBagLayout) pane.getLayout();
		// Holding the tree lock keeps the components and their constraints consistent while the
		// program changes rows.
		synchronized (pane.getTreeLock()) {
			int row = -1;
			for (Component c : pane.getComponents()) {
				// Every column-0 component is cast to JLabel; if a name appears twice, the last
				// row wins.
				if (layout.getConstraints(c).gridx == 0 && name.equals(((JLabel) c).getText())) row = layout.getConstraints(c).gridy;
			}
			for (Component c : pane.getComponents()) {
				if (row != -1 && layout.getConstraints(c).gridx == x && layout.getConstraints(c).gridy == row) return c;
			}
		}
		// null when no row has the name or the row has nothing in column x.
		return null;
	}

	static String status(String name) {
		// Column 2 holds the status text.
		JLabel label = (JLabel) cell(name, 2);
		return label == null ? null : label.getText();
	}

	/** Waits for the row's status to start with the text */
	static void waitForStatus(String name, String text) throws Exception {
		// A row that is not there yet counts as not matching rather than failing.
		waitFor(name + ": " + text, () -> status(name) != null && status(name).startsWith(text));
	}

	/** Presses the button that the suspender put in the row */
	static void pressRowButton(String name, String text) throws Exception {
		// The button sits in column 1; text is used only in the timeout message. Waiting for it to
		// be enabled keeps the click from being lost.
		waitFor(name + "'s " + text + " button", () -> cell(name, 1) instanceof AbstractButton && ((AbstractButton) cell(name, 1)).isEnabled());
		click((AbstractButton) cell(name, 1));
	}

	static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) {
		for (Component child : c.getComponents()) {
			// Depth-first in component order; a matching container is returned before its children
			// are searched.
			if (type.isInstance(child) && match.test(type.cast(child))) return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container) child, type, match);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Waits for a showing window of the type that holds a component matching the predicate */
	static <T extends Window> T window(Class<T> type, Predicate<Window> match) throws Exception {
		Window[] found = new Window[1];
		waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				// If several windows match, the last in Window.getWindows order is returned.
				if (type.isInstance(w) && w.isShowing() && match.test(w)) found[0] = w;
			}
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static AbstractButton button(Container c, String text) {
		return find(c, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static void click(AbstractButton b) {
		// doClick runs later on the event thread, so this returns before the action; callers wait
		// for its effect.
		SwingUtilities.invokeLater(b::doClick);
	}

	static void menu(String text) {
		// Only the first menu is searched, and every item with the text is clicked.
		for (int i = 0; i < Main.f.getJMenuBar().getMenu(0).getItemCount(); i++) {
			JMenuItem item = Main.f.getJMenuBar().getMenu(0).getItem(i);
			if (item != null && text.equals(item.getText())) click(item);
		}
	}

	/** Answers the open option dialog: types the text, if any, and presses the button */
	static void answer(String text, String buttonText) throws Exception {
		// Only a JDialog holding a JOptionPane counts, so other dialogs are not answered.
		JDialog dialog = window(JDialog.class, w -> find((Container) w, JOptionPane.class, o -> true) != null);
		// The first text field gets the text; a dialog without one gives a NullPointerException.
		if (text != null) find(dialog.getContentPane(), JTextField.class, f -> true).setText(text);
		click(button(dialog, buttonText));
		// Waiting for the close keeps the next answer from finding this same dialog.
		waitFor("the option dialog to close", () -> !dialog.isShowing());
	}

	/** Confirms the row's download and installs it */
	static void confirmInstall(String name) throws Exception {
		pressRowButton(name, "Confirm");
		click(button(window(DownloadConfirmationFrame.class, w -> true), "Install"));
	}
}
