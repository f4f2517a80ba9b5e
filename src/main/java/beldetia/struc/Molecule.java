package beldetia.struc;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.MDLRXNWriter;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.PDBWriter;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * A chemical structure: a molecule, or a reaction when read from RXN or an MRV reaction. The
 * chemistry is held by CDK objects.
 */
public class Molecule {

    private final IAtomContainer structure;
    private final IReaction reaction;
    private final String inputFormat;
    private MDocument document;

    /**
     * Creates a molecule.
     *
     * @param structure the atoms and bonds
     * @param inputFormat the format it was read from, or <code>null</code>
     */
    public Molecule(IAtomContainer structure, String inputFormat) {
        this.structure = structure;
        this.reaction = null;
        this.inputFormat = inputFormat;
    }

    /**
     * Creates a reaction.
     *
     * @param reaction the reactants and products
     * @param inputFormat the format it was read from, or <code>null</code>
     */
    public Molecule(IReaction reaction, String inputFormat) {
        this.structure = null;
        this.reaction = reaction;
        this.inputFormat = inputFormat;
    }

    /**
     * Returns the format the molecule was read from.
     *
     * @return the format name, or <code>null</code> when unknown
     */
    public String getInputFormat() {
        return inputFormat;
    }

    /**
     * Returns the document whose main molecule this is.
     *
     * @return the document, or <code>null</code>
     */
    public MDocument getDocument() {
        return document;
    }

    void setDocument(MDocument document) {
        this.document = document;
    }

    /**
     * Returns the structure: the molecule itself, or the reactants followed by the products.
     *
     * @return the components
     */
    public IAtomContainer[] getComponents() {
        if (reaction == null) {
            return new IAtomContainer[] {structure};
        }
        Vector v = new Vector();
        for (IAtomContainer c : reaction.getReactants().atomContainers()) {
            v.add(c);
        }
        for (IAtomContainer c : reaction.getProducts().atomContainers()) {
            v.add(c);
        }
        return (IAtomContainer[]) v.toArray(new IAtomContainer[v.size()]);
    }

    /**
     * Returns a deep copy that keeps the input format. The copy of a document's main molecule is
     * the main molecule of a new document.
     *
     * @return the copy
     */
    public Molecule cloneMolecule() {
        Molecule copy;
        try {
            copy = reaction == null ? new Molecule(structure.clone(), inputFormat)
                                    : new Molecule((IReaction) reaction.clone(), inputFormat);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("cannot copy the molecule", e);
        }
        if (document != null) {
            new MDocument(copy);
        }
        return copy;
    }

    /**
     * Exports the molecule.
     *
     * @param fmt <code>mrv</code>, <code>mol</code>, <code>rxn</code>, <code>smiles</code> or
     *            <code>pdb</code>
     * @return the exported text
     * @throws IllegalArgumentException when the format is unknown or does not fit the structure
     * @throws IllegalStateException when the export fails
     */
    public String toFormat(String fmt) {
        if (fmt.equals("mrv")) {
            return toMrv();
        }
        try {
            if (fmt.equals("smiles")) {
                SmilesGenerator gen = new SmilesGenerator(SmiFlavor.Default);
                return reaction == null ? gen.create(structure) : gen.create(reaction);
            }
            StringWriter out = new StringWriter();
            IChemObjectWriter writer;
            IChemObject obj = structure;
            if (fmt.equals("mol")) {
                writer = new MDLV2000Writer(out);
            } else if (fmt.equals("pdb")) {
                obj = with3D(structure);
                writer = new PDBWriter(out);
            } else if (fmt.equals("rxn")) {
                obj = reaction;
                writer = new MDLRXNWriter(out);
            } else {
                throw new IllegalArgumentException("unknown format: " + fmt);
            }
            if (obj == null) {
                throw new IllegalArgumentException("the structure cannot be written as " + fmt);
            }
            writer.write(obj);
            writer.close();
            return out.toString();
        } catch (CDKException e) {
            throw new IllegalStateException("cannot export to " + fmt + ": " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("cannot export to " + fmt + ": " + e.getMessage(), e);
        }
    }

    /**
     * Exports the molecule as bytes.
     *
     * @param fmt the format, as for {@link #toFormat(String)}
     * @return the UTF-8 bytes of the exported text
     */
    public byte[] toBinFormat(String fmt) {
        return toFormat(fmt).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * PDB needs 3D coordinates: a copy of a molecule that has only 2D ones lies in the z = 0 plane.
     */
    private static IAtomContainer with3D(IAtomContainer mol) throws IOException {
        if (mol == null || mol.isEmpty() || mol.getAtom(0).getPoint3d() != null) {
            return mol;
        }
        IAtomContainer copy;
        try {
            copy = mol.clone();
        } catch (CloneNotSupportedException e) {
            throw new IOException(e);
        }
        for (IAtom atom : copy.atoms()) {
            Point2d p = atom.getPoint2d();
            atom.setPoint3d(p == null ? new Point3d() : new Point3d(p.x, p.y, 0));
        }
        return copy;
    }

    private String toMrv() {
        StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buf.append("<cml><MDocument><MChemicalStruct>\n");
        if (reaction == null) {
            appendMrvMolecule(buf, structure, 1);
        } else {
            int id = 1;
            buf.append("<reaction>\n<reactantList>\n");
            for (IAtomContainer c : reaction.getReactants().atomContainers()) {
                appendMrvMolecule(buf, c, id++);
            }
            buf.append("</reactantList>\n<productList>\n");
            for (IAtomContainer c : reaction.getProducts().atomContainers()) {
                appendMrvMolecule(buf, c, id++);
            }
            buf.append("</productList>\n</reaction>\n");
        }
        buf.append("</MChemicalStruct></MDocument></cml>\n");
        return buf.toString();
    }

    private static void appendMrvMolecule(StringBuffer buf, IAtomContainer mol, int id) {
        StringBuffer ids = new StringBuffer();
        StringBuffer elements = new StringBuffer();
        StringBuffer charges = new StringBuffer();
        StringBuffer xs = new StringBuffer();
        StringBuffer ys = new StringBuffer();
        boolean charged = false;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            IAtom atom = mol.getAtom(i);
            String sep = i == 0 ? "" : " ";
            Integer charge = atom.getFormalCharge();
            charged |= charge != null && charge.intValue() != 0;
            Point2d p = atom.getPoint2d();
            if (p == null && atom.getPoint3d() != null) {
                p = new Point2d(atom.getPoint3d().x, atom.getPoint3d().y);
            } else if (p == null) {
                p = new Point2d();
            }
            ids.append(sep).append("a").append(i + 1);
            elements.append(sep).append(atom.getSymbol());
            charges.append(sep).append(charge == null ? 0 : charge.intValue());
            xs.append(sep).append(Math.round(p.x * 10000) / 10000.0);
            ys.append(sep).append(Math.round(p.y * 10000) / 10000.0);
        }
        buf.append("<molecule molID=\"m").append(id).append("\"><atomArray atomID=\"").append(ids);
        buf.append("\" elementType=\"").append(elements);
        if (charged) {
            buf.append("\" formalCharge=\"").append(charges);
        }
        buf.append("\" x2=\"").append(xs).append("\" y2=\"").append(ys).append("\"/>\n");
        buf.append("<bondArray>\n");
        for (IBond bond : mol.bonds()) {
            buf.append("<bond atomRefs2=\"a").append(mol.indexOf(bond.getBegin()) + 1);
            buf.append(" a").append(mol.indexOf(bond.getEnd()) + 1);
            buf.append("\" order=\"").append(bond.getOrder().numeric()).append("\"/>\n");
        }
        buf.append("</bondArray></molecule>\n");
    }
}
