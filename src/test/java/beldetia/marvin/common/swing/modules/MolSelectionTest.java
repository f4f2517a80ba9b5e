/*
 * Checks that MolSelection's copy and paste callbacks exchange molecules with the system
 * clipboard, using XClip to read and write it as another program would. Each test builds its
 * molecule from SMILES with XClip.read, then copies it or places text on the clipboard. It then
 * checks the offered targets, the exported text, or the pasted molecule's input format and SMILES.
 * All tests share one MolPanel whose copy options and format they change, and the callbacks take
 * their arguments as an Object array.
 */
package beldetia.marvin.common.swing.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.XClip;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MolSelectionTest {

    /**
     * JUnit 4 creates a new instance for each test method, so panel settings changed in one test
     * do not carry into another.
     */
    private final MolPanel panel = new MolPanel();

    /**
     * Accepts a Molecule or a plain String; the array holds the value, the integer 0, the panel, a
     * painter over the panel's painter settings and the panel's current copy options, so copy
     * options must be set before the call.
     */
    private void copy(Object molOrText) {
        new MolSelection().callback("copy", new Object[] {molOrText, Integer.valueOf(0), panel,
            new MolPainter(panel.painterCommon), panel.getUserSettings().getCopyOpts()});
    }

    private Molecule paste() {
        return (Molecule) new MolSelection().callback("paste", new Object[] {Integer.valueOf(0), panel});
    }

    @Test
    public void copyOffersTheChemicalFormsAndThoseTheCopyOptionsName() throws Exception {
        // With text,bitmap, a text target and a PNG image join the chemical forms; requiring more
        // than 100 image bytes makes an empty target fail.
        panel.getUserSettings().setCopyOpts("text,bitmap");
        copy(XClip.read("c1ccccc1O"));
        List targets = XClip.targets();
        String[] offered = {"chemical/x-beldetia-marvinfile", "MDL_MOL", "MDL_RXN",
                            "chemical/x-daylight-smiles", "UTF8_STRING", "image/png"};
        assertTrue(targets.toString(), targets.containsAll(Arrays.asList(offered)));
        assertTrue(XClip.paste("image/png").length > 100);

        // With bitmap alone no UTF8_STRING is offered; the default options then bring the text
        // back and drop the image.
        panel.getUserSettings().setCopyOpts("bitmap");
        copy(XClip.read("c1ccccc1O"));
        assertFalse(XClip.targets().contains("UTF8_STRING"));
        panel.getUserSettings().setCopyOpts(UserSettings.getDefaultCopyOpts());
        copy(XClip.read("c1ccccc1O"));
        assertTrue(XClip.targets().contains("UTF8_STRING"));
        assertFalse(XClip.targets().contains("image/png"));
    }

    @Test
    public void copyExportsTheTextInThePanelFormat() throws Exception {
        // Each pair is the panel format to set and the input format the pasted text must be read
        // back as: null and DEFAULT both give mrv, and smiles:m, with its option, gives smiles.
        String[][] cases = {{null, "mrv"}, {"DEFAULT", "mrv"}, {"mol", "mol"}, {"smiles:m", "smiles"}};
        for (int i = 0; i < cases.length; i++) {
            panel.setFormat(cases[i][0]);
            copy(XClip.read("CC(=O)[O-]"));
            Molecule back = XClip.read(new String(XClip.paste("UTF8_STRING")));
            assertEquals(cases[i][1], back.getInputFormat());
            // The charge must survive every format, so the read-back SMILES is compared with the
            // input.
            assertEquals("CC(=O)[O-]", back.toFormat("smiles"));
        }
    }

    @Test
    public void pasteReadsBackACopy() throws Exception {
        copy(XClip.read("C[N+](C)(C)CC(=O)[O-]"));
        Molecule pasted = paste();
        assertEquals("mrv", pasted.getInputFormat());
        assertEquals("C[N+](C)(C)CC(=O)[O-]", pasted.toFormat("smiles"));
        // A String copied in place of a Molecule is still read back as a molecule on paste.
        copy("CCO");
        assertEquals("CCO", paste().toFormat("smiles"));
    }

    @Test
    public void pasteRecognisesTheFormatOfAnotherProgramsText() throws Exception {
        Molecule mol = XClip.read("CC(=O)O");
        // One text in each of the five formats, written by Molecule's own exporters; the reaction
        // comes from a reaction SMILES.
        String[] texts = {"CC(=O)O", mol.toFormat("mol"), XClip.read("CC>>CO").toFormat("rxn"),
                          mol.toFormat("pdb"), mol.toFormat("mrv")};
        String[] formats = {"smiles", "mol", "rxn", "pdb", "mrv"};
        for (int i = 0; i < texts.length; i++) {
            XClip.copy(texts[i]);
            assertEquals(formats[i], paste().getInputFormat());
        }
        // A line break inside a SMILES is dropped on paste, so the two halves join into one ring.
        XClip.copy("C1=CC=C\nC=C1");
        assertEquals("C1=CC=CC=C1", paste().toFormat("smiles"));
    }

    @Test
    public void pasteStringTurnsEveryLineEndIntoLf() throws Exception {
        // CR, CRLF, LFCR and LF must each count as a single line end.
        String[] texts = {"a\rb", "a\r\nb", "a\n\rb", "a\nb"};
        for (int i = 0; i < texts.length; i++) {
            XClip.copy(texts[i]);
            Object s = new MolSelection().callback("pasteString", new Object[] {null, panel});
            assertEquals("a\nb", s);
        }
    }

    @Test
    public void aTransferableGivesTheFirstFileOfItsListOrAFixedPdb() throws Exception {
        File file = File.createTempFile("mol", ".mol");
        file.deleteOnExit();
        Files.write(file.toPath(), XClip.read("CC(=O)[O-]").toFormat("mol").getBytes());
        // Only the first file of the list is read; the second names no existing file.
        final List files = Arrays.asList(file, new File("missing.mol"));
        Transferable list = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }
            public boolean isDataFlavorSupported(DataFlavor f) {
                return f.equals(DataFlavor.javaFileListFlavor);
            }
            public Object getTransferData(DataFlavor f) {
                return files;
            }
        };
        Molecule mol = MolSelection.moleculeFromTransferable(list, 0, panel);
        assertEquals("CC(=O)[O-]", mol.toFormat("smiles"));

        String pdb = new String(getClass().getResourceAsStream("/phenol.pdb").readAllBytes());
        Transferable t = new StringSelection(pdb);
        // The last argument chooses whether the PDB is fixed: without it the atoms stay bracketed
        // with single bonds, with it the ring gets its double bonds back.
        Molecule plain = (Molecule) MolSelection.moleculeFromTransferable(t, 0, panel, false);
        Molecule fixed = (Molecule) MolSelection.moleculeFromTransferable(t, 0, panel, true);
        assertEquals("[C]1[C][C][C][C][C]1[O]", plain.toFormat("smiles"));
        assertEquals("C1=CC=CC=C1O", fixed.toFormat("smiles"));
    }

    @Test
    public void mdlctRecordsGiveTheMolfileBackLineForLine() throws Exception {
        String molfile = XClip.read("CC(=O)[O-]").toFormat("mol");
        // The molfile goes in with CRLF line ends and must come back with LF, byte for byte.
        byte[] records = MolSelection.convertMolfileToMDLCT(molfile.replace("\n", "\r\n"));
        assertEquals(0, records[0]);
        byte[] back = MolSelection.convertMDLCTtoMolfile(new ByteArrayInputStream(records));
        assertEquals(molfile, new String(back));
    }
}
