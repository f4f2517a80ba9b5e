/*
 * Shows a dialog listing export format keys by fixed English labels and lets the user pick exactly
 * one. The constructors only store the keys and the preselected key; the list is built later, when
 * the base dialog asks for the content panel. apply copies the list's current choice back into
 * selectedFormat, which callback("getFormat") then returns. Labels map back to keys by searching
 * formatLabels, so that table works in both directions.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;

import com.jgoodies.forms.factories.ButtonBarFactory;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This class is used for displaying molecule export format choice dialog
 */
public class CopyAsDialog extends AbstractDialog implements CallbackIface, CopyOptConstants {
    public static final long serialVersionUID = 1L;
    private static final String titleKey = "copyasdialog.title";
    private static final String listLabelKey = "copyasdialog.listlabel";
    /**
     * Maps format key to display label. Keys missing here are dropped from the list, and
     * getSelectedFormat searches it in reverse, so each label must stay unique.
     */
    private static final Hashtable formatLabels;

    static {
        formatLabels = new Hashtable();
        formatLabels.put("structure", "Chemical Structure");
        formatLabels.put("PlainText", "Molecule Source (Plain Text)");
        formatLabels.put("image", "Bitmap Image");
        formatLabels.put("emf", "Vector Graphics (Enhanced Meta File)");
        formatLabels.put("ole", "Marvin Object (OLE)");
    }

    /**
     * Loaded through MolPanel under this class's name; it supplies the title and the list label,
     * and getString throws MissingResourceException if a key is absent.
     */
    private ResourceBundle resourceBundle;
    /**
     * The offered keys in the caller's order, stored as given rather than copied.
     */
    private List formats;
    /**
     * Holds the preselected key until apply overwrites it with the list's choice, which is null if
     * nothing is selected.
     */
    private String selectedFormat;
    /**
     * Stays null until buildContentPanel runs, so getSelectedFormat, apply and
     * ensureSelectionVisible must not be called before the content is built.
     */
    private JList formatList;

    public CopyAsDialog(Dialog owner, List formats, String selectedFormat) {
        super(owner);
        initialize(formats, selectedFormat);
    }

    public CopyAsDialog(Frame owner, List formats, String selectedFormat) {
        super(owner);
        initialize(formats, selectedFormat);
    }

    private void initialize(List initFormats, String initSelectedFormat) {
        resourceBundle = MolPanel.getResourceBundle(CopyAsDialog.class.getName());
        setTitle(resourceBundle.getString(titleKey));
        formats = initFormats;
        selectedFormat = initSelectedFormat;
    }

    /**
     * Builds labels for known keys only, e.g. ["image","smiles","structure"] gives ["Bitmap
     * Image","Chemical Structure"] because "smiles" has no label.
     */
    private void populateList() {
        Vector items = new Vector();
        for (int i = 0; i < formats.size(); i++) {
            String s = (String) formatLabels.get(formats.get(i));
            if (s != null) {
                items.add(s);
            }
        }
        formatList = new JList(items.toArray());
        formatList.setAlignmentX(Component.LEFT_ALIGNMENT);
        formatList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // If the preselected key has no label or is not among the listed ones, nothing is selected
        // here and the next step picks a default.
        if (selectedFormat != null) {
            String s = (String) formatLabels.get(selectedFormat);
            formatList.setSelectedValue(s, true);
        }
        // Falls back to the first entry, e.g. preselection "smiles" in the example above selects
        // "Bitmap Image"; an empty list keeps index -1.
        if ((formatList.getSelectedIndex() == -1) && (formatList.getModel().getSize() > 0)) {
            formatList.setSelectedIndex(0);
        }
    }

    /**
     * Only the list-selection side of the handler is attached here.
     */
    private void addSelectionListeners() {
        SelectionHandler selectionHandler = new SelectionHandler();
        formatList.addListSelectionListener(selectionHandler);
    }

    private void ensureSelectionVisible() {
        if (formatList.getSelectedIndex() != -1) {
            formatList.ensureIndexIsVisible(formatList.getSelectedIndex());
        }
    }

    /**
     * Making OK the default button lets Enter trigger the OK action.
     */
    protected JComponent buildButtonBar() {
        JButton okButton = new JButton(getOKAction());
        JButton cancelButton = new JButton(getCancelAction());

        getRootPane().setDefaultButton(okButton);

        return ButtonBarFactory.buildRightAlignedBar(okButton, cancelButton);
    }

    protected JComponent buildContentPanel() {
        // Must run first: the listener registration and the scroll pane both use the list that
        // populateList creates.
        populateList();
        addSelectionListeners();

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new GridBagLayout());
        contentPanel.setBorder(BorderFactory.createTitledBorder(resourceBundle.getString(titleKey)));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        gbc.insets = new Insets(0, 0, 0, 0);
        JLabel listLabel = new JLabel(resourceBundle.getString(listLabelKey));
        contentPanel.add(listLabel, gbc);

        // The constraints object is reused, so gridx and anchor carry over; the list goes one row
        // below the label, indented 20 pixels, and may grow in both directions.
        gbc.gridy++;
        gbc.insets = new Insets(5, 20, 0, 0);
        gbc.fill = GridBagConstraints.BOTH;
        JScrollPane scrollPane = new JScrollPane(formatList);
        contentPanel.add(scrollPane, gbc);

        // Runs after the list is inside the scroll pane, which scrolls to the preselected entry.
        ensureSelectionVisible();

        return contentPanel;
    }

    public void apply() {
        // Becomes null when no entry is selected, and callback("getFormat") returns that null.
        selectedFormat = getSelectedFormat();
    }

    public String getSelectedFormat() {
        // Reverse lookup: compares the selected label with each table value and returns its key,
        // e.g. "Bitmap Image" gives "image".
        if (formatList.getSelectedIndex() != -1) {
            String selectedValue = (String) formatList.getSelectedValue();
            for (Enumeration en = formatLabels.keys(); en.hasMoreElements();) {
                String key = (String) en.nextElement();
                if (formatLabels.get(key).equals(selectedValue)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * "open" shows the dialog and returns null. "getFormat" returns the key that OK stored, or
     * the preselected key if OK was never pressed. Other method names are ignored, and data is
     * never used.
     */
    public Object callback(String method, Object data) {
        // A null method name throws NullPointerException here.
        if (method.equals("open")) {
            open();
        } else if (method.equals("getFormat")) {
            return selectedFormat;
        }
        return null;
    }

    private class SelectionHandler implements ItemListener, ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            // Skips the intermediate events of a drag and scrolls only once the selection settles.
            if (e.getValueIsAdjusting()) {
                return;
            }
            ensureSelectionVisible();
        }

        /**
         * Item events get the same scroll-to-selection treatment.
         */
        public void itemStateChanged(ItemEvent e) {
            ensureSelectionVisible();
        }

    }
}
