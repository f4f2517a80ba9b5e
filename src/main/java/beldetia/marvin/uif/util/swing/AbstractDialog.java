package beldetia.marvin.uif.util.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog made of a content panel above a button bar.
 */
public abstract class AbstractDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private boolean built;

    private final Action okAction = new AbstractAction("OK") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            apply();
            close();
        }
    };

    private final Action cancelAction = new AbstractAction("Cancel") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            close();
        }
    };

    /**
     * Creates a dialog over another dialog.
     *
     * @param owner the owner
     */
    public AbstractDialog(Dialog owner) {
        super(owner, true);
    }

    /**
     * Creates a dialog over a frame.
     *
     * @param owner the owner
     */
    public AbstractDialog(Frame owner) {
        super(owner, true);
    }

    /**
     * Builds the panel shown above the buttons.
     *
     * @return the panel
     */
    protected abstract JComponent buildContentPanel();

    /**
     * Builds the bar of buttons.
     *
     * @return the bar
     */
    protected abstract JComponent buildButtonBar();

    /**
     * Returns the action that applies the dialog's values and closes it.
     *
     * @return the "OK" action
     */
    public Action getOKAction() {
        return okAction;
    }

    /**
     * Returns the action that closes the dialog.
     *
     * @return the "Cancel" action
     */
    public Action getCancelAction() {
        return cancelAction;
    }

    /**
     * Takes over the values of the dialog; this base has none.
     */
    public void apply() {
    }

    /**
     * Builds the dialog the first time, then shows it centred on its owner until it is closed.
     */
    public void open() {
        if (!built) {
            JPanel panel = new JPanel(new BorderLayout(0, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(buildContentPanel(), BorderLayout.CENTER);
            panel.add(buildButtonBar(), BorderLayout.SOUTH);
            setContentPane(panel);
            pack();
            built = true;
        }
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void close() {
        setVisible(false);
    }
}
