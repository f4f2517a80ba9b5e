package beldetia.marvin.modules.datatransfer;

import beldetia.marvin.util.CopyOptConstants;
import beldetia.marvin.util.Environment;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.SystemFlavorMap;
import java.util.Vector;

/**
 * A <code>DataFlavorFactory</code> factory class to create, register and list
 * the <code>DataFlavor</code> supported objects.
 * <p/>
 * This class is generating static objects for each supported format:
 * <ul>
 * <li><code>mrvFormatFlavor</code>
 * <li><code>molFormatFlavor</code>
 * <li><code>rxnFormatFlavor</code>
 * <li><code>emfFormatFlavor</code>
 * <li><code>imageFormatFlavor</code>
 * <li><code>plaintextFormatFlavor</code>
 * <li><code>stringFormatFlavor</code>
 * <li><code>smilesFormatFlavor</code>
 * </ul>
 * The <code>molFormatFlavor</code> and <code>rxnFormatFlavor</code> objects
 * are also registered with native clipboard format names
 * (<code>MDLCT</code> on Microsoft Windows(R)).
 * <p/>
 * An utility method is also provided for find a corresponding <code>FormatDataFlavor</code> instance
 * for each input format type.
 */
public class DataFlavorFactory implements CopyOptConstants {

    /**
     * Insertion order is the lookup order for findFormatDataFlavor, and the first match wins, so
     * format keys must be unique. The same Vector is handed out by getSupportedFlavorsVector.
     */
    private static final Vector supportedFlavors = new Vector();

    public final static FormatDataFlavor mrvFormatFlavor;

    public final static FormatDataFlavor molFormatFlavor;

    public final static FormatDataFlavor rxnFormatFlavor;

    public final static FormatDataFlavor emfFormatFlavor;

    public final static FormatDataFlavor imageFormatFlavor;

    public final static FormatDataFlavor plaintextFormatFlavor;

    public final static FormatDataFlavor stringFormatFlavor;

    public final static FormatDataFlavor smilesFormatFlavor;
    //
    // Static initialization block.
    // Executed once while initializing the class.
    static {

        /**
         * Mrv (xml format) data flavor
         */
        mrvFormatFlavor = new FormatDataFlavor("chemical/x-beldetia-marvinfile", "Marvin Document");
        mrvFormatFlavor.setFormat("mrv");
        supportedFlavors.add(mrvFormatFlavor);

        /**
         * Molfile data flavor
         */
        molFormatFlavor = createFormatFlavor("mol");
        supportedFlavors.add(molFormatFlavor);

        /**
         * Rxnfile data flavor
         */
        rxnFormatFlavor = createFormatFlavor("rxn");
        supportedFlavors.add(rxnFormatFlavor);

        //
        // Enhanced Meta File data flavor, supported on MSWIN platform
        emfFormatFlavor = new FormatDataFlavor("image/emf", "Enhanced Meta File");
        emfFormatFlavor.setFormat("emf");
        // The EMF flavor is listed only on Windows. Elsewhere the object exists, but
        // findFormatDataFlavor("emf") returns null.
        if (Environment.MSWINDOWS) {
            if (registerNativeFormat("ENHMETAFILE", emfFormatFlavor)) {
                supportedFlavors.add(emfFormatFlavor);
            }
        }

        //
        // Image data flavor
        imageFormatFlavor = new FormatDataFlavor("image/x-java-image; class=java.awt.Image", "Image");
        imageFormatFlavor.setFormat("image");
        supportedFlavors.add(imageFormatFlavor);

        //
        // PlainText data flavor
        plaintextFormatFlavor = new FormatDataFlavor("text/plain; charset=unicode; class=java.io.InputStream", "Plain Text");
        plaintextFormatFlavor.setFormat("PlainText");
        supportedFlavors.add(plaintextFormatFlavor);

        /**
         * String data flavor
         */
        stringFormatFlavor = new FormatDataFlavor(DataFlavor.stringFlavor.getMimeType(),
                                                  DataFlavor.stringFlavor.getHumanPresentableName());
        stringFormatFlavor.setFormat("String");
        // Uses the MIME type of DataFlavor.stringFlavor, so DataFlavor.equals treats the two as
        // the same flavor.
        supportedFlavors.add(stringFormatFlavor);

        /**
         * SMILES data flavor
         */
        smilesFormatFlavor = new FormatDataFlavor("chemical/x-daylight-smiles", "SMILES");
        smilesFormatFlavor.setFormat("smiles");
        supportedFlavors.add(smilesFormatFlavor);

    }
//------------------------
//--- Private members ----
//------------------------

    private static FormatDataFlavor createFormatFlavor(String formatName) {
        // mol and rxn share one native name on Windows and macOS. setFlavorsForNative replaces the
        // existing mapping, and rxn is created after mol, so that native name maps back to the rxn
        // flavor.
        FormatDataFlavor dataFlavor = null;
        String nativeName = null;
        if (formatName.equals("mol")) {
            dataFlavor = new FormatDataFlavor("chemical/x-mdl-molfile", "MDL Molfile");
            dataFlavor.setFormat("mol");
            nativeName = "MDL_MOL";
            //
            // Platform specific native format name
            if (Environment.MSWINDOWS) {
                nativeName = "MDLCT";
            } else if (Environment.MACOS) {
                nativeName = "swsC";
            }
        } else if (formatName.equals("rxn")) {
            dataFlavor = new FormatDataFlavor("chemical/x-mdl-rxn", "RXN Molfile");
            dataFlavor.setFormat("rxn");
            nativeName = "MDL_RXN";
            //
            // Platform specific native format name
            if (Environment.MSWINDOWS) {
                nativeName = "MDLCT";
            } else if (Environment.MACOS) {
                nativeName = "swsC";
            }
        } else {

            // Other names return null and leave the flavor map untouched.
            return null;
        }
        SystemFlavorMap flavorMap = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        //
        // Set native format for the flavor map
        flavorMap.setNativesForFlavor(dataFlavor, new String[]{nativeName});

        //
        // Set flavor for the native format
        flavorMap.setFlavorsForNative(nativeName, new DataFlavor[]{dataFlavor});

        return dataFlavor;
    }

//------------------------
//--- Static methods -----
//------------------------

    /**
     * Add a format to unencoded native formats.
     *
     * @param platformFormat the native format name
     * @param flavor the flavor to register for the native format
     * @return <code>true</code> if registered, <code>false</code> if an argument is <code>null</code>
     */
    private static boolean registerNativeFormat(String platformFormat, DataFlavor flavor) {
        // Returns false only for a null argument. The unencoded native is added alongside any
        // existing mappings rather than replacing them.
        if (platformFormat == null || flavor == null) {
            return false;
        }
        SystemFlavorMap map = (SystemFlavorMap) SystemFlavorMap.getDefaultFlavorMap();
        map.addUnencodedNativeForFlavor(flavor, platformFormat);

        return true;
    }

    /**
     * Return a list of supported flavors
     *
     * @return a list of supported flavors
     */
    public static Vector getSupportedFlavorsVector() {
        return supportedFlavors;
    }

    /**
     * Gives one entry per format, in order. Unknown formats produce null elements, so callers must
     * skip nulls.
     */
    public static Vector createSelectedFlavorsVector(String[] formats) {
        Vector selectedFlavors = new Vector();
        for (int i = 0; i < formats.length; i++) {
            selectedFlavors.add(findFormatDataFlavor(formats[i]));
        }
        return selectedFlavors;
    }

    /**
     * Find the <code>FormatDataFlavor</code> instance corresponding to the given input format.
     *
     * @param format a string representation of the corresponding output format, like
     *               <code>mol</code>, <code>mrv</code>, or <code>smiles</code>
     * @return a <code>FormatDataFlavor</code> instance, or <code>null</code> if none matches
     */
    public static FormatDataFlavor findFormatDataFlavor(String format) {
        System.err.println("findFormatDataFlavor(" + format + ")");
        for (int i = 0; i < supportedFlavors.size(); i++) {
            // format must not be null. Flavors are matched by their format key only.
            if (format.equals(((FormatDataFlavor) supportedFlavors.get(i)).getFormat())) {
                return (FormatDataFlavor) supportedFlavors.get(i);
            }
        }
        return null;
    }
}
