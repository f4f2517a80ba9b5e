package beldetia.marvin.modules.datatransfer;

import java.awt.datatransfer.DataFlavor;

/**
 * <code>FormatDataFlavor</code> is an extension of <code>DataFlavor</code>
 * including an additional <code>format</code> attribute.
 */
public class FormatDataFlavor extends DataFlavor {
    /**
     * equals is inherited from DataFlavor, so two flavors that differ only in format compare
     * equal.
     */
    private static final long serialVersionUID = 1L;

    // The string format
    // A key for the import export format filters.
    // Example: mrv, mol, rxn, smiles.
    private String format = null;

    /**
     * Construct a FormatDataFlavor
     *
     * @param mimeType the MIME type of the flavor
     * @param humanPresentableName the display name of the flavor
     */
    public FormatDataFlavor(String mimeType, String humanPresentableName) {
        super(mimeType, humanPresentableName);
    }

    /**
     * Returns the format of the DataFlavor.
     * This is the file extension name,
     * eg "mrv", "mol", "smiles", etc...
     */
    public String getFormat() {
        // Stays null until setFormat is called.
        return format;
    }

    /**
     * Sets the format of the DataFlavor
     *
     * @param format A string representation of the format of this DataFlavor
     *               such as "mrv", "mol", "smiles".
     */
    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Generate a human readable string for this DataFlavor
     *
     * @return A human readable string of this DataFlavor
     */
    public String toString() {
        // The format is prefixed, shown as "null; " when unset.
        return format + "; " + super.toString();
    }
}
