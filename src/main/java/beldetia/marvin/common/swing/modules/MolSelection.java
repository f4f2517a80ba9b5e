/*
 * Puts chemical structures on the clipboard and reads them back, as a StringSelection that can
 * hand out several data flavors. A static initializer fills two flavor/format tables, one for
 * reading and one for writing, and binds native clipboard names where reflection finds the needed
 * classes. The order of the read table sets paste priority. The callback entry point drives copy,
 * paste and pasteString for a panel: copy converts the molecule to text, wraps it in a new
 * selection and sets that on the panel's clipboard, while paste walks the read table to find a
 * stream and imports it. Per-instance flags built from the copy options decide which write flavors
 * getTransferData offers, and molfile and RXN data travel as length-prefixed records that are
 * converted in both directions.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.io.MRecordImporter;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.PDBReader;
import beldetia.marvin.modules.datatransfer.CopyControl;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;
import beldetia.marvin.util.HourglassHandler;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.MolLoader;
import beldetia.struc.CTransform3D;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

/**
 * Specialized version of {@link StringSelection} that can be used
 * to transfer molecule data between compatible applications.
 * <p>
 * This class provides the {@link DataFlavor} specifications and
 * conversion code for the following MIME-types:
 * <ul compact>
 * <li>Symyx MDL molfile (chemical/x-mdl-molfile)
 * <li>Symyx MDL RXN file (chemical/x-mdl-rxn)
 * <li>Daylight SMILES (chemical/x-daylight-smiles)
 * <li>Marvin MRV (chemical/x-beldetia-marvinfile)
 * </ul>
 * In addition, the following data flavors are supported:
 * <ul compact>
 * <li>Plain text
 * <li>MacIntosh OSType "swsC" (if the <code>com.apple.mrj</code> classes
 * are present on the MacIntosh system)
 * <li>{@link Image} object with the structure diagram
 * (image flavor must be turned on in the copy options)
 * <li>Windows Enhanced Metafiles (<code>.emf</code>)
 * </ul>
 */
public class MolSelection extends StringSelection
implements CallbackIface, CopyOptConstants, 
           Transferable, Serializable {

    /**
     * Fixed serialization identifier; serialized selections stay compatible only while it is
     * unchanged.
     */
    static final long serialVersionUID = 5956230457792895658L;

    /**
     * Read table: readFlavors[i] is paired with the format name readFormats[i]. Both grow together
     * in registerReadFlavor and must stay the same length, and their order is the order in which
     * paste tries flavors.
     */
    private static DataFlavor[] readFlavors = new DataFlavor[0];
    private static String[]     readFormats = new String[0];
    /**
     * Write table with the same pairing. Each instance's flavorSupported array is indexed by the
     * same positions, so entries must not be removed or reordered once instances exist.
     */
    private static DataFlavor[] writeFlavors = new DataFlavor[0];
    private static String[]     writeFormats = new String[0];
    
    private Molecule molecule;
    /**
     * fromText is set only by the private constructor, when the StringSelection text already holds
     * the converted structure. flavorSupported mirrors writeFormats and is rebuilt by
     * updateSupportedFlavors.
     */
    private boolean fromText, flavorSupported[] = null;

    /**
     * Painter whose common settings, rotation and scale are reused when the image or metafile
     * flavors are rendered; it stays null until the private constructor or callback sets it.
     */
    private MolPainter painter;

    /**
     * Values above zero turn on the logDebug traces.
     */
    private int verbosity;
    /**
     * Supplies the copy options, the clipboard and the error display; it is set by callback.
     */
    private MolPanel panel;

    static {
        // The tables are filled once, when the class loads, before any instance computes its
        // flags.
        initFlavors();
    }

    /**
     * Registration order gives paste priority: MRV, molfile, RXN, plain text stream, String, then
     * SMILES. The write side also gets EMF on Windows and the image flavor when image copying is
     * enabled. These go in before the text flavors, so write indices differ from read indices.
     */
    private static void initFlavors() {
        // native flavors
        DataFlavor df;
        // MRV
        df = new DataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document");
        registerReadFlavor(df, "mrv");
        registerWriteFlavor(df, "mrv");
        // MDL
        df = createMdlMolfileFlavor();
        registerReadFlavor(df, "mol");
        registerWriteFlavor(df, "mol");
        // RXN
        df = createRxnFlavor();
        registerReadFlavor(df, "rxn");
        registerWriteFlavor(df, "rxn");
        if (Environment.IMAGECOPY_ENABLED) {
            if (Environment.MSWINDOWS) {
                // EMF
                df = new DataFlavor("image/emf", "Enhanced Meta File");
                // EMF is offered only if the unencoded native mapping could be added; otherwise
                // the flavor is not registered at all.
                if (addNativeMapping("ENHMETAFILE", df)) {
                    registerWriteFlavor(df, "emf");
                }
            }
        	
            // always registered, enabled by the copy options in updateSupportedFlavors
            registerWriteFlavor(
                    new DataFlavor("image/x-java-image; class=java.awt.Image", "Image"),
                    "image");
        }
        
        // plain clipboard (text) flavor (InputStream or String)
        df = new DataFlavor("text/plain; charset=unicode; class=java.io.InputStream", 
                            "Plain Text");
        registerReadFlavor(df, "PlainText");
        registerWriteFlavor(df, "PlainText");
        // The standard string flavor is kept alongside the stream flavor, so receivers that only
        // ask for a String still get text.
        df = DataFlavor.stringFlavor;
        registerReadFlavor(df, "String");
        registerWriteFlavor(df, "String");

        // SMILES
        df = new DataFlavor("chemical/x-daylight-smiles", "SMILES");
        registerReadFlavor(df, "smiles");
        registerWriteFlavor(df, "smiles");
    }

    /**
     * Builds the molfile flavor and tries to bind it to a platform clipboard name: MDLCT on
     * Windows, swsC on Mac OS and MDL_MOL elsewhere. On Mac OS the flavor is replaced by an
     * OS-type flavor created through reflection.
     */
    private static DataFlavor createMdlMolfileFlavor() {
        DataFlavor df = new DataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
        String mappedname = "MDL_MOL";
        if (Environment.MSWINDOWS) {
            mappedname = "MDLCT";
        } else if (Environment.MACOS) {
            mappedname = "swsC";
        }
        // Reflection keeps this class loadable where these classes or methods are absent. Any
        // failure keeps whatever flavor df holds at that point: the plain MIME flavor, or the
        // OS-type flavor if it was already created.
        try {
            if (Environment.MACOS) {
                Object osType = Class.forName("com.apple.mrj.MRJOSType").
                    getConstructor(new Class[] {String.class}).
                    newInstance(new Object[] {mappedname});
                df = (DataFlavor)Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor").
                    getConstructor(new Class[] {Class.forName("com.apple.mrj.MRJOSType"), String.class}).
                    newInstance(new Object[]{osType, mappedname});
            }
            Class sysFlavorMapClass = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Object sysFlavorMap = sysFlavorMapClass.getMethod("getDefaultFlavorMap", (Class[]) null).invoke(null, (Object[]) null);
            
            // The mapping is set in both directions, so the flavor is exported under the native
            // name and data arriving under that name is reported as this flavor.
            sysFlavorMapClass.getMethod("setNativesForFlavor",
                                        new Class[] {DataFlavor.class,
                                                     String[].class}).
                invoke(sysFlavorMap, new Object[] {df, new String[] {mappedname}});
            sysFlavorMapClass.getMethod("setFlavorsForNative",
                                        new Class[] {String.class,
                                                     DataFlavor[].class}).
                invoke(sysFlavorMap, new Object[] {mappedname, new DataFlavor[] {df}});
        } catch (Throwable t) {
            // native mapping is not available, use the plain flavor
        }
        return df;
    }

    /**
     * Reaction counterpart of createMdlMolfileFlavor, with MDL_RXN as the name outside Windows and
     * Mac OS. On those two platforms it uses the same native name as the molfile flavor.
     */
    private static DataFlavor createRxnFlavor() {
        DataFlavor df = new DataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
        String mappedname = "MDL_RXN";
        if (Environment.MSWINDOWS) {
            mappedname = "MDLCT";
        } else if (Environment.MACOS) {
            mappedname = "swsC";
        }
        try {
            if (Environment.MACOS) {
                Object osType = Class.forName("com.apple.mrj.MRJOSType").
                    getConstructor(new Class[] {String.class}).
                    newInstance(new Object[] {mappedname});
                df = (DataFlavor)Class.forName("com.apple.mrj.datatransfer.OSTypeFlavor").
                    getConstructor(new Class[] {Class.forName("com.apple.mrj.MRJOSType"), String.class}).
                    newInstance(new Object[]{osType, mappedname});
            }
            Class sysFlavorMapClass = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Object sysFlavorMap = sysFlavorMapClass.getMethod("getDefaultFlavorMap", (Class[]) null).invoke(null, (Object[]) null);
            
            sysFlavorMapClass.getMethod("setNativesForFlavor",
                                        new Class[] {DataFlavor.class,
                                                     String[].class}).
                invoke(sysFlavorMap, new Object[] {df, new String[] {mappedname}});
            sysFlavorMapClass.getMethod("setFlavorsForNative",
                                        new Class[] {String.class,
                                                     DataFlavor[].class}).
                invoke(sysFlavorMap, new Object[] {mappedname, new DataFlavor[] {df}});
        } catch (Throwable t) {
            // native mapping is not available, use the plain flavor
        }
        return df;
    }

    /**
     * Appends one flavor/format pair by copying both arrays into new arrays that are one entry
     * longer. A null flavor leaves the tables unchanged and returns false. For example, with 2
     * entries present the new pair lands at index 2.
     */
    private static boolean registerReadFlavor(DataFlavor flavor, String fmt) {
        if (flavor != null) {
            int len = readFormats.length;
            String[] newFormats = new String[len+1];
            if (len != 0) {
                System.arraycopy(readFormats, 0, newFormats, 0, len);
            }
            newFormats[len] = fmt;
            readFormats = newFormats;
            
            DataFlavor[] newFlavors = new DataFlavor[len+1];
            if (len != 0) {
                System.arraycopy(readFlavors, 0, newFlavors, 0, len);
            }
            newFlavors[len] = flavor;
            readFlavors = newFlavors;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Write-side counterpart of registerReadFlavor. An arraycopy of length 0 does nothing, so no
     * check for an empty table is needed here.
     */
    private static boolean registerWriteFlavor(DataFlavor flavor, String fmt) {
        if (flavor != null) {
            int len = writeFormats.length;
            String[] newFormats = new String[len+1];
            System.arraycopy(writeFormats, 0, newFormats, 0, len);
            newFormats[len] = fmt;
            writeFormats = newFormats;
            
            DataFlavor[] newFlavors = new DataFlavor[len+1];
            System.arraycopy(writeFlavors, 0, newFlavors, 0, len);
            newFlavors[len] = flavor;
            writeFlavors = newFlavors;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the native name as an extra mapping for the flavor through the default SystemFlavorMap
     * and leaves earlier mappings in place. Returns false for a null name or when the reflective
     * call fails.
     */
    private static boolean addNativeMapping(String mappedname, DataFlavor df) {
        boolean supported = false;
        if (mappedname == null) {
            return false;
        }
        try {
            Class sysFlavorMapClass = Class.forName("java.awt.datatransfer.SystemFlavorMap");
            Object sysFlavorMap = sysFlavorMapClass.getMethod("getDefaultFlavorMap", (Class[]) null).invoke(null, (Object[]) null);

            sysFlavorMapClass.getMethod("addUnencodedNativeForFlavor", new Class[] {DataFlavor.class, String.class}).invoke(sysFlavorMap, new Object[] {df, mappedname});
            supported = true;
        } catch (Throwable t) {
            // native mapping is not available
        }
        return supported;
    }

    /**
     * Helper module loaded lazily and shared by all instances; see getSharedModule.
     */
    private static MarvinModule sharedModule = null;
    private static String defaultText = null;
    
    /**
     * Empty selection: with no molecule, getTransferData answers from the empty StringSelection
     * text. Flags come from the default copy options.
     */
    public MolSelection() {
        super("");
        copyMolecule(null);
        fromText = false;
        updateSupportedFlavors(UserSettings.getDefaultCopyOpts());
    }

    /**
     * Stores a clone of the molecule (see copyMolecule), not the caller's object, and takes its
     * flags from the default copy options.
     */
    public MolSelection(Molecule mol)
        throws SecurityException 
    {
        super("");
        copyMolecule(mol);
        fromText = false;
        updateSupportedFlavors(UserSettings.getDefaultCopyOpts());
    }

    /**
     * Used by the copy command. chem is the already converted text returned for text flavors, and
     * the molecule is stored as given, not cloned again.
     */
    private MolSelection(Molecule mol, String chem, MolPainter pnt, String opts)
        throws SecurityException 
    {
        super(chem);
        this.molecule = mol;
        fromText = true;
        painter = pnt;
        updateSupportedFlavors(opts);
    }

    /**
     * Command dispatcher. The argument is an Object array whose layout depends on the command.
     * init and copy take the molecule or text, verbosity, panel and painter, and copy adds export
     * options at index 4. paste takes verbosity and panel, and pasteString reads the panel at
     * index 1. Returns the pasted molecule or text, otherwise null.
     */
    public Object callback(String name, Object argobjs) {
        Object[] o = (Object[])argobjs;
        if (name.equals("init")) {
            if (o[0] instanceof Molecule) {
                copyMolecule((Molecule)o[0]);
            } else if (o[0] instanceof String) {
                // text is not stored
            }
            verbosity = ((Integer)o[1]).intValue();
            panel = (MolPanel)o[2];
            painter = (MolPainter)o[3];

        } else {
            // Only the first call other than init fills in the panel here; later calls keep it,
            // except that copy and paste overwrite it below.
            if (panel==null) {
                panel = name.equals("copy") ? (MolPanel)o[2] : (MolPanel)o[1];
            }
            // The copy options are read before each command, so the offered flavors follow the
            // current settings.
            final String doCopy = panel.getUserSettings().getCopyOpts();
            updateSupportedFlavors(doCopy);
            Clipboard clipboard = panel.getMClipboard();

            if (name.equals("copy")) {
                String chem = null;
                if (o[0] instanceof Molecule) {
                    copyMolecule((Molecule)o[0]);
                } else if (o[0] instanceof String) {
                    chem = (String)o[0];
                }
                verbosity = ((Integer)o[1]).intValue();
                panel = (MolPanel)o[2];
                painter = (MolPainter)o[3];
                MolSelection selection = this;
                String exportOpts = (String)o[4];
                
                // Text conversion: a null or DEFAULT format means MRV. If conversion to a format
                // beginning with smiles (such as smiles:m) fails, it is retried with
                // convertToSmilingFormat, which also returns the format it used. Any failure that
                // remains falls back to MRV.
                String format = panel.getFormat();
                final Molecule mol = molecule;
                try {
                    if (chem == null) {
                        if (format == null || format.equals("DEFAULT")) {
                            if (chem==null) {
                                format = "mrv";
                                chem = molecule.toFormat(format);
                            }
                        } else {
                            try {
                                chem = mol.toFormat(format);
                            } catch (Throwable _t) {
                                if (format.startsWith("smiles")) { // e.g. smiles:m
                                    String[] arr = MFileFormatUtil.convertToSmilingFormat(mol);
                                    if (arr != null) {
                                        chem = arr[0];
                                        format = arr[1];
                                    }
                                }
                                if (chem==null) {
                                    format = "mrv";
                                    chem = mol.toFormat(format);
                                }
                            }
                        }
                    }
                    // The new selection carries the text, so later text requests need no
                    // conversion. If conversion or construction throws, this instance is placed on
                    // the clipboard instead.
                    selection = new MolSelection(molecule, chem, painter, doCopy);
                } catch (SecurityException xx) {
                    System.err.println(format+" module cannot be loaded, "+
                                       "Java bug 4274061 workaround skipped");
                } catch (Throwable t) {
                    panel.getErrorDisplay().error("Cannot convert molecule to "+format+"\n,"+
                                                  "Java bug 4274061 workaround skipped", 
                                                  t);
                }
                // The panel passed at index 2 serves as the clipboard owner.
                clipboard.setContents(selection, (ClipboardOwner)(o[2]));
                CallbackIface oc = null;
                // On Windows an extra OLE copy is attempted when the copy options contain ole and
                // the OleCopy module loads; otherwise a note is printed when verbosity is on.
                if (Environment.MSWINDOWS && doCopy.indexOf("ole") != -1 &&
                    (oc = (CallbackIface)MarvinModule.load("common.swing.OleCopy", panel)) != null) {
                    oc.callback("oleToClipboard", new CopyControl(mol, panel, painter));
                } else {
                    if (Environment.MSWINDOWS && doCopy.indexOf("ole") != -1 && verbosity > 0) {
                        System.err.println("OLE copy is not supported");
                    }
                }

            } else if (name.equals("paste")) {
                // A new painter is made on the panel's painter settings for this paste.
                verbosity = ((Integer)o[0]).intValue();
                Transferable contents = clipboard.getContents(this);
                if (verbosity > 0) {
                    logDebug("PASTE: Clipboard \""+
                             clipboard.getName()+
                             "\" = "+
                             contents);
                }
                panel = (MolPanel)o[1];
                painter = new MolPainter(panel.painterCommon);
                return moleculeFromTransferable(contents, verbosity, panel);

            } else if (name.equals("pasteString")) {
                // Uses the verbosity left by earlier calls, because this command does not carry
                // one.
                Transferable contents = clipboard.getContents(this);
                if (verbosity > 0) {
                    logDebug("PASTE: Clipboard \""+
                             clipboard.getName()+
                             "\" = "+
                             contents);
                }
                String chem;
                try {
                    // Only the plain String flavor is read. Any failure, including an unsupported
                    // flavor, returns null.
                    chem = (String)contents.getTransferData(DataFlavor.stringFlavor);
                } catch (Exception e) {
                    if (verbosity > 0) {
                        logDebug("       cannot get string flavor: "+e.getMessage());
                    }
                    return null;
                }
                // Line ends are unified to single newline characters, whatever separator the
                // source used.
                chem = normalizeNewlines(chem);
                return chem;
            }
        }
        return null;
    }

    /**
     * Convenience form that never asks for PDB-specific reading, so the result is a Molecule or
     * null.
     */
    public static Molecule moleculeFromTransferable(Transferable contents, int verbosity, HourglassHandler panel) {
        return (Molecule)moleculeFromTransferable(contents, verbosity, panel, false);
    }

    public static Object moleculeFromTransferable(Transferable contents, int verbosity, HourglassHandler panel, boolean returnFormatted) {
        InputStream in = null;
        String format = null;
        if (contents == null) {
            return null;
        }
        if (verbosity > 0) {
            DataFlavor[] flavors = contents.getTransferDataFlavors();
            if (flavors != null) {
                logDebug("number of flavors = " + flavors.length);
                for (int f = 0; f < flavors.length; ++f) {
                    logDebug("    " + flavors[f].getMimeType());
                }
            } else {
                logDebug("flavors = null");
            }
        }
        
        // The loop stops as soon as in is set. A Molecule object ends the search at once and is
        // returned without parsing.
        for (int i = 0; i <readFlavors.length && in == null; ++i) {
            format = readFormats[i];
            Object data = null;
            final String mimetype = readFlavors[i].getMimeType();
            if (verbosity > 0) {
                logDebug(mimetype);
            }
            try {
                data = contents.getTransferData(readFlavors[i]);
            } catch (UnsupportedFlavorException uf) {
                if (verbosity > 0) {
                    logDebug("    unsupported flavor");
                }
            } catch (IOException e) {
                logDebug("I/O error while getting "+mimetype+": "+e.getMessage());
            } finally {
                if (verbosity > 0) {
                    logDebug("    data = " + data);
                }
            }
            
            // Streams are used as they are, Strings as bytes in the platform default charset, and
            // byte arrays are wrapped. A StringReader is read in full as a URL and its connection
            // stream is opened; a failed URL read leaves in null, so the next flavor is tried.
            if (data != null) {
                if (data instanceof InputStream) {
                    in = (InputStream)data;
                } else if (data instanceof String) {
                    in = new ByteArrayInputStream(((String)data).getBytes());
                } else if (data instanceof StringReader) {
                    StringReader reader = (StringReader)data;
                    try {
                        StringBuffer strBuf = new StringBuffer();
                        int ch;
                        while ((ch = reader.read()) != -1) {
                            strBuf.append((char)ch);
                        }
                        String urlStr = strBuf.toString();
                        in = (new URL(urlStr)).openConnection().getInputStream();
                    } catch (IOException e) {
                    }
                } else if (data instanceof byte[]) {
                    in = new ByteArrayInputStream((byte[])data);
                } else if (data instanceof Molecule) {
                    return data;
                }
            }
        }

        // When no flavor gave data, the shared helper module gets the whole Transferable. Its
        // stream has no known format, so detection decides.
        MarvinModule procopy = getSharedModule(panel);
        if (in == null && procopy != null) {
            in = (InputStream)procopy.modfunc(contents);
            format = null;
        }
        
        if (in != null) {
            if (format != null) {
                // Molfile and RXN data arrive as length-prefixed records and are turned back into
                // newline-terminated text, then the format is cleared for detection. A conversion
                // failure ends the paste with null.
                if (format.equals("mol") || format.equals("rxn")) {
                    try {
                        byte[] arr = convertMDLCTtoMolfile(in);
                        in = new ByteArrayInputStream(arr);
                        format = null;
                    } catch (Exception e) {
                        System.err.println("internal error: "+e.getMessage());
                        e.printStackTrace();
                        return null;
                    }
                } else {
                    // Text flavors say nothing about the chemical format, so the format is cleared
                    // and MolInputStream recognizes it from the content.
                    if (format.equals("String") || 
                        format.equals("PlainText") ||
                        format.equals("FileList")) {
                        // do automatic format recognition
                        format = null;
                    }
                }
            }

            try {
                // MolInputStream gets the known format or null, and the format it reports picks
                // the reading route.
                MolInputStream min = new MolInputStream(in, format);
                MFileFormat mfmt = MFileFormatUtil.getFormat(min.getFormat());
                // With returnFormatted set, PDB input is read by a PDBReader with bond-type fixing
                // and the given hydrogenize setting, and its result is returned as it is.
                if (returnFormatted && mfmt == MFileFormat.PDB) {
                    PDBReader rd = new PDBReader();
                    rd.setInput(min);
                    rd.setFixBondTypes(true);
                    rd.setHydrogenize(39);
                    return rd.read();
                } else if (mfmt.isFlagSet(65536L)) {
                    StringBuffer buf = new StringBuffer();
                    String line;
                    while ((line = min.readLine()) != null) {
                        buf.append(line);
                    }
                    ByteArrayInputStream bais = new ByteArrayInputStream(buf.toString().getBytes());
                    min = new MolInputStream(bais, mfmt.getName());
                }
                MRecordImporter importer = MolLoader.createImporter(min, null); 
                // Input in the NAME format is imported with a license-environment option set.
                if (mfmt == MFileFormat.NAME) {
                    importer.setOptions("licenseEnvironment=SingleModeLicenseEnvironment");
                }
                // Any exception during detection or import is reported on standard error and gives
                // null.
                return importer.readMol(null);
            } catch (Exception e) {
                System.err.println("internal error: cannot recognize clipboard data format");
            }
        } else {
            if (verbosity > 0) {
                logDebug("no input stream for data");
            }
        }
        return null;
    }

    /**
     * Linear search that returns the format name paired with the first equal write flavor, or null
     * when the flavor is not in the write table.
     */
    private static String formatForFlavor(DataFlavor flavor) {
        for (int i = 0; i < writeFlavors.length; i++) {
            if (writeFlavors[i].equals(flavor)) {
                return writeFormats[i];
            }
        }
        return null;
    }

    /**
     * Rebuilds the per-instance flags from the copy options by substring tests. text enables both
     * text flavors, bitmap enables the image flavor and emf the metafile flavor, while chemical
     * formats are always on. For example, "text,emf" enables text and EMF but not image.
     */
    private void updateSupportedFlavors(final String doCopy) {
        flavorSupported = new boolean[writeFormats.length];
        for (int i=0; i<flavorSupported.length; ++i) {
            if (writeFormats[i].equals("PlainText") || writeFormats[i].equals("String")) {
                // text flavor (string, plain text)
                flavorSupported[i] = doCopy.indexOf("text") != -1;

            } else if (writeFormats[i].equals("image")) {
                flavorSupported[i] = doCopy.indexOf("bitmap") != -1;

            } else if (writeFormats[i].equals("emf")) {
                flavorSupported[i] = doCopy.indexOf("emf") != -1;

            } else {
                flavorSupported[i] = true;
            }
        }
    }
    
    /**
     * Lists only the enabled write flavors, in table order.
     */
    public DataFlavor[] getTransferDataFlavors() {
        Vector v = new Vector();
        for (int i=0; i < writeFormats.length; i++) {
            if (flavorSupported[i]) {
                v.add(writeFlavors[i]);
            }
        }
        DataFlavor[] flavors = new DataFlavor[v.size()];
        v.toArray(flavors);
        return flavors;
    }

    /**
     * An unknown flavor gives false; a known one gives its current flag.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        String format = formatForFlavor(flavor);
        if (format != null) {
            for (int i=0; i<writeFormats.length; i++) {
                if (writeFormats[i].equals(format)) {
                    return flavorSupported[i];
                }
            }
        }
        return format != null;
    }

    /**
     * Without a molecule, the StringSelection text answers every request. Flavors outside the
     * write table go to StringSelection if it supports them.
     */
    public Object getTransferData(DataFlavor flavor)
	throws UnsupportedFlavorException, IOException {
        final Molecule mol = molecule;
        if (mol == null) {
            return super.getTransferData(flavor);
        }
 
        String format = formatForFlavor(flavor);
        if (verbosity > 0) {
            logDebug("COPY: flavor = " + flavor.getMimeType() +
                     " format = "+format);
        }
        if (format == null) {
            // try String or PlainText
            if (super.isDataFlavorSupported(flavor)) {
                return super.getTransferData(flavor);
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        } else {
            // For text flavors, text given at construction is returned directly. Otherwise the
            // molecule is written in its input format, or in SMILES when it has none. A null
            // conversion result returns null, and errors are reported through the panel.
            if (format.equals("String") || format.equals("PlainText")) {
                if (fromText) {
                    return super.getTransferData(flavor);
                }
                String chem = null;
                try {
                    String fmt = mol.getInputFormat();
                    if (fmt == null) {
                        fmt = "smiles";
                    }
                    if (fmt.equals("smiles")) {
                        String[] arr = MFileFormatUtil.convertToSmilingFormat(mol);
                        if (arr != null) {
                            chem = arr[0];
                        }
                    } else {
                        chem = mol.toFormat(fmt);
                    }                   
                    if (chem == null) {
                        return null;
                    }
                } catch (SecurityException xx) {
                    panel.getErrorDisplay().error("SMILES module cannot be loaded",
                                                  xx);
                    return null;
                } catch (Throwable t) {
                    panel.getErrorDisplay().error("Cannot convert molecule to SMILES", 
                                                  t);
                    return null;
                }

                // The String flavor returns the text itself; the PlainText flavor returns its
                // bytes as a stream.
                if (format.equals("String")) {
                    return chem;
                } else {
                    byte[] arr = (chem != null? chem.getBytes() : new byte[0]);
                    return new ByteArrayInputStream(arr);
                }
            } else if (format.equals("image")) {
                // The image and metafile flavors render the molecule with the stored painter.
                return createImage();

            } else if (format.equals("emf") || format.equals("pdf")) {
                return createExportStream(format);

	    } else if (format.equals("mol") || format.equals("rxn")) {
                // Molfile and RXN flavors are sent as length-prefixed records, the layout that
                // convertMDLCTtoMolfile reads back.
                byte[] arr = convertMolfileToMDLCT(mol.toFormat(format));
                return new ByteArrayInputStream(arr);
            } else {
                // For the remaining formats, SMILES goes through convertToSmilingFormat and the
                // others through toBinFormat. A conversion failure is printed, and an empty stream
                // is returned instead of an exception.
                byte[] arr = null;
                try {
                    if (format.equals("smiles")) {
                        String[] strarr = MFileFormatUtil.convertToSmilingFormat(mol);
                        if (strarr != null) {
                            arr = strarr[0].getBytes();
                        }
                    } else {
                        arr = mol.toBinFormat(format);
                    }
                } catch (Throwable t) {
                    System.err.println("Cannot copy molecule in "+format+" format");
                }
                if (arr == null) {
                    arr = new byte[0];
                }
                return new ByteArrayInputStream(arr);
            }
        }
    }

    /**
     * Literal substring replacement without regular expressions. It scans left to right and does
     * not re-examine inserted text. Example: replaceAll("a<b<", "<", "&lt;") gives "a&lt;b&lt;".
     */
    private static String replaceAll(String src, String oldstr, String newstr) {
        StringBuffer buf = new StringBuffer();
        int i = 0;
        int oclen = oldstr.length();
        int idx;
        while ((idx = src.indexOf(oldstr, i)) >= 0) {
            if (idx > i) {
                buf.append(src.substring(i, idx));
            }
            buf.append(newstr);
            i = idx + oclen;
        }
        if (src.length() > i) {
            buf.append(src.substring(i, src.length()));
        }
        return buf.toString();
    }

    /**
     * Writes the molecule as MRV and escapes angle brackets, double quotes and newlines as
     * entities, so the text fits in an XML attribute value. No replacement produces a character
     * that a later step replaces, so their order does not matter.
     */
    private String escapeMolXml(Molecule mol) {
        String exp = mol.toFormat("mrv");
        exp = replaceAll(exp, "<", "&lt;");
        exp = replaceAll(exp, ">", "&gt;");
        exp = replaceAll(exp, "\"", "&quot;");
        exp = replaceAll(exp, "\n", "&#10;");
        return exp;
    }
    
    /**
     * Draws the molecule into an image sized to its bounds at the current painter scale. The
     * rotation transform is taken with its scale reset to 1, so the scale is applied once, through
     * setScale. The image comes from the CreateImage module filled with the painter's background
     * colour, and a document, when present, is painted whole.
     */
    private Image createImage() {
        final Molecule mol = molecule;
        MolPainter copyPainter = new MolPainter(painter.getCommon());
        CTransform3D rtrans = painter.getRTransform();
        rtrans.setScale(1.0);
        copyPainter.setRTransform(rtrans);
        double scale = painter.getScale();
        copyPainter.setScale(scale);
        copyPainter.setCentralized(true);
        copyPainter.setBoundsFor(mol, false);
        Rectangle r = copyPainter.getBoundsFor(new Molecule[] {mol}, scale);
        Dimension size = new Dimension(r.width, r.height);
        copyPainter.setScreen(size);

        CallbackIface createImage = (CallbackIface)MarvinModule.load("CreateImage", panel);
        Object[] cargs = new Object[] {size, new Integer(copyPainter.getCommon().getBackground().getRGB())};
        Image im = (Image)createImage.callback(null, cargs);
        Graphics2D gr = (Graphics2D)im.getGraphics();
        
        final MDocument doc = mol.getDocument();
        if (doc != null) {
            copyPainter.paintDocument(gr, doc, null);
        } else {
            copyPainter.paintMolecule(gr, mol);
        }
        return im;
    }

    /**
     * Lays out the drawing the same way as createImage, but draws into ExportGraphics for the
     * format's export module and returns the bytes it produces. For EMF, rendering styles above a
     * fixed value are drawn with a painter whose settings object is built from the original and
     * then switched to sticks or wireframe. Returns null when no export module is available or it
     * returns no data.
     */
    private ByteArrayInputStream createExportStream(String format) {
        final Molecule mol = molecule;
        MolPainter copyPainter;
        if (format.equals("emf") && 
            painter.getCommon().getRenderingStyle() > 262144) {
            copyPainter = new MolPainter(new MolPainterCommon(painter.getCommon()));
            if (painter.getCommon().getRenderingStyle() == 393216) {
                copyPainter.getCommon().setRendering("sticks");
            } else {
                copyPainter.getCommon().setRendering("wireframe");
            }
        } else {
            copyPainter = new MolPainter(painter.getCommon());
        }
        CTransform3D rtrans = painter.getRTransform();
        rtrans.setScale(1.0);
        copyPainter.setRTransform(rtrans);
        double scale = painter.getScale();
        copyPainter.setScale(scale);
        copyPainter. setCentralized(true);
        copyPainter. setBoundsFor(mol, false);
        Rectangle r = copyPainter.getBoundsFor(new Molecule[] {mol}, scale);
        Dimension size = new Dimension(r.width, r.height);
        copyPainter. setScreen(size);

        CallbackIface exporter = null;
        try {
            exporter = (CallbackIface)MFileFormatUtil.createExportModule(format);
        } catch (MolExportException e) {
        }
        if (exporter == null) {
            return null;
        }
        
        ExportGraphics eg = new ExportGraphics(size, copyPainter.getCommon().getBackground());
        Graphics2D gr = eg.getGraphics2D(exporter);
        final MDocument doc = mol.getDocument();
        if (doc != null) {
            copyPainter.paintDocument(gr, doc, null);
        } else {
            copyPainter.paintMolecule(gr, mol);
        }
        Object[] cargs = new Object[] {eg};
        Object buf = exporter.callback("doExportImage", cargs);
        if (buf != null) {
            byte[] arr = (byte[])buf;
            return new ByteArrayInputStream(arr);
        } else {
            return null;
        }
    }

    /**
     * Reads records made of one length byte followed by that many bytes, and writes each record as
     * a line ending in a newline. Example: bytes 2,'a','b',1,'c' give "ab\nc\n". A short final
     * record writes only the bytes actually read.
     */
    public static byte[] convertMDLCTtoMolfile(InputStream in) throws IOException {
        byte[] buf = new byte[256];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int len;
        while ((len = in.read()) != -1) {
            bos.write(buf, 0, in.readNBytes(buf, 0, len));
            bos.write('\n');
        }
        return bos.toByteArray();
    }

    /**
     * Inverse of convertMDLCTtoMolfile: each line becomes a byte with its length, followed by its
     * characters at one byte each (the low eight bits). A CR LF or LF CR pair counts as one break,
     * while two equal breaks in a row give an empty record. Example: "ab\r\ncd" gives
     * 2,'a','b',2,'c','d', and a last line without a break is still written.
     */
    public static byte[] convertMolfileToMDLCT(String molfile) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int start = 0;
        for (int i = 0; i < molfile.length(); ++i) {
            final char ch = molfile.charAt(i);
            if (ch == '\r' || ch == '\n') {
                bos.write(i - start);
                for (int j = start; j < i; ++j) {
                    bos.write(molfile.charAt(j));
                }
                if (i < molfile.length()-1) {
                    final char next = molfile.charAt(i+1);
                    if ((next == '\r' || next == '\n') && next != ch) {
                        ++i;
                    }
                }
                start = i+1;
            }
        }
        if (start < molfile.length()) {
            bos.write(molfile.length() - start);
            for (int i = start; i < molfile.length(); ++i) {
                bos.write(molfile.charAt(i));
            }
        }
        return bos.toByteArray();
    }

    /**
     * Loads the helper module on first need, under the class lock, so concurrent callers load it
     * only once. Loading is skipped when the Java version string begins with 1.1, and a null load
     * result is retried on the next call.
     */
    private static MarvinModule getSharedModule(HourglassHandler panel) {
        synchronized (MolSelection.class) {
            if (sharedModule == null &&
                !System.getProperty("java.version").startsWith("1.1")) {
                sharedModule = MarvinModule.load("common.MolSelection2", panel);
            }
            return sharedModule;
        }
    }

    /**
     * Keeps a clone, not the caller's object. It clones the document's main molecule when the
     * molecule belongs to a document, and the molecule itself otherwise; null clears the stored
     * molecule.
     */
    private void copyMolecule(Molecule mol) {
        if (mol == null) {
            molecule = null;
        } else {
            final MDocument doc = mol.getDocument();
            molecule = (doc != null ? doc.cloneMainMolecule() : mol.cloneMolecule());
        }
    }

    /**
     * Converts the detected line separator to single newline characters. When the separator is a
     * lone CR, a trailing LF or LF CR is dropped first. Example: "a\r\nb\r\n" becomes "a\nb\n",
     * and "a\rb\n" becomes "a\nb".
     */
    private static String normalizeNewlines(String chem) {
        String newl = detectNewline(chem);
        if (newl.equals("\r")) {
            if (chem.endsWith("\n")) {
                chem = chem.substring(0, chem.length()-1);
            } else if (chem.endsWith("\n\r")) {
                chem = chem.substring(0, chem.length()-2);
            } 
        }
        StringBuffer buf= new StringBuffer();
        int i, j;
        j=0;
        while (j < chem.length() && (i = chem.indexOf(newl, j)) >=0) {
            if (i>j) {
                buf.append(chem.substring(j, i));
            }
            buf.append('\n');
            j = i+newl.length();
        }
        if (chem.length() > j) {
            buf.append(chem.substring(j, chem.length()));
        }
        chem = buf.toString();
        return chem;
    }

    /**
     * Picks the separator from the first CR and the first LF. If they are adjacent the result is
     * CR LF or LF CR; otherwise whichever comes first wins. With only an LF the result is LF, and
     * with no LF it is CR, which leaves text without any CR unchanged.
     */
    private static String detectNewline(String s) {
        int nlidx = s.indexOf('\n');
        int cridx = s.indexOf('\r');
        if (nlidx >= 0 && cridx >= 0) {
            if (nlidx == cridx+1) {
                return "\r\n";
            } else if (cridx == nlidx+1) {
                return "\n\r";
            } else {
                return nlidx > cridx? "\r" : "\n";
            }
        } else if (nlidx >= 0) {
            return "\n";
        } else {
            return "\r";
        }
    }

    /**
     * All traces go to standard error with a datatransfer prefix.
     */
    private static void logDebug(String txt) {
        System.err.println("datatransfer: "+txt);
    }
}
