/*
 * Holds one addon's record and fills it from a six-line data file in the addon folder, the
 * folder's TOC file, or XML fetched for the addon's uid. writeWID writes the same layout that
 * ConstructAddon reads. It also stamps each dependent folder with a $$DEPENDENT marker, which
 * makes that folder refused when it is read later. As a Runnable, run pauses briefly, takes the
 * uid from the linked text field if there is one, fetches and parses the XML, and notifies the
 * callback. The server hash waits in newMD5 until ConfirmInstall moves it into md5.
 */
package alsanor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;

public class Addon implements Runnable {
	/**
	 * -1 marks an addon with no known server id, as set for a $$REGISTER data file.
	 */
	protected int 			uid 		= -1;
	protected String 		name 		= "";
	protected String 		author 		= "";
	protected String[] 		directory;
	protected String 		md5 		= "";
	protected String 		version 	= "";
	protected String 		url;
	protected String 		file;
	/**
	 * Hash from the last UpdateFromXML, kept apart from md5 until ConfirmInstall promotes it.
	 */
	protected String 		newMD5 		= null;
	protected Vector<File> 	dependents	= new Vector<File>();
	protected int 			size;
	/**
	 * Set only by the callback constructor; run notifies it after a lookup, including some failed
	 * ones.
	 */
	private Callable 		callback;
	/**
	 * When set, run replaces uid with this field's parsed text just before connecting.
	 */
	private JTextField		cfield;
	
	/**
	 * Set only by ConstructAddon; when it is null, ParseTOC reports a new addon instead of
	 * reading.
	 */
	protected File toc;
	
	public File GetTOC() {
		return toc;
	}
	
	public Addon(int uid) {
		this.uid = uid;
		callback = null;
	}
	
	public Addon(FavoritesEntry e) {
		this.uid 	= e.uid;
		this.name 	= e.name;
		this.author	= e.author;
		this.version= e.version;
	}
	
	/**
	 * Causes the addon to initialize the address and UID based on the given callable object,
	 * from which the UID will be gotten from a JTextField
	 * @param callback notified once the lookup has finished
	 * @param cfield field holding the UID
	 */
	public Addon(Callable callback, JTextField cfield) {
		this.cfield		= cfield;
		this.callback	= callback;
	}
	
	public Addon(File f) throws FileNotFoundException, IOException {
		ConstructAddon(f);
	}
	
	/**
	 * path names the addon folder, which must hold the data file named by Main.DATA_FILE.
	 */
	public Addon(String path) throws FileNotFoundException, IOException {
		File p = new File(path);
		File f = new File(p, Main.DATA_FILE);
		ConstructAddon(f);
	}
	
	/**
	 * The TOC is named after the folder, so a data file in Foo needs Foo/Foo.toc. The first line
	 * is $$REGISTER, $$DEPENDENT, or a numeric uid followed by name, author, md5, version and url
	 * on the next five lines.
	 */
	private void ConstructAddon(File f) throws IOException, FileNotFoundException, IllegalArgumentException {
		if (!f.exists())
			throw new FileNotFoundException(Main.DATA_FILE + " not found");
		// determine the name of the TOC file
		toc = new File(f.getParentFile(), f.getParentFile().getName() + ".toc");
		if (!toc.exists())
			throw new FileNotFoundException(f.getParentFile().getName() + ".toc not found");
		FileReader 		fr 	= new FileReader(f);
		BufferedReader 	in	= new BufferedReader(fr);
		String buffer		= in.readLine();
		// A folder to register: the name comes from the folder, every other field is blank, and
		// uid is -1.
		if (0 == buffer.compareToIgnoreCase("$$REGISTER")) {
			uid 		= -1;
			name		= f.getParentFile().getName();
			author		= "";
			md5			= "";
			version		= "";
			url			= "";
		}
		else {
			if (0 == buffer.compareToIgnoreCase("$$DEPENDENT")) {
				in.close();
				throw new IllegalArgumentException("Addon Folder Dependent");
			}
    		// A non-numeric first line throws NumberFormatException here; missing later lines
    		// leave their fields null.
    		uid			= Integer.parseInt(buffer);
    		name 		= in.readLine();
    		author		= in.readLine();
    		md5			= in.readLine();
    		version		= in.readLine();
    		url 		= in.readLine();
		}
		in.close();
	}
	
	/**
	 * Returns true when the first <UIMD5> hex value on the update page equals md5 ignoring case,
	 * and otherwise hands the page to DoUpdate. A page without that tag becomes a
	 * ProtocolException, so it ends in false like any other network failure.
	 */
	public boolean Update() {
		try {
			HttpURLConnection socket = Connect();
			String data = inStreamToString((InputStream)socket.getContent());
			socket.disconnect();
			String currentMd5 = null;
			String pat = "<UIMD5>([a-fA-F0-9]+)</UIMD5>";
            Pattern regex = Pattern.compile(pat, Pattern.CANON_EQ);
            Matcher matcher = regex.matcher(data);
            if (matcher.find()) {
                currentMd5 = matcher.group(1);
            }
            else {
            	throw new ProtocolException("Unable to match MD5 regex");
            }
            if (currentMd5.equalsIgnoreCase(this.md5)) {
            	return true;
            }
            // we now perform the update
            return this.DoUpdate(data);
		} catch (ProtocolException e) {
			return false;
		} catch (MalformedURLException e) {
			FileReporterHandler.err("Internal error: Malformed URL getting patcher data");
			return false;
		} catch (IOException e) {
			return false;
		}
        
	}
	
	private boolean DoUpdate(String data) {
		return false;
	}
	
	public String GetName() {
		return name;
	}
	
	public int GetUID() {
		return uid;
	}
	
	public String GetAuthor() {
		return author;
	}
	
	/**
	 * Retrieves this instance's author name from the TOC file.
	 * Note that the TOC file must be set.
	 * @throws IOException 
	 */
	public void UpdateFromTOC() throws IOException {
		// The first line like '## Author: Bob' stores Bob; if no line matches, the old author
		// stays. A result under two characters, such as '' or 'X', becomes Unknown.
		Pattern authorPattern = Pattern.compile("##[ ]*Author: (.+)");
		FileReader fr = new FileReader(toc);
		BufferedReader reader = new BufferedReader(fr);
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = authorPattern.matcher(line);
			if (m.find()) {
				author = m.group(1);
				break;
			}
		}
		reader.close();
		if (author.length() < 2)
			author = "Unknown";
		return;
	}
	
	/**
	 * Updates this object from xml data
	 */
	public void UpdateFromXML(String d) throws IllegalArgumentException {
		// A missing tag throws after the earlier fields have already changed, and a non-numeric
		// UISize throws NumberFormatException; md5 itself is left untouched.
		name 	= ParseXML(d, "UIName");
		file	= ParseXML(d, "UIFile");
		author	= ParseXML(d, "UIAuthorName");
		version = ParseXML(d, "UIVersion");
		size 	= Integer.parseInt(ParseXML(d, "UISize"));
		url		= ParseXML(d, "UIFileURL");
		newMD5	= ParseXML(d, "UIMD5");

	}
	
	private String ParseXML(String xml, String element) throws IllegalArgumentException {
		// The lazy group stops at the first closing tag, so '<UIName>Foo</UIName>' gives Foo.
		// Empty content, or content that spans a line break, does not match.
		Pattern p 	= Pattern.compile("<" + element + ">(.+?)</" + element + ">");
		Matcher m 	= p.matcher(xml);
		if (!m.find())
			throw new IllegalArgumentException("XML Missing <" + element + "> element");
		return m.group(1);
	}
	
	/**
	 * Parse the TOC file of this addon and return the item requested
	 * The item should not include the colon or double pound..
	 * But if it can be matched of course, it will
	 * @throws IllegalArgumentException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public String ParseTOC(String element) throws IllegalArgumentException, FileNotFoundException, IOException {
		// A null toc means the addon was not loaded from a folder. Otherwise element matches
		// case-insensitively with optional spaces, so 'title' on '## Title: MyAddon' returns
		// MyAddon.
		if (toc == null)
			return "Unknown (New Addon)";
		Pattern p	= Pattern.compile("##[ ]*" + element + ":[ ]*(.+)", Pattern.CANON_EQ | Pattern.CASE_INSENSITIVE);
		FileReader fr	= new FileReader(toc);
		BufferedReader in	= new BufferedReader(fr);
		String line = null;
		while ((line = in.readLine()) != null) {
			Matcher m = p.matcher(line);
			if (m.find()) {
				in.close();
				return m.group(1);
			}
		}
		in.close();
		throw new IllegalArgumentException("TOC element " + element + " not found");
	}
	
	public void UpdateMD5(String md5) {
		this.md5 = md5;
	}
	
	public void SetUID(int id) {
		uid = id;
	}
	
	public String GetURL() {
		return url;
	}
	
	public String GetFile() {
		return file;
	}
	
	public boolean checkMD5FromXML(String xml) throws IllegalArgumentException {
		String newMd5 = ParseXML(xml, "UIMD5");
		if (newMd5.compareToIgnoreCase(md5) == 0)
			return true;
		return false;
	}
	
	public int GetSize() {
		return size;
	}
	
	public String GetVersion() {
		return version;
	}
	
	/**
	 * If UpdateFromXML never ran, md5 becomes null here.
	 */
	public void ConfirmInstall() {
		this.md5 = newMD5;
		newMD5 = null;
	}
	
	public void addDependent(File f) {
		dependents.add(f);
	}
	
	/**
	 * The six lines follow ConstructAddon's order, with no newline after url. Each dependent
	 * directory then gets a file of the same name holding only $$DEPENDENT.
	 */
	public void writeWID(File f) throws IOException {
        FileWriter fw = new FileWriter(f);
        BufferedWriter out = new BufferedWriter(fw);
        out.write(String.valueOf(this.uid));
        out.newLine();
        out.write(this.name);
        out.newLine();
        out.write(this.author);
        out.newLine();
        out.write(this.md5);
        out.newLine();
        out.write(this.version);
        out.newLine();
        out.write(this.url);
        out.flush();
        out.close();
        fw.close();
        // write to dependents
        for (int x = 0; x < dependents.size(); x++) {
        	if (dependents.get(x).isDirectory()) {
        		File depFile = new File(dependents.get(x), f.getName());
        		// if we are the dependent, don't write it
        		if (f.equals(depFile))
        			continue;
        		FileWriter writer = new FileWriter(depFile);
        		BufferedWriter os = new BufferedWriter(writer);
        		os.write("$$DEPENDENT");
        		os.flush();
        		os.close();
        	}
        }
	}
	
	private HttpURLConnection Connect() throws MalformedURLException, IOException {
		// uid must be set before this call; run reads it from the text field first.
		String surl	= Main.WOWI_URL + String.format(Main.UPDATE_FORMAT, this.uid);
		URL url 	= new URL(surl);
		FileReporterHandler.verbose("I++ " + Thread.currentThread().getName() + " attempts to connect to " + surl);
		HttpURLConnection socket = (HttpURLConnection)(url.openConnection());
		// This static setting changes the default for every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		socket.setRequestMethod("GET");
		socket.connect();
		return socket;
	}
	
	public void run() {
		HttpURLConnection socket = null;
		try {
			try {
				FileReporterHandler.verbose("W?? " + Thread.currentThread().getName() + " requests lock on 'this' (Addon)");
				synchronized(this) {
					FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " gains lock on 'this' (Addon)");
					// The timed wait acts as an interruptible 500 ms delay. A new keystroke
					// interrupts this thread here, so a burst of typing triggers only one request.
					this.wait(500L);
				}
				FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " releases lock on 'this' (Addon)");
				if (cfield != null)
					uid = Integer.parseInt(cfield.getText());
				// now construct and open the connection
				socket = Connect();
				String xml = inStreamToString((InputStream)socket.getContent());
				this.UpdateFromXML(xml);
				// An interrupt after the wait cannot stop the download, but it still keeps this
				// stale result from being reported.
				if (!Thread.currentThread().isInterrupted() && callback != null)
					callback.call();
			} catch (InterruptedException e) {
				// someone has interrupted us while waiting
				FileReporterHandler.verbose("W## " + Thread.currentThread().getName() + " interrupted in wait loop - releasing lock");
			} catch (NumberFormatException e) {
	        	// NumberFormatException extends IllegalArgumentException, so it must be caught
	        	// first. These failures still call back so the UI can stop waiting.
	        	if (callback != null)
	        		callback.call();
	        } catch (IllegalArgumentException e) {
	        	if (callback != null)
	        		callback.call();
	        } catch (FileNotFoundException e) {
	        	// the server does not know this UID
	        	if (callback != null)
	        		callback.call();
	        }
		} catch (Exception e) {
        	// Also catches IOException from the connection and anything thrown by callback.call.
        	FileReporterHandler.err("Uncaught exception in Addon.run()");
        	FileReporterHandler.dump(e);
        } finally {
        	if (socket != null)
        		socket.disconnect();
        }

	}
	
	/**
	 * Each byte becomes one char from 0 to 255, so multi-byte UTF-8 text splits into several
	 * characters.
	 */
	private String inStreamToString(InputStream in) throws IOException {
		String out	= "";
		int b;
		while ((b = in.read()) != -1) {
			out += (char)b;
		}
		return out;
	}
	
	public String toString() {
		// JList shows addons with this text, for example 'Foo by Bob (123)'.
		return(name + " by " + author + " (" + uid + ")");
	}

	

	/**
	 * Returns md5, not newMD5.
	 */
	String GetServerHash() {
		return md5;
	}
	
}
