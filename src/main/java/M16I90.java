/*
 * Sets up a log file, picks the 32- or 64-bit native driver to match the JVM, copies it from the
 * class resources into a new temp directory and loads it, recording that directory in path. main
 * then copies the netmodule from the running JAR into the same directory if it is absent, and
 * shows a console menu. The menu calls the native OpenDrawer and DrawerStatus through open and
 * status, which map their -1, 0 and 1 results to UserMessages text and log entries. The native
 * methods are bound only if the static initializer's System.load succeeds, and the menu loop ends
 * only through the "00" choice.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.jar.JarFile;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;

public class M16I90 {

    /**
     * The logger for this class
     */
    private static Logger logger = Logger.getLogger(M16I90.class.getName());

    /**
     * Keeps the main menu loop running
     */
    private static boolean status = true;

    /**
     * An object for the file to be logged
     */
    private static FileHandler fileHandler = null;

    /**
     * Variable to hold the working directory of this program
     */
    private static String dir = System.getProperty("user.dir");

    /**
     * A string to keep track of the directory the native DLL is extracted to
     */
    private static String path = null;

    /**
     * A string to keep track of the Version of this demo code
     */
    final static String programVersion = "v1.0.3.1";

    /**
     * An enumeration of the messages shown to the user
     */
    public enum UserMessages {

        /**
         * User messages listed alphabetically...
         */
        drawerKickSuccess("Successful Open Drawer Instruction"),

        /**
         * These two headers end in a colon because open and status print them directly before a
         * second message, noHardware or openDrawerError, which gives the detail.
         */
        errorInDrawerStatus("Error while checking status:"),
        errorInOpenDrawer("Error while opening drawer:"),
        invalidEntry("Invalid entry. Please try again"),
        /**
         * Joined with the platform line separator so that the three indented reasons print on
         * separate lines on any OS; it follows either error header when a native call returns -1.
         */
        noHardware("  - Communication Failure" + System.getProperty("line.separator")
                + "  - No Hardware Found" + System.getProperty("line.separator")
                + "  - Cash Drawer Not Connected"),
        notFound("Sorry, unable to find"),
        openDrawerError("Open Drawer error: 554A USB Device USB1."),
        statusClosed("The cash drawer is closed"),
        statusOpen("The cash drawer is open"),

        /**
         * Built once when the enum is initialized and printed at the top of every menu pass;
         * programVersion is a constant, so both rule lines show the same version text.
         */
        welcome("------------------  [ M-16I-90 Java Demo " + programVersion + " ]  ------------------"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//         Northwind Tills, Inc. (http://tills.example)              //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//             Supports a single, locally-connected,                 //"
                + System.getProperty("line.separator") + "//                Northwind Model 554A USB Cash Drawer               //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//   Required Local Dependencies:                                    //"
                + System.getProperty("line.separator") + "//     :USBQFDNETSUSN.dll                                            //"
                + System.getProperty("line.separator") + "//     :USBQFDNETSUSN.netmodule                                      //"
                + System.getProperty("line.separator") + "//     :USBQFJava32.dll                                              //"
                + System.getProperty("line.separator") + "//     :USBQFJava64.dll                                              //"
                + System.getProperty("line.separator") + "//        These four DLLs need not be registered but they            //"
                + System.getProperty("line.separator") + "//        must be co-located with the application's class            //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//   Required C++ Runtime Library DLLs:                              //"
                + System.getProperty("line.separator") + "//     :msvcp100d.dll                                                //"
                + System.getProperty("line.separator") + "//     :msvcr100d.dll                                                //"
                + System.getProperty("line.separator") + "//        These two DLLs should be placed in the                     //"
                + System.getProperty("line.separator") + "//        C:\\Windows\\System32 folder and they must be                //"
                + System.getProperty("line.separator") + "//        registered (e.g. via regsvr32) prior to use or install     //"
                + System.getProperty("line.separator") + "//        the Microsoft Visual C++ 2010 Redistributable Package      //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "//                                                                   //"
                + System.getProperty("line.separator") + "------------------  [ M-16I-90 Java Demo " + programVersion
                + " ]  ------------------"),

        /**
         * Choices sorted by keystroke...
         */
        pressKey_00("  00. Exit"),
        /**
         * The keys shown here must match main's case labels exactly: "1", "2" and "00". The whole
         * entered line is compared, so "01" or " 1" gets invalidEntry.
         */
        pressKey_01("  1.  Open Model 554A USB Cash Drawer..."),
        pressKey_02("  2.  Report the Cash Drawer's Open/Closed Status..."),

        /**
         * Miscellaneous sundry strings
         */
        blankLine("\n"),
        /**
         * main prints this with print rather than println, so the user's typing follows the arrow
         * on the same line.
         */
        inputprompt("Type your choice and press <Enter> -->");

        private String thisMessage;

        /**
         * Each constant keeps its text unchanged, and getMessage returns it as given.
         */
        UserMessages(String thisMessage) {
            this.thisMessage = thisMessage;
        }

        public String getMessage() {
            return thisMessage;
        }
    }

    static {
        // Runs once, when the class is first initialized and before main's body, so path is
        // already set when main reads it.
        try {
            File logfileDir = new File("Logs");
            String logFileName = "M16I90_APGUSBCD.log";
            // The result of mkdir is ignored, so an existing Logs folder is reused. The folder is
            // made relative to the process's current directory, while the handler path is built
            // from user.dir.
            logfileDir.mkdir();
            // Append mode is true, so each run adds to the same log instead of replacing it.
            fileHandler = new FileHandler(dir + File.separator + "Logs" + File.separator + logFileName, true);
            logger.addHandler(fileHandler);
            SimpleFormatter formatter = new SimpleFormatter();
            fileHandler.setFormatter(formatter);
            logger.info(logFileName);

            // Any value other than "32" selects the 64-bit DLL.
            String archType = System.getProperties().getProperty("sun.arch.data.model");

            if (archType.equals("32")) {
                extractDllFromJar("USBQFJava32.dll");
                logger.log(Level.INFO, "DLL_32_LOADED: 32-bit JVM detected --> 32-bit driver loaded");
            } else {
                extractDllFromJar("USBQFJava64.dll");
                logger.log(Level.INFO, "DLL_64_LOADED: 64-bit JVM detected --> 64-bit driver loaded");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, e.toString());
        } catch (java.lang.UnsatisfiedLinkError e) {
            logger.log(Level.SEVERE, e.toString());
        }
    }

    /*
     * This private function will extract the USBQFDNETSUSN.netmodule from the
     * JAR file and will then place, in the same directory that the C++ DLLs
     * are placed, the netmodule to be consumed by the C++ DLLs.
     */
    private void extractNetModuleFromJAR(String dirPath) {
        // Declared outside the try so that the catch can add the resolved path to the log entry.
        String jarPath = null;
        try {
            // Turns the code-source URL into a file path of this system. For example,
            // "file:/C:/My%20App/demo.jar" becomes "C:\My App\demo.jar" on Windows.
            jarPath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
            JarFile file = new JarFile(jarPath);
            // The entry is looked up by its exact name at the root of the archive.
            ZipEntry entry = file.getEntry("USBQFDNETSUSN.netmodule");
            // The target is named after the entry inside dirPath; FileOutputStream replaces any
            // file already there.
            File target = new File(dirPath, entry.getName());
            InputStream input = new BufferedInputStream(file.getInputStream(entry));
            OutputStream output = new BufferedOutputStream(new FileOutputStream(target));
            // Copies in chunks of up to 2048 bytes. Since read returns -1 at the end of the entry,
            // the test for a result of zero or less ends the loop.
            byte[] buffer = new byte[2048];
            while (true) {
                int nBytes = input.read(buffer);
                if (nBytes <= 0) {
                    break;
                }
                output.write(buffer, 0, nBytes);
            }
            // Flushing and closing before returning makes sure all buffered bytes are written to
            // disk before the native DLL tries to use the netmodule.
            output.flush();
            output.close();
            input.close();
            file.close();
        } catch (Exception e) {
            // Any exception is logged together with the path and then swallowed, so main goes on
            // to the menu. This includes the case where the code source is a class folder rather
            // than a JAR.
            logger.log(Level.SEVERE, e.toString() + "\n Path :" + jarPath);
        }
    }

    /**
     * Extracts the native C++ driver DLL from the JAR file into a newly
     * created directory under the temp directory, and loads it
     */
    private static void extractDllFromJar(String dllName) throws IOException {
        // Each run gets a new, uniquely named directory with the prefix M16I90. As a result,
        // main's existence check for the netmodule fails on every start and the netmodule is
        // copied again.
        File extractDir = Files.createTempDirectory("M16I90").toFile();
        File file = new File(extractDir, dllName);
        // A relative resource name is resolved against the class's package, and M16I90 is in the
        // default package, so the DLL must sit at the root of the classpath.
        InputStream inputStream = M16I90.class.getResourceAsStream(dllName);
        byte buffer[] = new byte[1024];
        int length = -1;
        FileOutputStream fs = new FileOutputStream(file);
        // Copies 1024 bytes at a time until read returns -1 at the end of the resource.
        while ((length = inputStream.read(buffer)) != -1) {
            fs.write(buffer, 0, length);
        }
        fs.close();
        inputStream.close();
        // Keeps only the directory part by cutting at the last separator, e.g.
        // "C:\Temp\M16I90123\USBQFJava64.dll" gives "C:\Temp\M16I90123". main later places the
        // netmodule in this directory, beside the loaded DLL.
        path = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(File.separator));
        // System.load needs an absolute path. The file is loaded only after fs is closed, so it is
        // complete when the native methods below are bound.
        System.load(file.getAbsolutePath());
    }

    /**
     * Specifies the native functions required for DLL communications
     */
    public native int OpenDrawer();

    /**
     * status reads the result as -1 for no hardware, 0 for closed and 1 for open.
     */
    public native int DrawerStatus();

    // Clears the console
    public native int ClearScreen();

    /* Opens the drawer and reports the result */
    private void open() {
        // Only -1, 0 and 1 are handled; any other return value prints nothing and logs nothing,
        // because the switch has no default.
        int response = OpenDrawer();

        switch (response) {
            case -1:
                // valueOf looks constants up by name at runtime, so a misspelled name would throw
                // IllegalArgumentException here instead of failing at compile time.
                UserMessages messageNDF = UserMessages.valueOf("errorInOpenDrawer");
                showDialog(messageNDF.getMessage());
                UserMessages messageNH = UserMessages.valueOf("noHardware");
                showDialog(messageNH.getMessage());
                logger.log(Level.SEVERE, "DRAWER_KICK_FAILURE -- No Hardware Found");
                break;
            case 0:
                // A return of 0 means the driver answered but the open failed; a second line
                // follows the same header as in the -1 case.
                UserMessages messageKF = UserMessages.valueOf("errorInOpenDrawer");
                showDialog(messageKF.getMessage());
                UserMessages messageKF2 = UserMessages.valueOf("openDrawerError");
                showDialog(messageKF2.getMessage());
                logger.log(Level.SEVERE, "DRAWER_KICK_FAILURE -- Open Drawer Failure");
                break;
            case 1:
                // Only a return of 1 counts as success and is logged at INFO level rather than
                // SEVERE.
                UserMessages messageKS = UserMessages.valueOf("drawerKickSuccess");
                showDialog(messageKS.getMessage());
                logger.log(Level.INFO, "DRAWER_KICK_SUCCESS");
                break;
        }
    }

    /* Queries the drawer status and reports the result */
    private void status() {
        // Same pattern as open, but here 0 and 1 are normal states logged at INFO level; only -1
        // is treated as an error.
        int response = DrawerStatus();

        switch (response) {
            case -1:
                UserMessages messageNDF = UserMessages.valueOf("errorInDrawerStatus");
                showDialog(messageNDF.getMessage());
                UserMessages messageNH = UserMessages.valueOf("noHardware");
                showDialog(messageNH.getMessage());
                logger.log(Level.SEVERE, "DRAWER_STATUS_FAILURE -- No Hardware Found");
                break;
            case 0:
                UserMessages messageSC = UserMessages.valueOf("statusClosed");
                showDialog(messageSC.getMessage());
                logger.log(Level.INFO, "DRAWER_CLOSED");
                break;
            case 1:
                UserMessages messageSO = UserMessages.valueOf("statusOpen");
                showDialog(messageSO.getMessage());
                logger.log(Level.INFO, "DRAWER_OPEN");
                break;
        }
    }

    /**
     * All drawer results go through this method, so they print to standard output like the menu.
     */
    private void showDialog(String message) {
        System.out.println(message);
    }

    /**
     * M16I90 demo program's main driver function.
     */
    public static void main(String[] args) {

        // One Scanner reads System.in for the whole session, one line per menu choice.
        Scanner stdin = new Scanner(System.in);

        // An instance is needed because the native methods and open and status are instance
        // methods.
        M16I90 demo = new M16I90();

        // For example, if path is "C:\Temp\M16I90123", this checks for
        // "C:\Temp\M16I90123\USBQFDNETSUSN.netmodule", which is next to the loaded DLL.
        if (! new File(path, "USBQFDNETSUSN.netmodule").exists())
            demo.extractNetModuleFromJAR(path);

        // ClearScreen is native, so it only works once the DLL has loaded.
        demo.ClearScreen();

        UserMessages blankLine = UserMessages.valueOf("blankLine");
        System.out.println(blankLine.getMessage());

        // Each pass redraws the banner, the choices and the prompt, then acts on one line of
        // input.
        while (status) {
            UserMessages messageWelcome = UserMessages.valueOf("welcome");
            System.out.println(messageWelcome.getMessage());
            UserMessages messageBlankLine = UserMessages.valueOf("blankLine");
            System.out.println(messageBlankLine.getMessage());

            UserMessages messageHeaderESC = UserMessages.valueOf("pressKey_00");
            System.out.println(messageHeaderESC.getMessage());

            UserMessages messageHeader1 = UserMessages.valueOf("pressKey_01");
            System.out.println(messageHeader1.getMessage());

            UserMessages messageHeader2 = UserMessages.valueOf("pressKey_02");
            System.out.println(messageHeader2.getMessage());

            UserMessages messageHeaderBlank = UserMessages.valueOf("blankLine");
            System.out.println(messageHeaderBlank.getMessage());

            UserMessages inputprompt = UserMessages.valueOf("inputprompt");
            System.out.print(inputprompt.getMessage());
            // nextLine returns the line without its terminator and without trimming, so stray
            // spaces make an entry invalid.
            String choice = stdin.nextLine();

            // A switch on String compares with equals, so matching is exact and case-sensitive.
            switch (choice) {
                case "1":
                    demo.ClearScreen();
                    UserMessages messageKD = UserMessages.valueOf("blankLine");
                    System.out.println(messageKD.getMessage());
                    demo.open();
                    UserMessages messageLF1 = UserMessages.valueOf("blankLine");
                    System.out.println(messageLF1.getMessage());
                    break;
                case "2":
                    demo.ClearScreen();
                    UserMessages messageCDS = UserMessages.valueOf("blankLine");
                    System.out.println(messageCDS.getMessage());
                    demo.status();
                    UserMessages messageLF2 = UserMessages.valueOf("blankLine");
                    System.out.println(messageLF2.getMessage());
                    break;
                case "00":
                    demo.ClearScreen();
                    logger.log(Level.INFO, "PROGRAM_CLOSED: Program terminated orderly");
                    UserMessages messageE = UserMessages.valueOf("blankLine");
                    // n takes the values 1 and 2, so two blank lines are printed before exiting.
                    for (int n = 1; n < 3; n++) {
                        System.out.println(messageE.getMessage());
                    }
                    // System.exit ends the JVM here, so control never falls through into default
                    // even though there is no break.
                    System.exit(0);
                // Any other input, including an empty line, prints invalidEntry between blank
                // lines, and the loop shows the menu again.
                default:
                    demo.ClearScreen();
                    UserMessages messageLF3 = UserMessages.valueOf("blankLine");
                    System.out.println(messageLF3.getMessage());
                    UserMessages messageIE = UserMessages.valueOf("invalidEntry");
                    System.out.println(messageIE.getMessage());
                    UserMessages messageLF4 = UserMessages.valueOf("blankLine");
                    System.out.println(messageLF4.getMessage());
            }
        }
    }
}
