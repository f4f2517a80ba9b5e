package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modules.EmfExport;
import beldetia.struc.Molecule;

/**
 * Looks up file formats and creates export modules.
 */
public class MFileFormatUtil {

    /**
     * Finds a format by its name.
     *
     * @param name the name, such as <code>smiles</code>
     * @return the format, or <code>null</code> when unknown
     */
    public static MFileFormat getFormat(String name) {
        for (int i = 0; i < MFileFormat.ALL.length; i++) {
            if (MFileFormat.ALL[i].getName().equals(name)) {
                return MFileFormat.ALL[i];
            }
        }
        return null;
    }

    /**
     * Exports a molecule as SMILES.
     *
     * @param mol the molecule
     * @return the SMILES text and the name of the format it is in
     */
    public static String[] convertToSmilingFormat(Molecule mol) {
        return new String[] {mol.toFormat("smiles"), "smiles"};
    }

    /**
     * Creates the module that exports pictures in a graphics format.
     *
     * @param format the graphics format; only <code>emf</code> is supported
     * @return the export module, a <code>CallbackIface</code>
     * @throws MolExportException when the format has no export module
     */
    public static Object createExportModule(String format) throws MolExportException {
        if (format.equals("emf")) {
            return new EmfExport();
        }
        throw new MolExportException("no export module for " + format);
    }
}
