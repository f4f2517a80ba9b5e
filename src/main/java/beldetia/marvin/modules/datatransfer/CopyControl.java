/*
 * Puts one molecule on the system clipboard in formats chosen by key strings. copy and callback
 * send a single key to the matching copyAs method, and several keys are bundled into a
 * MixedSelection. Text comes from convertToFormat, bitmaps from renderImage through a loaded
 * CreateImage module, and vector streams from createGraphicsStreamArray through an export module.
 * A GraphicsStreamSelection keeps a reference to this object and calls createGraphicsStream only
 * when a paste asks for the emf flavor, so it renders whatever mol, painter and panel hold at that
 * moment.
 */
package beldetia.marvin.modules.datatransfer;

import beldetia.formats.MFileFormatUtil;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * This class is used for copying molecules to the clipboard
 * in different formats.
 */
public class CopyControl implements CallbackIface, CopyOptConstants {

    // Owner passed when setting the system clipboard contents
    private static EmptyClipboardOwner clipboardOwner = new EmptyClipboardOwner();

    /**
     * The molecule every conversion reads; after setMol, an emf selection already on the clipboard
     * renders the new molecule when its data is requested.
     */
    private Molecule mol = null;
    /**
     * Gives access to the error display and serves as the context for loading modules.
     */
    private MolPanel panel = null;
    /**
     * Source of the rendering settings, transform and scale for image and metafile output.
     */
    private MolPainter painter = null;
    /**
     * At 1, a failed OLE module load prints a message; nothing in this class changes it.
     */
    private int verbosity = 1;

    /**
     * Every clipboard write in this class goes through the platform's system clipboard.
     */
    public static Clipboard getMClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     *
     * @param mol :   contains the required data for conversion
     * @param panel : object is used to communicate conversion errors and to load modules.
     * @param painter : contains rendering parameters for metafile and image export
     */
    public CopyControl(Molecule mol, MolPanel panel, MolPainter painter) {
        // Stored without checks, so a null molecule or painter only shows up once a copy runs.
        this.mol = mol;
        this.panel = panel;
        this.painter = painter;
    }

    /**
     * Alters the molecule about to be copied.
     */
    public void setMol(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMol() {
        return mol;
    }

    /**
     * Converts the molecule to a given format and returns the resulting string
     */
    String convertToFormat(String format) {
        // "smiles" goes through MFileFormatUtil and takes the first element of its result; any
        // other key uses mol.toFormat. A SecurityException or any other Throwable is reported to
        // the panel and gives null, which makes copyAsPlainText and copyAsSmiles skip the
        // clipboard write.
        String molStr = null;

        try {
            if (format.equals("smiles")) {
                String[] oa = MFileFormatUtil.convertToSmilingFormat(mol);
                if (oa != null) {
                    molStr = oa[0];
                }
            } else {
                molStr = mol.toFormat(format);
            }
        } catch (SecurityException mee) {
            panel.getErrorDisplay().error("SMILES module cannot be loaded", mee);
            return null;
        } catch (Throwable e) {
            panel.getErrorDisplay().error("Cannot convert molecule to SMILES", e);
            return null;
        }
        return molStr;
    }

    /**
     * Writes every line of the string as a length byte followed by its characters.
     */
    static byte[] encodeLinesWithLengths(String str) {
        // Each character is written as its low 8 bits, and each length byte wraps above 255.
        // Example: "ab\r\nc" gives bytes 2,'a','b',1,'c'; an empty string gives an empty array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int offset = 0;
        for (int i = 0; i < str.length(); ++i) {
            char c = str.charAt(i);
            if (c == '\n' || c == '\r') {
                // Two terminators in a row produce a record of length 0, unless they form a \r\n
                // or \n\r pair.
                bos.write(i - offset);
                for (int j = offset; j < i; ++j) {
                    bos.write(str.charAt(j));
                }
                // A mixed \r\n or \n\r pair counts as a single line break, so the second character
                // is skipped.
                if (i < str.length() - 1) {
                    char next = str.charAt(i + 1);
                    if ((next == '\n' || next == '\r')
                            && next != c) {
                        ++i;
                    }
                }
                offset = i + 1;
            }
        }
        // Text after the last terminator still forms a record, while a trailing terminator adds no
        // empty record.
        if (offset < str.length()) {
            bos.write(str.length() - offset);
            for (int i = offset; i < str.length(); ++i) {
                bos.write(str.charAt(i));
            }
        }
        return bos.toByteArray();
    }

    // rendering to an image
    Image renderImage() {
        Image img;
        MolPainter painter2;

        // The copy shares the original painter's common settings, so the rendering style is
        // unchanged.
        painter2 = new MolPainter(painter.getCommon());
        CTransform3D rTransform = painter.getRTransform();
        // The rotation transform is reused with its own scale forced to 1.0, and the zoom is
        // applied through setScale and getBoundsFor instead.
        rTransform.setScale(1.0);
        painter2.setRTransform(rTransform);
        double drawScale = painter.getScale();
        painter2.setScale(drawScale);
        painter2.setCentralized(true);
        painter2.setBoundsFor(mol, false);

        // The bounding box at the current draw scale gives the image its exact pixel size.
        Rectangle bbox = painter2.getBoundsFor(new Molecule[]{mol}, drawScale);

        Dimension imgSize = new Dimension(bbox.width, bbox.height);
        painter2.setScreen(imgSize);

        // create inmemorybuffered image
        CallbackIface createImageModule = (CallbackIface) MarvinModule.load("CreateImage", panel);
        // The CreateImage module is called with a null method name and [size, background RGB], and
        // its result is cast to Image.
        img = (Image) createImageModule.callback(null, new Object[]{
                    imgSize, new Integer(painter2.getCommon().getBackground().getRGB())
                });
        // render to image
        Graphics2D gr = (Graphics2D) img.getGraphics();
        MDocument doc = mol.getDocument();
        // A molecule that belongs to a document is painted through the whole document; otherwise
        // it is painted alone.
        if (doc != null) {
            painter2.paintDocument(gr, doc, null);
        } else {
            painter2.paintMolecule(gr, mol);
        }

        return img;
    }

    /**
     * Returns null when no export module or export result is available; GraphicsStreamSelection
     * hands that null to the paste request.
     */
    public ByteArrayInputStream createGraphicsStream(String format) {

        byte[] bytes = createGraphicsStreamArray(format);
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }

        return null;
    }

    public byte[] createGraphicsStreamArray(String format) {

        return createGraphicsStreamArray(format, 1);
    }

    public byte[] createGraphicsStreamArray(String format, int scale) {
        MolPainter painter2;

        // Only for emf with a rendering style above 262144, the common settings are copied so the
        // switch to sticks or wireframe leaves the shared settings alone. Exactly 393216 gives
        // sticks; any other value above 262144 gives wireframe.
        if (format.equals("emf") && painter.getCommon().getRenderingStyle() > 262144) {
            painter2 = new MolPainter(new MolPainterCommon(painter.getCommon()));
            if (painter.getCommon().getRenderingStyle() == 393216) {
                painter2.getCommon().setRendering("sticks");
            } else {
                painter2.getCommon().setRendering("wireframe");
            }
        } else {
            painter2 = new MolPainter(painter.getCommon());
        }

        CTransform3D rTransform = painter.getRTransform();
        rTransform.setScale(1.0);
        painter2.setRTransform(rTransform);
        double drawScale = painter.getScale();
        painter2.setScale(drawScale);
        painter2.setCentralized(true);
        painter2.setBoundsFor(mol, false);

        Rectangle bbox = painter2.getBoundsFor(new Molecule[]{mol}, drawScale);

        // Only the canvas is multiplied while the painter keeps drawScale, e.g. a 200x100 box with
        // scale 2 gives a 400x200 canvas.
        Dimension imgSize = new Dimension(bbox.width * scale, bbox.height * scale);
        painter2.setScreen(imgSize);

        CallbackIface createExportModule = null;
        // A MolExportException and a null module both end in a null return.
        try {
            createExportModule = (CallbackIface) MFileFormatUtil.createExportModule(format);
        } catch (MolExportException exc) {
            // nop
        }
        if (createExportModule == null) {
            return null;
        }

        ExportGraphics eg = new ExportGraphics(imgSize, painter2.getCommon().getBackground());

        // The Graphics2D is tied to the export module, so painting below feeds that module.
        Graphics2D gr = eg.getGraphics2D(createExportModule);

        MDocument doc = mol.getDocument();
        if (doc != null) {
            painter2.paintDocument(gr, doc, null);
        } else {
            painter2.paintMolecule(gr, mol);
        }

        // A non-null result is taken to be the encoded bytes.
        Object res = createExportModule.callback("doExportImage", new Object[]{eg});
        if (res != null) {
            return (byte[]) res;
        }

        return null;
    }

    /**
     * No stream is produced here; the selection builds it only when a paste requests emf.
     */
    public void copyAsGraphicsStream() {
        GraphicsStreamSelection selection = new GraphicsStreamSelection(this);
        getMClipboard().setContents(selection, clipboardOwner);
    }

    public void copyAsOLE() {

        // On platforms other than Windows the call does nothing.
        if (!Environment.MSWINDOWS) {
            return;
        }

        // The module receives this control as its data.
        CallbackIface clip = (CallbackIface) MarvinModule.load("common.swing.OleCopy", panel);
        if (clip != null) {
            clip.callback("oleToClipboard", this);
        } else if (verbosity > 0) {
            System.err.println("OLE copy is not supported");
        }
    }

    public void copyAsStructure() {
        StructureSelection selection = new StructureSelection(this);
        getMClipboard().setContents(selection, clipboardOwner);
    }

    public void copyAsPlainText() {
        String str;
        // Copies in the format the molecule was read in, e.g. a molecule loaded as "mol" is copied
        // as mol text, with "mrv" as the fallback.
        String hint = mol.getInputFormat();
        if (hint == null) {
            hint = "mrv";
        }
        str = convertToFormat(hint);
        if (str != null) {
            copyAsString(str);
        }
    }

    public void copyAsSmiles() {
        String str;
        str = convertToFormat("smiles");
        if (str != null) {
            copyAsString(str);
        }
    }

    /**
     * Static, so any string can be copied without a molecule.
     */
    public static void copyAsString(String str) {
        StringSelection selection = new StringSelection(str);
        getMClipboard().setContents(selection, clipboardOwner);
    }

    public static void copyAsImage(Image img) {
        ImageSelection selection = new ImageSelection(img);
        getMClipboard().setContents(selection, clipboardOwner);
    }

    private void copyMixedSelection(String[] formatList) {
        // The image and SMILES text are produced now, while the emf and structure selections call
        // back into this control later. A failed SMILES conversion is just left out. Keys other
        // than the five handled here, such as "PlainText", add nothing.
        Vector transferables = new Vector();
        boolean copyOLE = false;
        for (int i = 0; i < formatList.length; i++) {

            if (formatList[i].equals("image")) {
                Image image = renderImage();
                transferables.add(new ImageSelection(image));
            } else if (formatList[i].equals("emf")) {
                transferables.add(new GraphicsStreamSelection(this));
            } else if (formatList[i].equals("structure")) {
                transferables.add(new StructureSelection(this));
            } else if (formatList[i].equals("smiles")) {
                String str;
                str = convertToFormat("smiles");
                if (str != null) {
                    transferables.add(new StringSelection(str));
                }
            } else if (formatList[i].equals("ole")) {
                // Deferred so that the OLE copy is the last write, after setContents below.
                copyOLE = true;
                // nothing!! will be called later
            }

        }
        // The transferables keep the order of the keys, e.g. ["image","ole"] yields one
        // ImageSelection followed by the OLE copy.
        MixedSelection selection = new MixedSelection();
        for (int z = 0; z < transferables.size(); z++) {
            selection.addTransferable((Transferable) transferables.get(z));
        }

        getMClipboard().setContents(selection, clipboardOwner);
        if (copyOLE) {
            copyAsOLE();
        }
    }

    public void copy(String[] formatList) {
        // An empty array fails with ArrayIndexOutOfBoundsException at formatList[0], and a single
        // unknown key copies nothing.
        if (formatList.length > 1) {
            copyMixedSelection(formatList);
            return;
        }
        String dataFormat = formatList[0];
        if (dataFormat.equals("image")) {
            Image image = renderImage();
            copyAsImage(image);
        } else if (dataFormat.equals("emf")) {
            copyAsGraphicsStream();
        } else if (dataFormat.equals("structure")) {
            copyAsStructure();
        } else if (dataFormat.equals("smiles")) {
            System.err.println("copyAsSmiles()");
            new Exception().printStackTrace();
            copyAsSmiles();
        } else if (dataFormat.equals("PlainText")) {
            copyAsPlainText();
        } else if (dataFormat.equals("ole")) {
            copyAsOLE();
        }
    }

    public Object callback(String method, Object data) {
        // Only "copy" with a String key acts, and the result is always null; a null method name
        // throws NullPointerException.
        if (method.equals("copy")) {
            if (data instanceof String) {
                copy(new String[]{(String) data});
            }
        }
        return null;
    }

    // ------------------------------------- inner classes ------------

    static class EmptyClipboardOwner implements ClipboardOwner {
        /**
         * Losing clipboard ownership needs no cleanup here.
         */
        public void lostOwnership(Clipboard clip, Transferable tr) {
        }
    }
}
