package beldetia.marvin.common.swing;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.util.HourglassHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A stand-in for the editor's panel, the caller of this library: only the members that copying
 * and pasting use.
 */
public class MolPanel extends JPanel implements ClipboardOwner, HourglassHandler {

    private static final long serialVersionUID = 1L;

    /**
     * The drawing settings of the panel's painter.
     */
    public MolPainterCommon painterCommon = new MolPainterCommon();

    private final UserSettings userSettings = new UserSettings();
    private final ErrorDisplay errorDisplay = new ErrorDisplay();
    private String format;

    /**
     * Returns a resource bundle.
     *
     * @param name the bundle's name, a class name
     * @return the bundle
     */
    public static ResourceBundle getResourceBundle(String name) {
        return ResourceBundle.getBundle(name);
    }

    /**
     * Returns where errors are reported.
     *
     * @return the error display
     */
    public ErrorDisplay getErrorDisplay() {
        return errorDisplay;
    }

    /**
     * Returns the user's settings.
     *
     * @return the settings
     */
    public UserSettings getUserSettings() {
        return userSettings;
    }

    /**
     * Returns the clipboard the panel copies to.
     *
     * @return the system clipboard
     */
    public Clipboard getMClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Returns the format that the user chose for copying.
     *
     * @return the format, or <code>null</code> or "DEFAULT" for MRV
     */
    public String getFormat() {
        return format;
    }

    /**
     * Sets the format that molecules are copied in.
     *
     * @param format a format name, such as "mol" or "smiles"
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Called when another owner takes the clipboard; nothing is to be done.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Reports errors on the standard error stream, so that a scripted caller is never blocked.
     */
    public static class ErrorDisplay {

        /**
         * Reports an error.
         *
         * @param message what failed
         * @param t the exception
         */
        public void error(String message, Throwable t) {
            System.err.println(message);
            t.printStackTrace();
        }
    }
}
