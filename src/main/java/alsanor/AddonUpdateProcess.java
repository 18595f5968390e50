package alsanor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * Handles the actual installation process
 *
 */
public class AddonUpdateProcess implements Runnable {
	public static String						SV_BASE_LOCATION	= "SavedVariables";
	private Addon							addon;
	private String							status;
	private int								progressStart;
	private int								progressEnd;
	private int								progressVal;
	private JProgressBar					bar;
	private JLabel							label;
	private GridBagConstraints				frameConstraint;
	private Thread							thread;
	private boolean							running				= false;
	private JComponent[]					row;
	private Vector<File>					savedVars			= null;
	private Vector<File>					savedVarsPerChar	= null;
	private Vector<String>					done				= new Vector<String>();
	public static final Color				SUSPENDED			= new Color(1f, 1f, 0.8f);
	public static final Color				COMPLETE			= new Color(0.8f, 0.8f, 1f);
	public static final Color				ERROR				= new Color(1f, 0.8f, 0.8f);
	public static final Color				STANDARD			= new Color(1f, 1f, 1f);

	/**
	 * @param addon
	 *            The addon to be installed into wow.
	 */
	public AddonUpdateProcess(Addon addon) {
		SetAddon(addon);
	}

	/**
	 * Assigns the components of this process's row and resets their background.
	 * 
	 * @param row
	 *            The components of the row showing this process.
	 */
	public void SetBackground(JComponent[] row) {
		this.row = row;
		SetBackground(STANDARD);
	}

	/**
	 * Sets the addon domain.
	 * 
	 * @param newAddon
	 */
	public void SetAddon(Addon newAddon) {
		this.addon = newAddon;
		this.status = "Waiting for available thread...";
		this.progressStart = 0;
		this.progressEnd = 1;
		this.progressVal = 0;
	}

	/**
	 * The row must hold at least three components; only the first three are recoloured.
	 */
	public void SetBackground(Color color) {
		row[0].setBackground(color);
		row[1].setBackground(color);
		row[2].setBackground(color);
		for (int i = 0; i < 3; i++) {
			row[i].repaint();
		}
	}

	/**
	 * Grabs the addon name from the underlying data.
	 * 
	 * @return The addon name
	 */
	public String GetName() {
		return addon.GetName();
	}

	/**
	 * Assigns a JProgressBar to update
	 * 
	 * @param progressBar
	 *            The progress bar to control
	 */
	public void SetProgressBar(JProgressBar progressBar) {
		bar = progressBar;
		// Applies the stored range and value; a fresh process shows 0 within 0..1.
		progressBar.setMinimum(progressStart);
		progressBar.setMaximum(progressEnd);
		progressBar.setValue(progressVal);
	}

	/**
	 * Assigns the GridBagConstraint for the progress bar so we can suspend the
	 * thread without allowing it to disturb the GUI (render bugs suck).
	 * 
	 * @param constraint
	 *            The constraint for the progress bar
	 */
	public void SetProgressConstraint(GridBagConstraints constraint) {
		frameConstraint = constraint;
	}

	public void SetStatusText(JLabel statusLabel) {
		label = statusLabel;
		statusLabel.setText(status);
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * Needs SetProgressBar, SetStatusText and SetBackground(JComponent[]) to have been called
	 * first; otherwise bar, label or row is null.
	 */
	public void UpdateStatus(String text, int val, int min, int max, Color color) {
		if (text != null) label.setText(text);

		// Sentinel values for val: -1 makes the bar indeterminate, -2 leaves the value alone, and
		// -3 adds one. Any other negative value also leaves the value alone. A min or max of -1
		// keeps the current bound.
		bar.setIndeterminate(val == -1);
		if (val >= 0) bar.setValue(val);
		if (val == -3) bar.setValue(bar.getValue() + 1);
		if (min != -1) bar.setMinimum(min);
		if (max != -1) bar.setMaximum(max);
		SetBackground(color);
	}

	/**
	 * Runs the update: resolves the UID, downloads, confirms and installs the addon.
	 */
	@Override
	public void run() {
		running = true;
		UpdateStatus("Reading configuration...", -1, -1, -1, STANDARD);
		try {
			if (addon.GetUID() == -1) { // The UID is not known yet
				UpdateStatus("Reading TOC...", -1, -1, -1, STANDARD);
				try {
					addon.UpdateFromTOC();
				} catch (IOException e) {
					UpdateStatus("Error - Invalid Addon - TOC unreadable", 0, 0, 1, ERROR);
					FileReporterHandler.err("Unable to read TOC for " + addon.GetName());
					FileReporterHandler.dump(e);
					return;
				}
				Vector<FavoritesEntry> matches = Main.favorites.match(addon.GetName(), addon.GetAuthor());
				// A single match is taken directly only when the favorites hold more than one
				// entry. Otherwise the single match still goes to CheckUID for clarification.
				if (matches.size() == 1 && Main.favorites.size() > 1) {
					addon.uid = matches.get(0).uid;
				} else if (matches.size() == 0) { // More information is required when there are no matches
					try {
						this.GetUID();
					} catch (CancellationException e) {
						return;
					}
				} else {
					CheckUID(matches);
				}
			}
			CheckInterruption();

			boolean repeat = false;
			do {
				repeat = false;
				UpdateStatus("Retrieving patcher data", -1, -1, -1, STANDARD);
				URL downloadUrl = GetDownloadURL(); // Downloads the patcher XML for this UID.
				CheckInterruption();

				if (downloadUrl == null) { // The installed version is current.
					UpdateStatus("Addon is up-to-date", 1, 0, 1, COMPLETE);
					return;
				}
				CheckInterruption();
				File zip;
				if (addon.GetTOC() != null) { // This is preferred
					zip = new File(addon.GetTOC().getParentFile(), addon.GetFile());
				} else { // Fallback when there is no TOC to locate the addon directory
					zip = new File(new File(Main.wowPath, "Interface/Addons"), addon.GetFile());
				}
				// The ZIP is recreated empty so a stale download never mixes with the new bytes.
				if (zip.exists()) zip.delete();
				zip.createNewFile();
				DoDownload(zip);
				CheckInterruption();
				// If the user declines, they are asked for the UID again and the loop downloads
				// the patcher data and ZIP again for the new UID.
				if (!ShowConfirmation()) {
					repeat = true;
					try {
						this.GetUID();
					} catch (CancellationException e) { // In the case of cancel, just drop the downloaded addon and leave.
						return;
					}
				} else {
					UpdateStatus("Installing update...", -1, -1, -1, STANDARD);
					CheckInterruption();
					zip = UIReplace(zip);
					UpdateStatus("Finalizing installation...", -1, -1, -1, STANDARD);
					addon.ConfirmInstall();
					// Written next to the ZIP's final location, which is the top-level addon
					// folder once UIReplace has moved it there.
					File widFile = new File(zip.getParent(), Main.DATA_FILE);
					if (widFile.exists()) widFile.delete();
					widFile.createNewFile();
					addon.writeWID(widFile);
					UpdateStatus("Update complete. Current version: " + addon.GetVersion(), 1, 0, 1, COMPLETE);
				}
			} while (repeat);
		} catch (MalformedURLException e) {
			UpdateStatus("Error - Malformed URL", 0, 0, 1, ERROR);
			FileReporterHandler.dump(e);
			return;
		} catch (ProtocolException e) {
			UpdateStatus("Error - Bad content retrieved", 0, 0, 1, ERROR);
			FileReporterHandler.err("Terminating thread '" + Thread.currentThread().getName() + "': Bad Content Retrieved");
			FileReporterHandler.dump(e);
			return;
		} catch (IOException e) {
			UpdateStatus("Error - Unspecified I/O Error", 0, 0, 1, ERROR);
			FileReporterHandler.err("Terminating thread '" + Thread.currentThread().getName() + "': Unspecified I/O Error");
			FileReporterHandler.dump(e);
			return;
		} catch (InterruptedException e) { // The thread is only interrupted on purpose; terminate quietly.
			FileReporterHandler.out(">> Caught IRQ-1, terminating thread " + Thread.currentThread().getName());
			return;
		} catch (UnsupportedOperationException e) {
			UpdateStatus("Error - Unsupported Addon", 0, 0, 1, ERROR);
			FileReporterHandler.err("Terminating thread '" + Thread.currentThread().getName() + "': " + "Unsupported operation");
			FileReporterHandler.dump(e);
			return;
		} catch (Throwable t) { // Default catch for if something explodes
			UpdateStatus("Error - Internal Error", 0, 0, 1, ERROR);
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
			return;
		} finally {
			// Runs on every exit, including the early returns.
			running = false;
		}
	}

	/**
	 * Retrieves the patcher data and updates the addon from it.
	 * 
	 * @return The download URL, or null if the installed version is current
	 * @throws MalformedURLException
	 * @throws ProtocolException
	 *             Thrown when the server returns bad or no content
	 * @throws IOException
	 */
	private URL GetDownloadURL() throws MalformedURLException, ProtocolException, IOException {
		// Get the URL and MD5 hash
		URL patcherUrl = new URL(Main.WOWI_URL + String.format(Main.UPDATE_FORMAT, addon.GetUID()));
		URLConnection connection = patcherUrl.openConnection(); // Also provides the content length for the progress bar
		Object content = connection.getContent();
		if (!(content instanceof InputStream)) {
			throw new ProtocolException("Bad content retrieved");
		}
		int bytes = connection.getContentLength();
		// A length of 0 is an error, and a negative length means the size is unknown.
		if (bytes > 0) {
			UpdateStatus("Retrieving patcher data", 0, 0, bytes, STANDARD); // Known size, so the progress bar ranges from 0 to size
		} else if (bytes == 0) {
			throw new ProtocolException("No content retrieved");
		} else {
			UpdateStatus("Retrieving patcher data", -1, -1, -1, STANDARD); // Unknown size, so the progress bar is indeterminate
		}
		InputStream stream = (InputStream) content;
		String xml = "";
		int bytes_read = 0, bt;
		while ((bt = stream.read()) != -1) {
			// Each byte becomes one char, so the XML is built one byte per character.
			xml += (char) bt;
			bytes_read++;
			UpdateStatus("Retrieving patcher data", bytes_read, -1, -1, STANDARD);
		}
		stream.close();
		try {
			addon.UpdateFromXML(xml);
		} catch (IllegalArgumentException e) { // Unusable patcher XML is treated as a protocol error
			throw new ProtocolException();
		}
		if (addon.checkMD5FromXML(xml)) return null; // Hash matches; nothing to download
		return new URL(addon.GetURL());
	}

	/**
	 * Performs the download of the zip file from the servers.
	 * 
	 * @param zip
	 *            The file to store the zip
	 * @throws IOException
	 */
	private void DoDownload(File zip) throws IOException {
		// The maximum is the expected size, and the value then advances one per byte read.
		UpdateStatus("Preparing for download...", -1, 0, addon.GetSize(), STANDARD);
		OutputStream out = new BufferedOutputStream(new FileOutputStream(zip));
		int i = 0;
		URL url = new URL(addon.GetURL());
		URLConnection connection = url.openConnection();
		InputStream in = (InputStream) connection.getContent();
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException("Halted Download - Cannot validate MD5 hash");
		}
		int b;
		while ((b = in.read()) != -1) {
			i++;
			// i / 1024 is integer division, so Math.floor only turns it into a double: i = 2047
			// shows "1.0Kb".
			UpdateStatus("Downloading... ( " + Math.floor(i / 1024) + "Kb / " + Math.floor(addon.GetSize() / 1024) + "Kb )", i, -1, -1, STANDARD);
			out.write(b);
			digest.update((byte) b);
		}
		in.close();
		out.close();
		// BigInteger drops leading zero digits, so %032x pads the hash back to 32 hex characters.
		// Without the padding, a digest whose first byte is 0x0a would print 31 characters and
		// never match.
		if (!String.format("%032x", new BigInteger(1, digest.digest())).equalsIgnoreCase(addon.newMD5)) {
			throw new ProtocolException("Halted Download - MD5 hash does not match the patcher data");
		}
		AlertDependents(zip);
	}

	/**
	 * Asks the user to confirm installing the downloaded version, which
	 * overwrites the old files after backing them up.
	 * 
	 * @return Whether the user agreed to install
	 * @throws InterruptedException
	 *             This is necessary now because of the implementation of the
	 *             confirmation suspender.
	 */
	private boolean ShowConfirmation() throws InterruptedException {
		// -2 keeps the bar's value and turns off indeterminate mode while waiting.
		UpdateStatus("New version " + addon.GetVersion() + " available! " + "Awaiting confirmation...", -2, -1, -1, SUSPENDED);
		DownloadConfirmationSuspender s = new DownloadConfirmationSuspender(addon);
		s.Suspend(frameConstraint, Main.f.getComponentPane(), bar);
		return s.isOkToInstall();
	}

	/**
	 * Does a backup of a directory, requires the directory to backup to.
	 * 
	 * @param f
	 * @param directory
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void CreateBackup(File f, File directory) throws FileNotFoundException, IOException {
		AddonExtractor zip = new AddonExtractor(f);
		File[] entries = directory.listFiles(new NonZipFilter());
		ZipEntries(zip, entries, "");
		try {
			zip.Close();
		} catch (IOException e) {
			FileReporterHandler.err("Ignoring the following error: ");
			FileReporterHandler.dump(e);
		}
	}

	/**
	 * Handles the zipping of a set of entries and checking for duplicates
	 * 
	 * @param zip
	 * @param entries
	 * @param prefix
	 * @throws IOException
	 */
	private void ZipEntries(AddonExtractor zip, File[] entries, String prefix) throws IOException {
		String path;
		for (int i = 0; i < entries.length; i++) {
			path = prefix + entries[i].getName();
			if (entries[i].isDirectory()) {
				path = path + "/";
			}
			// The field persists for the life of this process, so a path is zipped at most once
			// across CreateBackup calls.
			if (done.contains(path)) {
				FileReporterHandler.verbose("Z-- " + Thread.currentThread() + " skips entry " + path + " (already done)");
			} else {
				done.add(path);
				FileReporterHandler.verbose("Z<< " + Thread.currentThread() + " backs up " + path);
				// Progress is reported only for top-level entries.
				if (prefix.equals("")) UpdateStatus("Backing up interface...", i, 0, entries.length, STANDARD);
				zip.add(entries[i], path);
			}
		}
	}

	/**
	 * Does the actual interface replace, after a backup. Zips up the old
	 * addon(s) to the backup directory, deletes the old contents and then
	 * stuffs the files out of the downloaded ZIP into the WoW path.
	 * 
	 * @param zip
	 *            The ZIP, properly formatted, that will be installed. Should be
	 *            a fully qualified pathname.
	 * @return A file reference to the new ZIP file.
	 * @throws IOException
	 *             Catch-all
	 * @throws InterruptedException
	 */
	private File UIReplace(File zip) throws IOException, InterruptedException {
		AddonExtractor file = new AddonExtractor(zip);
		file.OpenForReading();
		Vector<File> directories = new Vector<File>();
		String addonsFlag = null;
		String interfaceFlag = null;
		String wtfFlag = null;
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " enumerating entries");
		// First pass: records the directory entries ending in Addons/ and WTF/. A later match
		// overwrites an earlier one.
		while (file.next()) {
			if (file.entryIsDirectory()) {
				if (file.entryMatches(".+?Addons/$", true)) {
					addonsFlag = file.entryName();
				} else if (file.entryMatches(".+?WTF/$", true)) {
					wtfFlag = file.entryName();
				}
			}
		}
		File addonBase = new File(Main.wowPath, "Interface/Addons");
		File wtfBase = new File(Main.wowPath, "WTF");
		if (addonsFlag == null) addonsFlag = "#################################"; // Placeholder that no entry path matches
		if (wtfFlag == null) wtfFlag = "#################################";
		file.Close();
		// Reopening starts a fresh pass over the entries.
		file.OpenForReading();
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " enumerating directories");
		File f, dir;
		String path;
		while (file.next()) {
			path = file.entryName();
			try {
				f = MakeFile(addonBase, addonsFlag, wtfBase, wtfFlag, path);
			} catch (IllegalArgumentException err) {
				continue;
			}
			// Only targets that already exist are collected. A file contributes its parent
			// directory and a directory contributes itself. New paths have nothing to back up.
			if (f.isFile()) {
				dir = f.getParentFile();
			} else if (f.exists()) {
				dir = f;
			} else {
				continue;
			}
			directories.add(dir);
		}
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " destroying old directories");
		// Old directories are backed up and emptied before anything is extracted, so no old files
		// stay mixed in with the new ones.
		BackupAndDelete(directories);
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " generating files/directories");

		file.Close();
		file.OpenForReading();
		UpdateStatus("Installing addon...", 0, 0, file.size(), STANDARD);

		File firstFile = null;
		while (file.next()) {
			if (file.entryIsDirectory()) {
				FileReporterHandler.verbose("Z>> " + Thread.currentThread().getName() + " installs directory " + file.entryName());
				path = file.entryName();
				try {
					f = MakeFile(addonBase, addonsFlag, wtfBase, wtfFlag, path);
				} catch (IllegalArgumentException err) {
					continue;
				}
				f.mkdirs();
			} else {
				FileReporterHandler.verbose("Z>> " + Thread.currentThread().getName() + " installs file " + file.entryName());
				path = file.entryName();
				try {
					f = MakeFile(addonBase, addonsFlag, wtfBase, wtfFlag, path);
				} catch (IllegalArgumentException err) {
					continue;
				}
				// mkdirs also creates f itself as a directory. The next line removes that empty
				// directory so createNewFile can make a regular file.
				f.mkdirs();
				if (f.exists()) f.delete();
				f.createNewFile();
				// Only files below the addons directory qualify. This guarantees that the upward
				// walk at the end of the method reaches a folder directly inside it.
				if (firstFile == null && isChild(f.getParentFile(), new File(Main.wowPath, "Interface/Addons"))) firstFile = f;
				file.write(f);
			}
			UpdateStatus(null, -3, -1, -1, STANDARD); // Advance the progress bar by one entry
		}
		file.Close();
		// Moves the ZIP into the top-level addon folder. For Interface/Addons/Foo/Sub/a.lua, the
		// walk stops at Foo.
		if (zip.getParentFile().equals(new File(Main.wowPath, "Interface/Addons")) && firstFile != null) { // else the ZIP stays in the addons folder
			f = firstFile.getParentFile();
			while (!f.getParentFile().equals(new File(Main.wowPath, "Interface/Addons"))) {
				f = f.getParentFile();
			}
			f = new File(f, zip.getName());
			if (f.exists()) f.delete();
			if (!zip.renameTo(f)) { throw new IOException("Cannot move ZIP to addon location '" + f.getAbsolutePath() + "' from '" + zip.getAbsolutePath() + "'"); }
			zip = f;
		}
		return zip;
	}

	/**
	 * Recursively deletes the contents of a directory.
	 * 
	 * @param f
	 *            The directory to clean
	 * @param saveZips
	 *            Whether ZIP files directly in the directory are kept
	 */
	public static void CleanDirectory(File f, boolean saveZips) {
		File[] forDeletion;
		if (f.isDirectory()) {
			if (saveZips) {
				forDeletion = f.listFiles(new NonZipFilter());
			} else {
				forDeletion = f.listFiles();
			}
			for (int i = 0; i < forDeletion.length; i++) {
				// Recursion passes false, so ZIPs are kept only directly inside the top-level
				// directory and not in subdirectories.
				CleanDirectory(forDeletion[i], false);
			}
			// isChild is strict, so the addons directory itself is never deleted, although its
			// contents are.
			if (isChild(f, new File(Main.wowPath, "Interface/Addons"))) f.delete(); // This is to prevent accidentally nuking the addons directory in the WoW folder
		} else {
			f.delete();
		}
	}

	private File MakeFile(File addonBase, String addonsFlag, File wtfBase, String wtfFlag, String path) throws IllegalArgumentException {
		File f;
		if (path.matches("^" + addonsFlag)) {
			String s = path.substring(addonsFlag.length());
			f = new File(addonBase, s);
			// Canonical paths resolve "..", so an entry such as "../x" that escapes the base is
			// rejected. Callers skip rejected entries.
			if (!isInside(f, addonBase)) throw new IllegalArgumentException("Entry '" + path + "' lies outside the addons directory");
			// Entries directly inside the addons directory are registered with the addon as
			// dependents.
			if (f.getParentFile().equals(addonBase)) {
				addon.addDependent(f);
			}
		} else if (path.matches("^" + wtfFlag)) {
			String s = path.substring(wtfFlag.length());
			f = new File(wtfBase, s);
			if (!isInside(f, wtfBase)) throw new IllegalArgumentException("Entry '" + path + "' lies outside the WTF directory");
		} else {
			f = EstablishParent(addonsFlag, wtfFlag, path, addonBase, wtfBase);
			if (f == null) { // No matching parent; place the entry directly in the addons directory
				f = new File(addonBase, path);
			}
			if (!isInside(f, addonBase) && !isInside(f, wtfBase)) throw new IllegalArgumentException("Entry '" + path + "' lies outside the target directories");
			if (f.getParentFile().equals(addonBase)) {
				addon.addDependent(f);
			}
		}
		return f;
	}

	/**
	 * Checks the ZIP's directories and files against pending addons to
	 * provide a warning if another pending addon shares them.
	 * 
	 * @throws IOException
	 */
	private void AlertDependents(File f) throws IOException {
		if (this.addon.GetTOC() == null) { // If there's nothing to compare against....
			return;
		}
		AddonExtractor file = new AddonExtractor(f);
		file.OpenForReading();
		boolean foundDependent = false;
		Vector<File> directories = new Vector<File>();
		String s, n;
		Pattern p;
		Matcher m;
		while (file.next()) {
			// Strips one trailing slash: "Foo/" becomes "Foo".
			s = file.entryName().substring(0, file.entryName().length() - ((file.entryMatches("^.+/$", false) ? 1 : 0))); // Removes the trailing-slash.
			if (file.entryIsDirectory() && !addon.GetTOC().getParent().toLowerCase().contains(s.toLowerCase())) { // A directory outside this addon's own
				// SendAlert comes first so it runs for every entry even after a dependent has been
				// found.
				foundDependent = SendAlert(s) || foundDependent;
			} else {
				n = file.entryName();
				p = Pattern.compile("Addons/([^/]+)", Pattern.CASE_INSENSITIVE);
				m = p.matcher(n);
				if (m.find()) {
					n = m.group(1);
				}
				// Keeps all but the last path component: "Foo/bar.lua" becomes "Foo", "A/B/c.lua"
				// becomes "A/B", and "Foo/" becomes "Foo". After the Addons match above,
				// "Interface/Addons/Foo/x.lua" has already been reduced to "Foo".
				n = n.replaceAll("(?:(^.+)/$|(^.+)/[^/]+$|^(.+)$)", "$1$2$3");
				if (!addon.GetTOC().getParent().toLowerCase().contains(n.toLowerCase())) {
					foundDependent = SendAlert(n) || foundDependent;
				}
			}
		}
		file.Close();
		if (foundDependent) {
			Main.f.setFrameState(2);
		}
	}

	/**
	 * Checks the current thread for IRQ flags; if the thread is interrupted or
	 * no longer running, this function will throw an InterruptedException.
	 * 
	 * @throws InterruptedException
	 */
	private void CheckInterruption() throws InterruptedException {
		// Stops on either a thread interrupt or a cleared running flag. GetUID and CheckUID clear
		// the flag instead of rethrowing, so the next check here ends the thread.
		if (Thread.currentThread().isInterrupted() || !running) { throw new InterruptedException(); }
	}

	public String GetPath() {
		if (addon.GetTOC() == null) return ""; // a new addon has no folder yet
		return addon.GetTOC().getParent();
	}

	private boolean SendAlert(String n) {
		for (int i = 0; i < Main.f.runnablesPending.size(); i++) {
			// A case-insensitive substring test against each pending process's folder. A pending
			// new addon has an empty path and matches only an empty name.
			if (((AddonUpdateProcess) Main.f.runnablesPending.get(i)).GetPath().toLowerCase().contains(n.toLowerCase())) {
				Main.f.dependents.add(n);
				return true;
			}
		}
		return false;
	}

	private void GetUID() {
		UpdateStatus("Suspended: More Information Required", 0, 0, 1, SUSPENDED);
		Suspender s = new UIDRequiredSuspender(addon);
		try {
			s.Suspend(frameConstraint, Main.f.getComponentPane(), bar);
		} catch (InterruptedException e) { // Intentional fail-over
			FileReporterHandler.out(">> Caught IRQ-2, terminating thread " + Thread.currentThread().getName());
			running = false;
			return; // IRQ'd; Illegal state
		} catch (CancellationException e) { // Aborting
			File wid = new File(this.addon.toc.getParent(), Main.DATA_FILE);
			if (wid.exists()) {
				wid.delete();
				UpdateStatus("Cancelled - User removed from updater", 0, 0, 1, ERROR);
				// Rethrown whether or not the data file existed, so run() always returns on
				// cancel.
				throw e;
			}
			throw e;
		}
	}

	private void CheckUID(Vector<FavoritesEntry> matches) {
		try {
			UpdateStatus("Suspended: Clarification Required", 0, 0, 1, SUSPENDED);
			MatcherSuspender s = new MatcherSuspender(matches, addon);
			s.Suspend(frameConstraint, Main.f.getComponentPane(), bar);
		} catch (InterruptedException e) { // Intentional fail-over
			FileReporterHandler.out(">> Caught IRQ-3, terminating thread " + Thread.currentThread().getName());
			running = false;
			return; // IRQ'd; Illegal state
		}
	}

	private void BackupAndDelete(Vector<File> directories) throws IOException, InterruptedException {
		// This local list, not the field of the same name, gathers unique directories. Only those
		// below Interface/Addons are kept, so WTF targets are neither backed up nor cleaned.
		Vector<File> done = new Vector<File>();
		boolean dupe;
		for (int i = 0, j; i < directories.size(); i++) {
			dupe = false;
			for (j = 0; j < done.size(); j++) {
				if (directories.get(i).equals(done.get(j))) {
					dupe = true;
				}
			}
			if (!dupe && isChild(directories.get(i), new File(Main.wowPath, "Interface/Addons"))) done.add(directories.get(i));
			// done now includes a unique set of directories (possibly including files), which can be zipped...
		}
		File backupsDir = new File(Main.wowPath, "Backups/");
		if (!backupsDir.exists()) backupsDir.mkdir();
		// The name combines the UID and the file time. An existing file with that name is
		// replaced.
		File file = new File(backupsDir, "backup-" + addon.GetUID() + "-" + Main.filetime() + ".zip");
		if (!file.exists()) file.createNewFile();
		else {
			file.delete();
			file.createNewFile();
		}
		AddonExtractor zip = new AddonExtractor(file);
		zip.OpenForWriting();
		FileReporterHandler.verbose("Z## " + Thread.currentThread().getName() + " ready to backup - " + done.size() + " groups to zip.");
		for (int i = 0; i < done.size(); i++) {
			UpdateStatus("Backing up current interface...", i, 0, done.size(), STANDARD);
			AddZipFolder(zip, done.get(i));
			AddSavedVars(zip, done.get(i));
		}
		FileReporterHandler.verbose("Z!! " + Thread.currentThread().getName() + " zip ready; flushing buffers.");
		zip.Close(); // Buffers get flushed here; if this fails, the backup is unfinished and the old files are not deleted
		for (int i = 0; i < done.size(); i++) {
			// Keeping ZIPs preserves the download, which sits in the addon folder. NonZipFilter
			// also keeps ZIPs out of the backup.
			CleanDirectory(done.get(i), true);
		}
		Main.backupManager.OpenForAppending();
		Main.backupManager.AddBackup(file, addon, "Installed version " + addon.GetVersion());
		Main.backupManager.Close();
	}

	/**
	 * Adds all the files <i>in</i> the folder to the zip. Ignores any
	 * subdirectories of the folder.
	 * 
	 * @param zip
	 *            The ZIP file handler
	 * @param directory
	 *            The directory to back up
	 * @throws IOException
	 */
	private static void AddZipFolder(AddonExtractor zip, File directory) throws IOException {
		FileReporterHandler.verbose("Z<< " + Thread.currentThread().getName() + " begins backing up " + directory.getAbsolutePath());
		File[] list = directory.listFiles(new NonZipFilter());
		String relPath;
		File element;
		for (int i = 0; i < list.length; i++) {
			element = list[i];
			// Only plain files are added; subdirectories are skipped.
			if (!element.isDirectory()) {
				relPath = getRelativePath(element, Main.wowPath, '/');
				zip.add(element, relPath);
			}
		}
	}

	/**
	 * The result includes the parent's own name, and it is null when parent is not an ancestor.
	 * For example, child /wow/Interface/Addons/Foo/a.lua with parent /wow gives
	 * "wow/Interface/Addons/Foo/a.lua".
	 */
	public static String getRelativePath(File child, File parent, char separator) {
		String retval = child.getName();
		File currentFile = child.getParentFile();
		do {
			retval = currentFile.getName() + separator + retval;
			if (currentFile.equals(parent)) {
				break;
			}
			currentFile = currentFile.getParentFile();
		} while (currentFile != null);
		if (currentFile == null) return null;
		return retval;
	}

	/**
	 * Maps a ZIP path onto the addons or WTF base directory by its first path
	 * component.
	 * 
	 * @return The mapped file, or null if the first component matches neither flag
	 */
	private static File EstablishParent(String addonsFlag, String wtfFlag, String path, File addonBase, File wtfBase) {
		String[] pathList = path.split("/");
		File f = GrabParent(addonsFlag, pathList[0], addonBase);
		if (f == null) {
			f = GrabParent(wtfFlag, pathList[0], wtfBase);
			if (f == null) { return null; }
		}
		// The remaining components are appended beneath the mapped base: "Interface/x.txt" becomes
		// wowPath/Interface/x.txt.
		for (int i = 1; i < pathList.length; i++) {
			f = new File(f, pathList[i]);
		}
		return f;
	}

	/**
	 * Grabs the closest existing parent of <tt>pathBase</tt> and returns that
	 * directory as a <tt>File</tt>.
	 * 
	 * @param flag
	 *            The absolute path in the ZIP.
	 * @param pathBase
	 *            The base directory as specified in the ZIP
	 * @param base
	 *            The base directory in FileSpace
	 * @return <ul>
	 *         <li>NULL, if it fails to find a matching directory between
	 *         <tt><b>flag</b></tt> and <tt><b>base</b></tt></li>
	 *         <li>A <tt>File</tt> object relative to <tt>base</tt> that
	 *         serves as the base directory for construction of any child
	 *         files/directories within the ZIP file, if a matching directory is
	 *         found.</li>
	 *         </ul>
	 */
	private static File GrabParent(String flag, String pathBase, File base) {
		File f = null;
		// pathBase must be a proper prefix of flag. The walk then climbs from base by the number
		// of slashes in flag minus those in pathBase, minus one. For flag "Interface/Addons/" and
		// pathBase "Interface", that is one step, from Interface/Addons up to Interface.
		if (flag.matches("^" + regescape(pathBase) + ".+")) {
			int afCount = 0;
			int pathCount = 0;
			for (int i = 0; i < flag.length(); i++) {
				if (flag.charAt(i) == '/') afCount++;
			}
			for (int i = 0; i < pathBase.length(); i++) {
				if (pathBase.charAt(i) == '/') pathCount++;
			}
			f = base;
			for (int i = 0; i < afCount - pathCount - 1; i++) {
				f = f.getParentFile();
			}
		}
		return f;
	}

	private static String regescape(String s) {
		String out = "";
		char c;
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// Only these characters are escaped; every other character enters the pattern
			// unchanged.
			if (c == '\\' || c == '[' || c == ']' || c == '+' || c == '-' || c == '?' || c == '(' || c == ')') out += "\\";
			out += c;
		}
		return out;
	}

	private static boolean isInside(File f, File base) {
		try {
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			// The separator is appended so that /wow/Interface/AddonsX does not count as inside
			// /wow/Interface/Addons.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return path.equals(basePath) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isChild(File file, File parent) {
		// Strict ancestry only: a file equal to parent gives false. Paths are compared as given,
		// without canonicalization.
		for (File thisFile = file.getParentFile(); thisFile != null; thisFile = thisFile.getParentFile()) {
			if (parent.equals(thisFile)) return true;
		}
		return false;
	}

	private void AddSavedVars(AddonExtractor zip, File directory) throws IOException {
		// Built once per process and reused for every directory backed up.
		if (savedVars == null) {
			savedVars = new Vector<File>();
			savedVarsPerChar = new Vector<File>();
			File svLocation = new File(Main.wowPath, "WTF/Account");
			File[] accounts = svLocation.listFiles();
			for (int i = 0; accounts != null && i < accounts.length; i++) {
				if (!accounts[i].isDirectory()) {
					FileReporterHandler.verbose("Z!! '" + Thread.currentThread().getName() + "' skipped SV account '" + accounts[i].getAbsolutePath()
							+ "': Does not exist or not a directory");
				} else {
					File thisLocation = new File(accounts[i], SV_BASE_LOCATION);
					if (thisLocation.isDirectory()) savedVars.add(thisLocation);
					File[] servers = accounts[i].listFiles();
					if (servers != null) {
						for (int j = 0; j < servers.length; j++) {
							// The other entries of an account are treated as server directories,
							// and their children as character directories.
							if (!servers[j].equals(thisLocation)) { // Skip the account-wide SavedVariables directory
								File[] chars = servers[j].listFiles();
								if (chars != null) {
									for (int k = 0; k < chars.length; k++) {
										File f = new File(chars[k], SV_BASE_LOCATION);
										if (f.isDirectory()) {
											savedVarsPerChar.add(new File(chars[k], SV_BASE_LOCATION));
										} else {
											FileReporterHandler.verbose("Z!! '" + Thread.currentThread().getName() + "' skipped SV location '"
													+ f.getAbsolutePath() + "': Does not exist or not a directory");
										}
									}
								}
							}
						}
					}
				}
			}
		}
		String name = directory.getName();
		for (int i = 0, j; i < savedVars.size(); i++) {
			// Each SavedVariables file that SVFilter accepts for this directory's name is backed
			// up under its path relative to the WoW folder.
			File[] listing = savedVars.get(i).listFiles(new SVFilter(name));
			String path;
			for (j = 0; j < listing.length; j++) {
				path = getRelativePath(listing[j], Main.wowPath, '/');
				zip.add(listing[j], path);
			}
		}
		for (int i = 0, j; i < savedVarsPerChar.size(); i++) {
			File[] listing = savedVarsPerChar.get(i).listFiles(new SVFilter(name));
			if (listing == null) {
				JOptionPane.showMessageDialog(null, "File listing null; about to throw exception. [" + savedVarsPerChar.get(i).getAbsolutePath() + "]", "INTERNAL ERROR",
						JOptionPane.ERROR_MESSAGE);
			}
			String path;
			for (j = 0; j < listing.length; j++) {
				path = getRelativePath(listing[j], Main.wowPath, '/');
				zip.add(listing[j], path);
			}
		}
	}
}
