/*
 * Reads one molecule record by dispatching on the stream's format. Molfile and RXN data go through
 * CDK's V2000 readers and PDB data through PDBReader. The first SMILES line is parsed and given a
 * 2D layout. MRV documents are parsed with DOM into CDK containers and wrapped in an MDocument.
 * CDK failures surface as IOException. addImplicitHydrogens is also used by PDBReader, so a change
 * to it affects PDB import too.
 */
package beldetia.marvin.io;

import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.PDBReader;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Hashtable;

import javax.vecmath.Point2d;
import javax.xml.parsers.DocumentBuilderFactory;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomContainerSet;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.MDLRXNV2000Reader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a molecule from a stream in the stream's format: MRV, molfile, RXN, PDB or SMILES.
 */
public class MRecordImporter {

    /**
     * One shared silent builder creates every container, atom, bond and reaction made here, so all
     * of them share the same CDK implementation.
     */
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private final MolInputStream in;

    /**
     * Creates an importer.
     *
     * @param in the stream to read
     */
    public MRecordImporter(MolInputStream in) {
        this.in = in;
    }

    /**
     * Sets the import options. None of the formats read here takes options, so they are not
     * kept.
     *
     * @param options the options, or <code>null</code>
     */
    public void setOptions(String options) {
    }

    /**
     * Reads the molecule. A structure without coordinates (SMILES) gets a 2D layout.
     *
     * @param mol not used: the record is always read into a new molecule, so callers pass
     *            <code>null</code>
     * @return the molecule, in a document when read from MRV
     * @throws IOException when the data cannot be read in its format
     */
    public Molecule readMol(Molecule mol) throws IOException {
        // The stream either recognised the format from its content or was given a name; a given
        // name that none of the branches knows reaches the throw below.
        String fmt = in.getFormat();
        try {
            if (fmt.equals("mrv")) {
                return readMrv();
            } else if (fmt.equals("pdb")) {
                PDBReader reader = new PDBReader();
                reader.setInput(in);
                return reader.read();
            } else if (fmt.equals("mol")) {
                return new Molecule(new MDLV2000Reader(in).read(BUILDER.newAtomContainer()), fmt);
            } else if (fmt.equals("rxn")) {
                return new Molecule(new MDLRXNV2000Reader(in).read(BUILDER.newReaction()), fmt);
            } else if (fmt.equals("smiles")) {
                // Only the first line is read. A '>' marks reaction SMILES, such as "CC>>CO" with
                // reactant CC and product CO; anything else is parsed as one structure.
                String line = in.readLine();
                SmilesParser parser = new SmilesParser(BUILDER);
                StructureDiagramGenerator sdg = new StructureDiagramGenerator();
                if (line != null && line.indexOf('>') >= 0) {
                    IReaction reaction = parser.parseReactionSmiles(line.trim());
                    sdg.generateCoordinates(reaction);
                    return new Molecule(reaction, fmt);
                }
                IAtomContainer structure = parser.parseSmiles(line == null ? "" : line.trim());
                sdg.generateCoordinates(structure);
                return new Molecule(structure, fmt);
            }
        } catch (CDKException e) {
            // The cause is kept, so callers need to handle IOException alone while the CDK message
            // and stack stay visible.
            throw new IOException("cannot read " + fmt + ": " + e.getMessage(), e);
        }
        // Reached for a format outside the five branches, such as "name", which MFileFormat lists
        // but this importer does not read.
        throw new IOException("cannot import the " + fmt + " format");
    }

    /**
     * Gives every atom the implicit hydrogens that its perceived atom type asks for; atoms of no
     * known type get none.
     *
     * @param mol the structure
     * @throws CDKException when the atom types cannot be perceived
     */
    public static void addImplicitHydrogens(IAtomContainer mol) throws CDKException {
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
        CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(BUILDER);
        for (IAtom atom : mol.atoms()) {
            // The count is reset first, so an atom whose type name is null or "X" ends with zero
            // hydrogens and keeps no count from its source.
            atom.setImplicitHydrogenCount(0);
            if (atom.getAtomTypeName() != null && !atom.getAtomTypeName().equals("X")) {
                adder.addImplicitHydrogens(mol, atom);
            }
        }
    }

    private Molecule readMrv() throws IOException, CDKException {
        Element root;
        try {
            // Any parser or configuration failure becomes an IOException, so readMrv reports only
            // IOException and CDKException.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getDocumentElement();
        } catch (Exception e) {
            throw new IOException("cannot parse MRV: " + e.getMessage(), e);
        }
        Molecule mol;
        // getElementsByTagName searches all descendants, so a reaction anywhere in the document
        // wins over molecules; otherwise the first molecule element in document order is read.
        Element reaction = first(root, "reaction");
        if (reaction != null) {
            IReaction r = BUILDER.newReaction();
            readMrvMolecules(first(reaction, "reactantList"), r.getReactants());
            readMrvMolecules(first(reaction, "productList"), r.getProducts());
            mol = new Molecule(r, "mrv");
        } else {
            Element molecule = first(root, "molecule");
            if (molecule == null) {
                throw new IOException("no molecule in the MRV document");
            }
            mol = new Molecule(readMrvMolecule(molecule), "mrv");
        }
        // Builds the document around the molecule, as readMol promises for MRV; the new document
        // is not stored here.
        new MDocument(mol);
        return mol;
    }

    private static void readMrvMolecules(Element list, IAtomContainerSet into) throws CDKException {
        NodeList molecules = elements(list, "molecule");
        for (int i = 0; i < molecules.getLength(); i++) {
            into.addAtomContainer(readMrvMolecule((Element) molecules.item(i)));
        }
    }

    private static IAtomContainer readMrvMolecule(Element molecule) throws CDKException {
        IAtomContainer mol = BUILDER.newAtomContainer();
        Element atomArray = first(molecule, "atomArray");
        // The atom attributes are parallel space-separated lists matched by position. With
        // atomID="a1 a2", elementType="C O" and formalCharge="0 -1", atom a2 is oxygen with charge
        // -1. A shorter charge list leaves later atoms at 0, and shorter coordinate lists leave
        // them without a point.
        String[] ids = split(atomArray, "atomID");
        String[] elements = split(atomArray, "elementType");
        String[] charges = split(atomArray, "formalCharge");
        String[] xs = split(atomArray, "x2");
        String[] ys = split(atomArray, "y2");
        Hashtable atomsById = new Hashtable();
        for (int i = 0; i < ids.length; i++) {
            IAtom atom = BUILDER.newAtom();
            atom.setSymbol(elements[i]);
            atom.setAtomicNumber(org.openscience.cdk.config.Elements.ofString(elements[i]).number());
            atom.setFormalCharge(charges.length > i ? Integer.parseInt(charges[i]) : 0);
            if (xs.length > i && ys.length > i) {
                atom.setPoint2d(new Point2d(Double.parseDouble(xs[i]), Double.parseDouble(ys[i])));
            }
            mol.addAtom(atom);
            // Maps each atomID to its atom so that a bond's atomRefs2, such as "a1 a2", can be
            // resolved.
            atomsById.put(ids[i], mol.getAtom(i));
        }
        NodeList bonds = elements(first(molecule, "bondArray"), "bond");
        for (int i = 0; i < bonds.getLength(); i++) {
            Element bond = (Element) bonds.item(i);
            String[] refs = split(bond, "atomRefs2");
            String order = bond.getAttribute("order");
            // Order "2" gives a double bond and "3" a triple bond; every other value, an empty
            // attribute included, gives a single bond.
            IBond.Order o = order.equals("3") ? IBond.Order.TRIPLE
                : order.equals("2") ? IBond.Order.DOUBLE : IBond.Order.SINGLE;
            mol.addBond(BUILDER.newInstance(IBond.class, (IAtom) atomsById.get(refs[0]),
                                            (IAtom) atomsById.get(refs[1]), o));
        }
        // Hydrogens are added only after all bonds exist, because perceived atom types depend on
        // each atom's neighbours and bond orders.
        addImplicitHydrogens(mol);
        return mol;
    }

    private static Element first(Element parent, String tag) {
        NodeList list = elements(parent, tag);
        // Returns the first matching descendant at any depth, or null when there is none.
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    private static NodeList elements(Element parent, String tag) {
        return parent.getElementsByTagName(tag);
    }

    private static String[] split(Element e, String attribute) {
        String value = e.getAttribute(attribute).trim();
        // A blank or missing attribute yields an empty array; splitting the empty string would
        // instead give one empty element.
        return value.length() == 0 ? new String[0] : value.split("\\s+");
    }
}
