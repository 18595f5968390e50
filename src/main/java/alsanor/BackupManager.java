package alsanor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

/**
 * Reads and appends the backup listing file. Only one mode can be open at a time; every Open call
 * blocks until Close returns the manager to CLOSED.
 */
public class BackupManager {
    private File listingFile;
    
    /** Graph of BackupManager:
     *  (m=mode)
     *         m:CLOSED
     *        /         \
     * m:READING      m:WRITING    m:APPENDING
     *     \              |              /
     *      ----------- f:Close() -------
     */
    public static final int MODE_CLOSED = 0;
    public static final int MODE_READING = 1;
    public static final int MODE_WRITING = 2;
    public static final int MODE_APPENDING = 3;
    /**
     * Volatile so that readers outside the lock, such as AddBackup and load, see the mode set by
     * the Open methods.
     */
    private volatile int mode;
    
    
    private FileReader in = null;
    private FileWriter out  = null;
    private BufferedReader inStream = null;
    private BufferedWriter outStream = null;
    
    private Vector<BackupEntry> entries;
    
    private int location;
    
    public BackupManager() throws IOException {
        listingFile = new File(Main.wowPath, "Backups/listing.wid");
        mode = MODE_CLOSED;
        entries = new Vector<BackupEntry>();
        location = 0;
        if (!listingFile.exists()) {
            listingFile.getParentFile().mkdirs();
            listingFile.createNewFile();
        }
    }
    
    /**
     * Open a backup manager for reading information, rather than writing.
     * <strong> It is important that Close is called when finished reading from
     * the file.</strong>
     * @throws IOException 
     * @throws SecurityException 
     * @throws InterruptedException 
     */
    public synchronized void OpenForReading() throws IOException, InterruptedException {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " enters BackupManager.OpenForReading()");
        // wait for the mode to be closed, and fully process the lock.
        while (this.mode != MODE_CLOSED) {
            FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " waits for notification on 'this' (BackupManager)");
            this.wait();
            FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " received notify from 'this' (BackupManager)");
        }
        this.in = new FileReader(this.listingFile);
        this.inStream = new BufferedReader(in);
        this.mode = MODE_READING;
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " exits BackupManager.OpenForReading()");
    }
    
    /**
     * Open a Backup Manager and write to it, rather than read from it.
     * This call will obliterate all information stored in the listing file.
     * If this is unacceptable use BackupManager.OpenForAppending();
     * 
     * <strong>It is imperative that Close() be called after writing is complete</strong>
     * 
     * @throws IOException If the Listing file cannot be accessed for writing
     * @throws InterruptedException 
     * @see BackupManager#Close
     * @see BackupManager#OpenForAppending
     */
    public synchronized void OpenForWriting() throws IOException, InterruptedException {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " enters BackupManager.OpenForWriting()");
        // wait for the mode to be closed, and fully process the lock.
        while (this.mode != MODE_CLOSED) {
            FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " waits for notification on 'this' (BackupManager)");
            this.wait();
            FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " received notify from 'this' (BackupManager)");
        }
        this.out = new FileWriter(this.listingFile, false); // this will overwrite the list file.
        this.outStream = new BufferedWriter(this.out);
        this.mode = MODE_WRITING;
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " exits BackupManager.OpenForWriting()");
    }
    
    /**
     * Open a Backup manager and append to it rather than overwrite it in it's entirety
     * 
     * @throws IOException
     */
    public synchronized void OpenForAppending() throws IOException, InterruptedException {
        FileReporterHandler.verbose("C++ " + Thread.currentThread().getName() + " enters BackupManager.OpenForAppending()");
        // wait for the mode to be closed, and fully process the lock.
        while (this.mode != MODE_CLOSED) {
            FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " waits for notification on 'this' (BackupManager)");
            this.wait();
            FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " received notify from 'this' (BackupManager)");
        }
        this.out = new FileWriter(this.listingFile, true);
        this.outStream = new BufferedWriter(out);
        this.mode = MODE_APPENDING;
        FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " exits BackupManager.OpenForAppending()");
    }
    
    /**
     * Closes the manager
     * @throws IOException
     */
    public synchronized void Close() throws IOException {
        if (this.inStream != null) {
            this.inStream.close();
            this.inStream = null;
        }
        if (this.outStream != null) {
            this.outStream.close();
            this.outStream = null;
        }
        if (this.in != null) {
            this.in.close();
            this.in = null;
        }
        if (this.out != null) {
            this.out.close();
            this.out = null;
        }
        this.entries.clear();
        this.mode = MODE_CLOSED;
        FileReporterHandler.verbose("W## " + Thread.currentThread() + " sends " + "notify to 'this' (BackupManager)");
        // Only one waiter is woken, since only one of them can open the file next.
        this.notify(); // notify new calls that they can continue
    }
    
    /**
     * Add a backup to the manager. The Backup Manager needs to be in APPENDING mode
     * for this to work
     * 
     * @param location - The location on disk where the backup is located
     * @param addon - The addon that was backed up. If null, an addon will not be written.
     * @param reason - Arbitrary string, describing the reason for the backup (i.e. update)
     * @throws IOException
     */
    public void AddBackup(File location, Addon addon, String reason) throws IOException {
	// This method is not synchronized; it relies on the caller having opened the manager in
	// appending mode.
	if (mode != MODE_APPENDING) throw new IOException("Backup manager not in appending mode");
	this.outStream.newLine();
	Calendar currentTime = Calendar.getInstance();
	long timestamp = currentTime.getTime().getTime();
	this.outStream.write(String.valueOf(timestamp));
	this.outStream.newLine();
	this.outStream.write(location.getAbsolutePath());
	this.outStream.newLine();
	if (addon == null) this.outStream.write("0");
	else {
	    this.outStream.write(String.valueOf(addon.GetUID()));
	    this.outStream.newLine();
	    this.outStream.write(addon.GetName());
	}
	this.outStream.newLine();
	this.outStream.write(reason);
    }
    
    /**
     * Loads the backup manager into memory for import into whatever interface
     * is using it. WARNING: this function may run out of memory if there are a large
     * number of backups present.
     * 
     * The BackupManager needs to be in READING mode for this function to work.
     * @throws IOException
     */
    public void load() throws IOException {
	if (this.mode != MODE_READING) throw new IOException("Backup manager not in reading mode");
	this.entries.clear();
	String data;
	while ((data = this.inStream.readLine()) != null) {
	    // time
	    long timestamp;
	    try {
		// Lines that are not a number, such as the blank separator lines, are skipped until the
		// next timestamp is found.
		timestamp = Long.parseLong(data);
	    }catch (NumberFormatException e) {
		continue;
	    }
	    // file
	    File location = new File(this.inStream.readLine());
	    // addon uid
	    int uid = Integer.parseInt(this.inStream.readLine());
	    String name = null;
	    // name - if uid != 0
	    if (uid != 0) {
		name = this.inStream.readLine();
	    }
	    // reason
	    String reasoning  = this.inStream.readLine();
	    // create backup entry
	    this.entries.add(new BackupEntry(timestamp, location, uid, name, reasoning));
	}
	reset();
    }
    
    /**
     * Returns the loaded entries in file order, and null once they run out. reset() starts the
     * sequence again.
     */
    public BackupEntry next() {
        if (location >= entries.size()) return null;
        return entries.get(location++);
    }
    
    public void reset() {
        this.location = 0;
    }
    
    @Deprecated
    public File[] revert() {
        throw new UnsupportedOperationException("Backup reversion is NLI");
    }
}
