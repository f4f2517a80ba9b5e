package beldetia.struc;

/**
 * A document holding a main molecule, as an MRV file does.
 */
public class MDocument {

    private final Molecule mainMolecule;

    /**
     * Creates the document of a molecule and makes it the molecule's document.
     *
     * @param mainMolecule the main molecule
     */
    public MDocument(Molecule mainMolecule) {
        this.mainMolecule = mainMolecule;
        mainMolecule.setDocument(this);
    }

    /**
     * Returns the main molecule.
     *
     * @return the main molecule
     */
    public Molecule getMainMolecule() {
        return mainMolecule;
    }

    /**
     * Returns a deep copy of the main molecule, in a document of its own.
     *
     * @return the copy
     */
    public Molecule cloneMainMolecule() {
        return mainMolecule.cloneMolecule();
    }
}
