package beldetia.formats;

/**
 * A molecule file format known to the importer and exporter.
 */
public class MFileFormat {

    /** MRV, the editor's XML document format. */
    public static final MFileFormat MRV = new MFileFormat("mrv", 0);

    /** MDL molfile. */
    public static final MFileFormat MOL = new MFileFormat("mol", 0);

    /** MDL RXN file. */
    public static final MFileFormat RXN = new MFileFormat("rxn", 0);

    /** Protein Data Bank file. */
    public static final MFileFormat PDB = new MFileFormat("pdb", 0);

    /** Daylight SMILES, a one-line format. */
    public static final MFileFormat SMILES = new MFileFormat("smiles", 65536L);

    /** Chemical names; not imported by this library. */
    public static final MFileFormat NAME = new MFileFormat("name", 0);

    static final MFileFormat[] ALL = {MRV, MOL, RXN, PDB, SMILES, NAME};

    private final String name;
    private final long flags;

    private MFileFormat(String name, long flags) {
        this.name = name;
        this.flags = flags;
    }

    /**
     * Returns the format's name, such as <code>mol</code>.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Tells whether all bits of a flag are set. Flag 65536 marks one-line formats.
     *
     * @param flag the flag bits
     * @return <code>true</code> if they are set
     */
    public boolean isFlagSet(long flag) {
        return (flags & flag) == flag;
    }
}
