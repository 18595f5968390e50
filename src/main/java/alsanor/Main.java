package alsanor;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
*  Provides static variables and functions specific to the operation of
*
* the WoWInterface UI Updater application
* 
*  Implements Runnable and can execute {@link Main#run()} in a new Thread
*/
public class Main implements Runnable
{
  /**
   * Picks the per-OS working directory and derives the config and favorites paths from it, so it
   * must run before anything reads WD_PATH, CFG_FILE or FAVS_FILE. An unrecognised OS name throws
   * instead of guessing a directory.
   */
  private static void initConstants() {
    String os = System.getProperty("os.name");
    if (os.contains("Windows")) {
      WD_PATH = System.getProperty("user.dir");
    } else if (os.contains("Linux")) {
      WD_PATH = System.getProperty("user.home")+"/alsanor";
    } else if (os.contains("Mac OS")) {
      WD_PATH = System.getProperty("user.home") + "/Library/com.wowinterface.alsanor";
    } else {
      throw new UnsupportedOperationException("Unknown OS "+System.getProperty("os.name"));
    }
    CFG_FILE = WD_PATH + "/config.wic";
    FAVS_FILE = WD_PATH + "/favorites.wic";
    File f = new File(WD_PATH);
    if (!f.exists()) {
      f.mkdirs();
    }
    String version = System.getProperty("java.version");
    version = version.substring(0, Math.min(3, version.length())); // Reset to (1.x); a bare major version such as "21" stays
    // Examples: "1.8.0_292" becomes "1.8" and parses as 1.8; "17.0.2" becomes "17." and parses as
    // 17.0. Anything below 1.5 exits with status 1.
    float vernum = Float.parseFloat(version);
    if (vernum < MIN_JAVA_VERSION) {
      System.out.println("Error: Your current Java Runtime Environment (JRE) version is " + vernum + ".");
      System.out.println("Version " + MIN_JAVA_VERSION + " is required to run.");
      System.out.println("Please download the latest JRE from");
      System.out.println("   http://www.java.com/en/download/index.jsp");
      System.out.println("");
      System.out.println("The program will now exit.");
      System.exit(1);
    }
  }
	
	/** Minimum recommended java version */
  private static final float MIN_JAVA_VERSION = 1.5F;
	
	/** Path of working directory */
	public static String WD_PATH;
	
  /** Config file location */
  public static String CFG_FILE;
  
  /** Favorites data file location */
  public static String FAVS_FILE;
  
  /** Current version of the config file */
  public static String CONFIG_VERSION = "0.2";
  
  /** Update data file name */
  public static String DATA_FILE = "update.wid";
  
  /** Default username */
  public static final String UN_DEFAULT = "default";
  
  /** Default password */
  public static final String PW_DEFAULT = "default";
  
  /** Application title */
  public static final String APPTITLE = "WoWInterface UI Manager";
  
  /** Application Version */
  public static final String VERSION = "0.2.10";
  
  /** Array of commonly used default paths to search for a WoW directory */
  public static final String[] DEFAULT_PATHS = {
    "/Program Files/World of Warcraft/",
    "/World of Warcraft/",
    "/bin/World of Warcraft/",
    "/sbin/World of Warcraft/",
		"/Applications/World of Warcraft/",
		"/Games/World of Warcraft/"
  };
  
  /** Whether verbose messages are enabled */
  public static boolean verboseMode = false;
  
  /** Whether to run the error log test and exit */
  public static boolean errTestMode = false;
	
  /** Internal test of critical JAR libraries */
	public static boolean libTest = false;
  
  /** The URL of the WoWInterface server, set by the system property alsanor.url */
  public static final String WOWI_URL = System.getProperty("alsanor.url", "http://www.wowinterface.com/");
	
	/** The urlstring format for obtaining update data */
  public static final String UPDATE_FORMAT = "patcher/info-%d.xml";
  
	/** The urlstring format for obtaining favorites data */
  public static final String FAVS_FORMAT = "patcher/favs/%s/%s.xml";
 
  /** The relative local path for backup storage, relative to the WoW dir. */
  public static final String REL_BACKUPS = "Backups/";
  
  /** The relative local path for add-ons storage, relative to the WoW dir. */
  public static final String REL_ADDONS = "Interface/Addons";
	
	/** The relative local path for SavedVariables storage, relative to the WoW dir. */
	public static final String REL_SV = "WTF/Account";
	
  /** The relative local path for backup database file, relative to the WoW dir. */
  public static final String REL_BACKUPLIST = REL_BACKUPS+"listing.wid";
  
  /** The relative local path for existing add-on storage, relative to the WoW dir. */
  public static final String REL_EXISTING = "Cache";
  
  /** The maximum value for UID, Should be a reasonable value to avoid collision. */
  public static final int MAX_UID = 32767;
  
  /** The username retrieved from the user. */
  public static String Username = null;
  
  /** The password retrieved from the user. */
  public static String Password = null;
  
  /** Path to the World of Warcraft installation folder. */
  protected static File wowPath = null;
  
  /** Currently visible UpdaterFrame */
  protected static UpdaterFrame addonListFrame;
  
  /** Currently visible MainFrame */
  protected static MainFrame f;
  
  /** Total concurrent threads allowed. */
  public static int THREADLOCK = 100;
  
  /** Total concurrently suspended threads. */
  public volatile static int suspendedCount = 0;
	
  /** A list of current favorites */
	public static FavoritesList favorites = null;
  
  /** The backup manager, handler for all current and future backups */
  public static BackupManager backupManager = null;
  
  /** Installation list */
  public static Vector<Addon> installList = new Vector<Addon>();
  
  /** Application Icon */
  public static Image icon;

  /**
   * Application entry point.
   * @param args Commandline arguments
   */
  public static void main(String[] args) throws Exception
  {
		// Must come first: the path constants stay null until this runs.
		initConstants();
    // Flags match case-insensitively; unknown arguments are ignored and repeating a flag has no
    // further effect.
    for (int i = 0; i < args.length; i++) {
      if (args[i].compareToIgnoreCase("--errtest") == 0) {
        errTestMode = true;
      } else if (args[i].compareToIgnoreCase("--verbose") == 0) {
				verboseMode = true;
			} else if (args[i].compareToIgnoreCase("--libtest") == 0) {
				libTest = true;
			}
    }
		// This mode returns before the reporter, look and feel or any window is set up.
		if (libTest) {
			System.out.println("Testing load of library...");
			System.out.println("Testing read of test RAR");
			new File("C:\\testrar.rar");
			return;
		}
    FileReporterHandler.init();
    FileReporterHandler.verbose("@@@ " + Thread.currentThread().getName() + " begins application main");
    // Set the application to the system default window style
    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    // Add shutdown hook
    Runtime.getRuntime().addShutdownHook(new FileReporterHandler());
    // Sample error test
    if (errTestMode) {
      FileReporterHandler.err("TRAP -1 > ERROR LOG TEST");
      FileReporterHandler.dump(new Exception("Error Test"));
      System.err.println("TRAP -1 > ERROR LOG TEST: OK!");
      return;
    }
    // Startup
    Thread.setDefaultUncaughtExceptionHandler(new FileReporterHandler());
    // run() asks its own thread for a handler; a thread with none set falls back through its
    // thread group to the default handler installed above.
    Thread.currentThread().setUncaughtExceptionHandler(new FileReporterHandler());
    icon = new ImageIcon("wowi-icon.gif").getImage();
    f = new MainFrame();
    f.SetProgress(-1, -1, -1);
    f.SetStatus("Loading configuration, please wait...");
    f.setVisible(true);
    f.setLocationRelativeTo(null);
    f.setIconImage(Main.icon);
    f.setTitle(APPTITLE + " v" + VERSION);
    addonListFrame = new UpdaterFrame();
    addonListFrame.setLocationRelativeTo(null);
    // Returns only with a non-null wowPath, or the process exits from the file chooser.
    loadWowPath(); // Adjust wowPath and make sure it's valid
    if (wowPath.exists() == false)
    {
      wowPath.mkdirs(); // Make sure it exists
    }
    backupManager = new BackupManager(); // init backup mgr
    favorites = new FavoritesList();
		buildMainFrame();
    FileReporterHandler.verbose("C-- " + Thread.currentThread().getName() + " ends Main.main()");
    // Done
  } // main
  
  /** Builds the mainframe in the working thread, as opposed to event dispatch thread */
  private static void buildMainFrame() throws FileNotFoundException, IOException
  {
		FileReporterHandler.verbose("L?? " + Thread.currentThread().getName() + " requests lock on 'Main.f'");
		// Queued installs are added and cleared under this lock, so two builds holding it cannot
		// both add the same queued entries.
		synchronized (installList) {
			FileReporterHandler.verbose("L++ " + Thread.currentThread().getName() + " obtains lock on 'Main.f'");
			f.SetStatus("Parsing addons...");
			File interfaceDirectory = new File(wowPath, "Interface");
			File directory = new File(interfaceDirectory, "Addons");
			if (directory.isDirectory() == false)
			{
				throw new FileNotFoundException("Cannot isolate Interface directory."); // Directory not found
			}
			// Pre-insert addons waiting for install
			for (int i = 0; i < installList.size(); i++) {
				f.AddAddon(installList.get(i));
			}
			// Cleared after use so a later rebuild does not list the same queued add-ons twice.
			installList.clear();
			// Process directory
			File[] addonDirs = directory.listFiles();
			f.SetProgress(0, 0, addonDirs.length);
			for (int i = 0; i < addonDirs.length; i++)
			{
				// Scan each file in the directory for update data
				f.SetStatus("Scanning addon '" + addonDirs[i] + "'...");
				try
				{
					// Try to load the wid file for data
					File thisWID = new File(addonDirs[i], DATA_FILE);
					// An IllegalArgumentException skips the entry through continue, so its
					// progress step is not reported. A directory with no data file is passed to
					// the updater frame instead.
					Addon a = new Addon(thisWID);
					f.AddAddon(a);
				}
				catch (IllegalArgumentException e)
				{
					// This is expected behavior and does not need to be reported
					continue;
				}
				catch (FileNotFoundException e)
				{
					addonListFrame.AddPath(addonDirs[i]);
				}
				// Progress reports the index, so the last value shown is length - 1 before the
				// reset to (0, 0, 1) below.
				f.SetProgress(i, -1, -1);
			}
			FileReporterHandler.verbose("L++ " + Thread.currentThread().getName() + " releases lock on 'Main.f'");
			f.SetStatus("Ready");
			f.SetProgress(0, 0, 1);
		}
    // Runs after the lock is released, so ExecuteUpdate below is not run while holding
    // installList.
    f.validate();
    try
    {
      f.ExecuteUpdate();
    }
    catch (Throwable t)
    {
      FileReporterHandler.err("System Panic! Uncaught exception in Main.f.ExecuteUpdate()");
      // State -1 lets rebuild() skip waiting on the frame.
      f.setFrameState(-1);
      // Pass exception to handler
      Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
    }
  }
  
  /** Load WoW Path and Credentials from configuration file. Will fail and exit if cannot instantiate. */
  @SuppressWarnings("null")
  private static void loadWowPath() throws IOException, NoSuchAlgorithmException
  {
    // Config layout, one value per line: version, WoW path, username, password.
    boolean adjustedUN = false;
    File configFile = new File(CFG_FILE);
    if (configFile.exists())
    {
      FileReader fr = new FileReader(configFile);
      BufferedReader fin = new BufferedReader(fr);
      try
      {
        // readLine gives null at end of file; the resulting NullPointerException is caught below
        // like a read error and clears wowPath.
        String cfgVer = fin.readLine();
        if (cfgVer.equals(CONFIG_VERSION))
        {
          wowPath = new File(fin.readLine());
					Username = fin.readLine();
					Password = fin.readLine();
          // A stored path that no longer exists is discarded, but the stored credentials are kept.
          if (wowPath.exists() == false)
          {
            wowPath = null;
          }
        }
        else
        {
          // Mismatched version
          throw new IOException("Invalid config file version " + cfgVer);
        }
      }
      catch (IOException e)
      {
        FileReporterHandler.verbose("!!! Unable to read configuration file: " + e.getMessage());
        wowPath = null;
      }
			catch (NullPointerException ne)
			{
				FileReporterHandler.verbose("!!! Unable to read configuration file: " + ne.getMessage());
        wowPath = null;
			}
      finally
      {
        fin.close();
        fr.close();
      }
      // Returns early only when all three values loaded. A file written with the default username
      // has no credential lines, so the path is kept and only credentials are requested.
      if (wowPath != null && Username != null && Password != null)
      {
        return; // No errors, initialization succsesful
      }
    }
    // First, check for default paths
    if (wowPath == null)
    {
      // The first existing entry wins, so the order of DEFAULT_PATHS decides which one is used.
      for (int x = 0; x < DEFAULT_PATHS.length; x++)
      {
        File path = new File(DEFAULT_PATHS[x]);
        if (path.exists())
        {
          wowPath = new File(DEFAULT_PATHS[x]);
          break;
        }
      }
    }
    // Second, loop until a good path is found
    while (wowPath == null)
    {
      // Request user input
      JFileChooser fc = new JFileChooser();
      fc.setDialogTitle("Locate World of Warcraft Application");
      fc.setDialogType(JFileChooser.SAVE_DIALOG);
      fc.setFileHidingEnabled(false);
      int result = fc.showDialog(null, "Select");
      // Cancel or error ends the program with status 1; only an approved selection continues.
      if (result == JFileChooser.CANCEL_OPTION || result == JFileChooser.ERROR_OPTION)
      {
        System.exit(1); // Exit with message on cancel/error
      }
      // Make sure wow.exe is here
      if (fc.getSelectedFile().exists())
      {
        // The user selects the application file; its parent directory becomes the WoW path. A
        // selection that does not exist leaves wowPath null and reopens the chooser.
        wowPath = fc.getSelectedFile().getParentFile();
        // Make sure directory structure is ok
        if (new File(wowPath, "Interface/Addons").exists() == false)
        {
          // Not a wow dir?
          if (new File(wowPath, REL_EXISTING).exists() == false)
          {
            // Accepted only if Interface/Addons exists, or if the Cache directory exists, in which
            // case Interface/Addons is created.
            wowPath = null; // Loop again
            continue;
          }
          // All-new installation?
          new File(wowPath, "Interface/Addons").mkdirs();
        }
      }
    }
		if (Username == null || Password == null) {
			// Request new username/password
			GetUsernameDialog nameDlg = new GetUsernameDialog(null, true);
			nameDlg.setLocationRelativeTo(null);
			nameDlg.setVisible(true);
			// A cancelled dialog stores "default" for both, which SaveConfiguration then leaves
			// out of the file.
			Username = (nameDlg.getStatus() == JOptionPane.OK_OPTION) ? nameDlg.getUsername() : UN_DEFAULT;
			Password = (nameDlg.getStatus() == JOptionPane.OK_OPTION) ? nameDlg.getPassword() : PW_DEFAULT;
		}
    // Preliminaries out of the way, save config now
    SaveConfiguration();
  }
  
	/** Hot-reset the application */
  public synchronized static void rebuild()
  {
    // Clean the main frame
		f.SetStatus("Rebuilding process list...");
		f.SetProgress(-1, -1, -1);
    f.clean();
    // Wait for modal progress frame
    if (f.getFrameState() != 3 && f.getFrameState() != -1)
    {
			// Obtain a resource lock on MainFrame
			FileReporterHandler.verbose("L?? " + Thread.currentThread() + " requests lock on Main.f (MainFrame)");
			synchronized (f) {
				FileReporterHandler.verbose("L++ " + Thread.currentThread().getName() + " gained lock on Main.f (MainFrame)");
				// Instruct main frame to wait-for-notify
				f.setFrameState(5); // Lock
				try {
					// Loop wait-for-nofity
					while (f.getFrameState() == 5) {
						FileReporterHandler.verbose("W++ " + Thread.currentThread().getName() + " waits for notification on Main.f (MainFrame)");
						// Loops rather than waiting once, so a wake-up while the state is still 5
						// waits again.
						f.wait(); // Process lock is entered here
						FileReporterHandler.verbose("W-- " + Thread.currentThread().getName() + " gained notification on Main.f (MainFrame)");
					}
				}
				catch (InterruptedException e) {
					// This should never occur
					FileReporterHandler.verbose("W!! " + Thread.currentThread().getName() + " wait interrupted on Main.f (MainFrame)");
					// After an interrupt the rebuild still goes on and starts a new build thread.
					FileReporterHandler.err("Unexpected InterruptedException");
					FileReporterHandler.dump(e);
				}
				FileReporterHandler.verbose("L-- " + Thread.currentThread().getName() + " releases lock on Main.f (MainFrame)");
			}
    }
    // Create a new instance
    try
    {
      Thread t = new Thread(new Main());
			// Non-daemon, so the JVM stays alive until the rebuild thread finishes.
			t.setDaemon(false);
			FileReporterHandler.verbose("T++ " + Thread.currentThread() + " creates and runs thread " + t.getName());
      t.start();
    } // call to new main
    catch (Exception e)
    {
      FileReporterHandler h = new FileReporterHandler();
      h.uncaughtException(Thread.currentThread(), e);
    }
  }
  
  /**
   * Returns the date/time in <code>YYYY-MM-DD_hh-mm-ss-xxx</code> format
   * @return The current date/time in <code>YYYY-MM-DD_hh-mm-ss-xxx</code> format
   */
  public static String filetime() {
    Calendar currentTime = Calendar.getInstance();
    // Calendar.MONTH is zero-based
    return String.format("%04d-%02d-%02d_%02d-%02d-%02d-%03d", currentTime.get(Calendar.YEAR), currentTime.get(Calendar.MONTH) + 1,
            currentTime.get(Calendar.DAY_OF_MONTH), currentTime.get(Calendar.HOUR_OF_DAY), currentTime.get(Calendar.MINUTE), currentTime.get(Calendar.SECOND),
            currentTime.get(Calendar.MILLISECOND));
  } // filetime
  
  /**
   * Executes {@link Main#buildMainFrame()}, passing any exception to the
   * current thread's uncaught exception handler.
   */
  public void run()
  {
    try
    {
      buildMainFrame();
    }
		catch (Exception E)
		{
		Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), E);
		}
  }
  
  /**
   * Recreates the current configuration file.
   * @throws IOException if the configuration file could not be recreated or written
   */
  public static void SaveConfiguration() throws IOException
  {
    // Delete previous configuration file
    File configFile = new File(CFG_FILE);
    if (configFile.exists())
    {
      // Error codes 1 and 2 tell a failed delete apart from a failed create.
      if (configFile.delete() == false)
      {
        throw new IOException("Cannot recreate configuration file - code 1");
      }
    }
    // Recreate now
    if (configFile.createNewFile() == false)
    {
      throw new IOException("Cannot recreate configuration file - code 2");
    }
    // Only the owner may read it: the password hash is what the site takes as the password
    configFile.setReadable(false, false);
    configFile.setReadable(true, true);
    BufferedWriter fw = new BufferedWriter(new FileWriter(configFile));
    fw.write(CONFIG_VERSION);
    fw.newLine();
    // Lines are written in the order loadWowPath reads them. wowPath and Username must be non-null
    // here.
    fw.write(wowPath.getAbsolutePath());
    fw.newLine();
    if (Username.compareTo(UN_DEFAULT) != 0) {
      fw.write(Username);
      fw.newLine();
      fw.write(Password);
      fw.newLine();
    }
    fw.flush();
    fw.close();
  }
} // Main
