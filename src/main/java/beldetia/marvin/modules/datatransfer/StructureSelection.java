package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Puts the molecule of a <code>CopyControl</code> on the clipboard in the chemical structure
 * formats: MRV, molfile, RXN and SMILES. Each is made when a reader asks for it.
 */
public class StructureSelection implements Transferable {

    private static final FormatDataFlavor[] flavors = {
        DataFlavorFactory.mrvFormatFlavor, DataFlavorFactory.molFormatFlavor,
        DataFlavorFactory.rxnFormatFlavor, DataFlavorFactory.smilesFormatFlavor
    };

    private CopyControl copyControl;

    /**
     * Creates the selection.
     *
     * @param control holds the molecule and converts it
     */
    public StructureSelection(CopyControl control) {
        copyControl = control;
    }

    /**
     * Molfile and RXN data are length-prefixed records; the others are the text's bytes.
     *
     * @throws IOException when the molecule cannot be written in the flavor's format
     */
    public Object getTransferData(DataFlavor dataFlavor)
            throws UnsupportedFlavorException, IOException {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(dataFlavor)) {
                String format = flavors[i].getFormat();
                String str = copyControl.convertToFormat(format);
                if (str == null) {
                    throw new IOException("cannot convert the molecule to " + format);
                }
                if (format.equals("mol") || format.equals("rxn")) {
                    return new ByteArrayInputStream(CopyControl.encodeLinesWithLengths(str));
                }
                return new ByteArrayInputStream(str.getBytes());
            }
        }
        throw new UnsupportedFlavorException(dataFlavor);
    }

    /**
     * The MRV, molfile, RXN and SMILES flavors, in that order.
     */
    public DataFlavor[] getTransferDataFlavors() {
        return (DataFlavor[]) flavors.clone();
    }

    /**
     * Tells whether the flavor is one of the structure flavors.
     */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }
}
