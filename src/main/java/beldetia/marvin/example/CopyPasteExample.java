package beldetia.marvin.example;

import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.modules.datatransfer.CopyAsDialog;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JFrame;

/**
 * Copies a molecule to the system clipboard and pastes it back, as the editor's panel does.
 * Usage: <code>CopyPasteExample SMILES-or-file [format...]</code>, where the formats are those
 * of <code>CopyControl.copy</code>; without them a Copy As dialog asks for one.
 */
public class CopyPasteExample {

    /**
     * Runs the example.
     *
     * @param args the molecule, then the copy formats
     * @throws Exception when the molecule cannot be read
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: CopyPasteExample SMILES-or-file [format...]");
            System.exit(2);
        }
        MolPanel panel = new MolPanel();
        File file = new File(args[0]);
        InputStream in = file.isFile() ? new FileInputStream(file)
                                       : new ByteArrayInputStream(args[0].getBytes());
        Molecule mol = MolLoader.createImporter(new MolInputStream(in, null), null).readMol(null);
        MolPainter painter = new MolPainter(panel.painterCommon);

        new MolSelection().callback("copy", new Object[] {
            mol, Integer.valueOf(0), panel, painter, panel.getUserSettings().getCopyOpts()});
        Molecule pasted = (Molecule) new MolSelection().callback("paste",
            new Object[] {Integer.valueOf(0), panel});
        System.out.println("pasted: " + pasted.toFormat("smiles"));

        String[] formats = Arrays.copyOfRange(args, 1, args.length);
        if (formats.length == 0) {
            JFrame frame = new JFrame("Copy As");
            CopyAsDialog dialog = new CopyAsDialog(frame,
                Arrays.asList("structure", "PlainText", "image", "emf"), "structure");
            dialog.callback("open", null);
            formats = new String[] {(String) dialog.callback("getFormat", null)};
            frame.dispose();
        }
        new CopyControl(mol, panel, painter).copy(formats);
        Set types = new LinkedHashSet();
        DataFlavor[] flavors = panel.getMClipboard().getAvailableDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            types.add(flavors[i].getPrimaryType() + "/" + flavors[i].getSubType());
        }
        System.out.println("copied as " + Arrays.toString(formats) + ", offered: " + types);
        System.exit(0);
    }
}
