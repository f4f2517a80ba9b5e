package beldetia.marvin.common;

/**
 * The editor user's settings that copying reads.
 */
public class UserSettings {

    private String copyOpts = getDefaultCopyOpts();

    /**
     * Returns the copy options used when none are set: plain text.
     *
     * @return "text"
     */
    public static String getDefaultCopyOpts() {
        return "text";
    }

    /**
     * Returns the copy options: a list naming "text", "bitmap", "emf" or "ole", the forms that
     * are put on the clipboard beside the chemical ones.
     *
     * @return the copy options
     */
    public String getCopyOpts() {
        return copyOpts;
    }

    /**
     * Sets the copy options.
     *
     * @param opts the copy options, such as "text,bitmap"
     */
    public void setCopyOpts(String opts) {
        copyOpts = opts;
    }
}
