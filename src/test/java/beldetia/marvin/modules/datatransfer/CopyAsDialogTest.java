/*
 * Drives the Copy As dialog the way a caller does. A background thread sends "open", the test
 * polls until the dialog shows, checks its title, label and list, then selects an entry and clicks
 * a button on the event thread. It then joins the opener and reads the chosen key through
 * "getFormat". The two helpers find widgets by walking the Swing component tree by type.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class CopyAsDialogTest {

    /**
     * Depth-first walk that adds every descendant of c that is an instance of type, so a parent is
     * always listed before its own children.
     */
    private static void collect(Container c, Class type, List found) {
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i])) {
                found.add(children[i]);
            }
            if (children[i] instanceof Container) {
                collect((Container) children[i], type, found);
            }
        }
    }

    /**
     * The index counts matches in collect's depth-first order; an index past the last match makes
     * List.get throw IndexOutOfBoundsException.
     */
    private static Object find(Container c, Class type, int index) {
        List found = new ArrayList();
        collect(c, type, found);
        return found.get(index);
    }

    /** Opens the dialog as a caller does, picks a list entry and presses a button. */
    private static String choose(String preselected, final int pick, final String button) throws Exception {
        final CopyAsDialog dialog = new CopyAsDialog(new JFrame(),
            Arrays.asList("structure", "PlainText", "nope", "image", "emf"), preselected);
        // The "open" call runs on its own thread so this thread can reach the dialog while it
        // shows; the thread is joined only after the button press.
        Thread opener = new Thread(new Runnable() {
            public void run() {
                dialog.callback("open", null);
            }
        });
        opener.start();
        // Polls at most 200 times 25 ms, about five seconds; if the dialog never shows, the loop
        // just ends and the lookups below fail.
        for (int i = 0; i < 200 && !dialog.isShowing(); i++) {
            Thread.sleep(25);
        }
        final JList list = (JList) find(dialog.getContentPane(), JList.class, 0);
        assertEquals("Copy As", dialog.getTitle());
        assertEquals("Choose the format to copy the structure in:",
                     ((JLabel) find(dialog.getContentPane(), JLabel.class, 0)).getText());
        // Five keys go in but four entries are expected, with the EMF description last.
        assertEquals(4, list.getModel().getSize());
        assertEquals("Vector Graphics (Enhanced Meta File)", list.getModel().getElementAt(3));
        // Read before the pick, so the left half of the result is the entry preselected from the
        // constructor's key.
        String selected = (String) list.getSelectedValue();
        // invokeAndWait does the selection and click on the event dispatch thread and returns only
        // after both are done.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                list.setSelectedIndex(pick);
                List buttons = new ArrayList();
                collect(dialog.getContentPane(), AbstractButton.class, buttons);
                for (int i = 0; i < buttons.size(); i++) {
                    AbstractButton b = (AbstractButton) buttons.get(i);
                    // Every button whose text equals the label is clicked, not only the first.
                    if (b.getText().equals(button)) {
                        b.doClick();
                    }
                }
            }
        });
        opener.join(5000);
        assertFalse(dialog.isShowing());
        // Result has the form "preselected entry -> returned key".
        return selected + " -> " + dialog.callback("getFormat", null);
    }

    @Test
    public void theChosenFormatKeyIsReturned() throws Exception {
        // Preselecting "image" shows "Bitmap Image"; picking index 1 and pressing OK returns
        // "PlainText". With "xyz", "Chemical Structure" starts selected and Cancel returns the
        // preselected "xyz" unchanged.
        assertEquals("Bitmap Image -> PlainText", choose("image", 1, "OK"));
        assertEquals("Chemical Structure -> xyz", choose("xyz", 3, "Cancel"));
    }
}
