package beldetia.marvin.util;

/**
 * Facts about the platform the code runs on.
 */
public class Environment {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * Running on Microsoft Windows.
     */
    public static final boolean MSWINDOWS = OS_NAME.startsWith("windows");

    /**
     * Running on Mac OS.
     */
    public static final boolean MACOS = OS_NAME.startsWith("mac");

    /**
     * Images can be copied to the clipboard; true on every Java this library is built for.
     */
    public static final boolean IMAGECOPY_ENABLED = true;
}
