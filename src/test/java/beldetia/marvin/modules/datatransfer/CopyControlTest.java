/*
 * Exercises CopyControl against one MolPanel. Each test builds a control from molecule text parsed
 * by XClip and copies in one or more format keys. It reads the result back through XClip clipboard
 * targets, a MolSelection paste, or the panel's own clipboard. Other tests read EMF bytes from
 * createGraphicsStreamArray and check header fields and how rendering styles map to export output.
 */
package beldetia.marvin.modules.datatransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.XClip;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.common.swing.modules.MolSelection;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

public class CopyControlTest {

    /**
     * Its painterCommon feeds every painter built by control and is where the last test switches
     * rendering styles.
     */
    private final MolPanel panel = new MolPanel();

    /**
     * Each call parses the text again and builds a new painter on the same shared panel.
     */
    private CopyControl control(String text) throws Exception {
        return new CopyControl(XClip.read(text), panel, new MolPainter(panel.painterCommon));
    }

    @Test
    public void structureIsPastedBackAndGivesOtherProgramsMolfileRecords() throws Exception {
        control("C[N+](C)(C)CC(=O)[O-]").copy(new String[] {"structure"});
        Molecule pasted = (Molecule) new MolSelection().callback("paste", new Object[] {Integer.valueOf(0), panel});
        assertEquals("C[N+](C)(C)CC(=O)[O-]", pasted.toFormat("smiles"));
        // The MDL_MOL target is converted back to molfile text and reread, proving other programs
        // get a parseable molfile whose input format is "mol".
        byte[] molfile = MolSelection.convertMDLCTtoMolfile(new ByteArrayInputStream(XClip.paste("MDL_MOL")));
        Molecule mol = XClip.read(new String(molfile));
        assertEquals("mol", mol.getInputFormat());
        assertEquals("C[N+](C)(C)CC(=O)[O-]", mol.toFormat("smiles"));
    }

    @Test
    public void textFormatsPutTheMoleculeSourceOrSmilesOnTheClipboard() throws Exception {
        String molfile = XClip.read("CC(=O)[O-]").toFormat("mol");
        control(molfile).copy(new String[] {"PlainText"});
        // Only the text from the first empty line onward must match, so the header lines above it
        // are left out of the check.
        String afterTimestamp = molfile.substring(molfile.indexOf("\n\n"));
        assertTrue(new String(XClip.paste("UTF8_STRING")).endsWith(afterTimestamp));
        control(molfile).copy(new String[] {"smiles"});
        assertEquals("CC(=O)[O-]", new String(XClip.paste("UTF8_STRING")));
        control("C1=CC=CC=C1O").copy(new String[] {"smiles"});
        assertEquals("C1=CC=CC=C1O", new String(XClip.paste("UTF8_STRING")));
        control("CCO").copy(new String[] {"PlainText"});
        assertEquals("CCO", new String(XClip.paste("UTF8_STRING")));

        // Seeds the clipboard; neither the "ole" callback nor an unknown key may overwrite "kept".
        XClip.copy("kept");
        control("CCO").callback("copy", "ole");
        control("CCO").copy(new String[] {"unknown"});
        assertEquals("kept", new String(XClip.paste("UTF8_STRING")));
    }

    @Test
    public void imageShowsBondsAndHeteroAtomsOnWhite() throws Exception {
        control("c1ccccc1O").copy(new String[] {"image"});
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(XClip.paste("image/png")));
        // The mask drops alpha, so only the colour of the top-left pixel must be white.
        assertEquals(0xffffff, img.getRGB(0, 0) & 0xffffff);
        int dark = 0;
        int red = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int rgb = img.getRGB(x, y) & 0xffffff;
                dark += rgb == 0 ? 1 : 0;
                // Counts pixels with red above 200 and the low 16 bits (green then blue) below
                // 0x6060; 0xff0000 counts, 0xff8080 does not since 0x8080 is at least 0x6060.
                red += (rgb >> 16) > 200 && (rgb & 0xffff) < 0x6060 ? 1 : 0;
            }
        }
        assertTrue("bonds", dark > 50);
        assertTrue("oxygen symbol", red > 5);
    }

    @Test
    public void emfAndSeveralFormatsAreOfferedOnTheClipboard() throws Exception {
        CopyControl control = control("c1ccccc1O");
        control.copy(new String[] {"emf"});
        InputStream emf = (InputStream) panel.getMClipboard().getData(DataFlavorFactory.emfFormatFlavor);
        // An EMF header carries the signature " EMF" at byte offset 40.
        assertEquals(" EMF", new String(emf.readAllBytes(), 40, 4));
        // A selection built with a null source yields null for the EMF flavour.
        assertNull(new GraphicsStreamSelection(null).getTransferData(DataFlavorFactory.emfFormatFlavor));

        // One copy with three keys must offer all their targets together, with SMILES text on
        // UTF8_STRING.
        control.copy(new String[] {"structure", "image", "smiles"});
        List targets = XClip.targets();
        String[] offered = {"chemical/x-beldetia-marvinfile", "MDL_MOL", "image/png", "UTF8_STRING"};
        assertTrue(targets.toString(), targets.containsAll(Arrays.asList(offered)));
        assertEquals("C1=CC=CC=C1O", new String(XClip.paste("UTF8_STRING")));
        // Molfile input with structure and smiles keys still puts SMILES, not molfile text, on
        // UTF8_STRING.
        control(XClip.read("CCO").toFormat("mol")).copy(new String[] {"structure", "smiles"});
        assertEquals("CCO", new String(XClip.paste("UTF8_STRING")));
    }

    @Test
    public void emfBoundsAreTheMoleculeBoxTimesTheScale() throws Exception {
        CopyControl control = control("c1ccccc1O");
        control.copy(new String[] {"image"});
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(XClip.paste("image/png")));
        for (int scale = 1; scale <= 2; scale++) {
            // Little-endian EMF header: record type 1 at offset 0, then bounds as left, top,
            // right, bottom ints from offset 8. For scale 2 a PNG 200 pixels wide needs right
            // minus left of 400.
            ByteBuffer emf = ByteBuffer.wrap(control.createGraphicsStreamArray("emf", scale))
                .order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, emf.getInt(0));
            // The same " EMF" signature, read as one little-endian int.
            assertEquals(0x464D4520, emf.getInt(40));
            assertEquals(img.getWidth() * scale, emf.getInt(16) - emf.getInt(8));
            assertEquals(img.getHeight() * scale, emf.getInt(20) - emf.getInt(12));
        }
    }

    @Test
    public void shadedStylesAreExportedAsEmfInStyleItCanShow() throws Exception {
        CopyControl control = control("c1ccccc1O");
        // Sticks and ballstick must give identical EMF bytes, as must wireframe and spacefill.
        panel.painterCommon.setRendering("sticks");
        byte[] sticks = control.createGraphicsStreamArray("emf", 1);
        panel.painterCommon.setRendering("wireframe");
        byte[] wireframe = control.createGraphicsStreamArray("emf", 1);
        panel.painterCommon.setRendering("ballstick");
        assertArrayEquals(sticks, control.createGraphicsStreamArray("emf", 1));
        assertEquals(393216, panel.painterCommon.getRenderingStyle());
        panel.painterCommon.setRendering("spacefill");
        assertArrayEquals(wireframe, control.createGraphicsStreamArray("emf", 1));
    }
}
