package beldetia.marvin.modules;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecordImporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;

import javax.vecmath.Point2d;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IAtomType;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemFile;
import org.openscience.cdk.io.setting.IOSetting;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.CDKHydrogenAdder;
import org.openscience.cdk.tools.manipulator.ChemFileManipulator;

/**
 * Reads a molecule from PDB data through CDK's PDB reader.
 */
public class PDBReader {

    private MolInputStream input;
    private boolean fixBondTypes;
    private int hydrogenize;

    /**
     * Sets the data to read.
     *
     * @param in the PDB data
     */
    public void setInput(MolInputStream in) {
        input = in;
    }

    /**
     * Sets whether the bond orders of hetero groups are deduced from the atom types of CDK's
     * hetero atom dictionary; otherwise every bond is single.
     *
     * @param fix <code>true</code> to deduce the bond orders
     */
    public void setFixBondTypes(boolean fix) {
        fixBondTypes = fix;
    }

    /**
     * Sets whether implicit hydrogens are added; PDB atoms are otherwise all explicit.
     *
     * @param mode zero adds none, any other value adds the hydrogens of each atom's type
     */
    public void setHydrogenize(int mode) {
        hydrogenize = mode;
    }

    /**
     * Reads the molecule. Atoms get 2D coordinates from their x and y, so they can be painted.
     *
     * @return the molecule
     * @throws IOException when the data cannot be read
     */
    public Molecule read() throws IOException {
        org.openscience.cdk.io.PDBReader reader = new org.openscience.cdk.io.PDBReader(input);
        try {
            reader.getSetting("UseHetDictionary", IOSetting.class).setSetting(String.valueOf(fixBondTypes));
            IChemFile file = reader.read(SilentChemObjectBuilder.getInstance().newInstance(IChemFile.class));
            List containers = ChemFileManipulator.getAllAtomContainers(file);
            if (containers.isEmpty()) {
                throw new IOException("no structure in the PDB data");
            }
            IAtomContainer mol = SilentChemObjectBuilder.getInstance()
                .newInstance(IAtomContainer.class, containers.get(0));
            for (IAtom atom : mol.atoms()) {
                atom.setPoint2d(new Point2d(atom.getPoint3d().x, atom.getPoint3d().y));
                atom.setImplicitHydrogenCount(0);
            }
            if (fixBondTypes) {
                fixBondOrders(mol);
            }
            if (hydrogenize != 0) {
                MRecordImporter.addImplicitHydrogens(mol);
            }
            return new Molecule(mol, "pdb");
        } catch (CDKException e) {
            throw new IOException("cannot read PDB: " + e.getMessage(), e);
        } finally {
            reader.close();
        }
    }

    /**
     * Gives the atoms that the dictionary typed the hydrogens of their types, then places double
     * bonds among its sp2 atoms, so that each of them has one.
     */
    private static void fixBondOrders(IAtomContainer mol) throws CDKException {
        CDKHydrogenAdder adder = CDKHydrogenAdder.getInstance(SilentChemObjectBuilder.getInstance());
        for (IAtom atom : mol.atoms()) {
            if (atom.getAtomTypeName() != null) {
                adder.addImplicitHydrogens(mol, atom);
            }
            atom.setIsAromatic(atom.getHybridization() == IAtomType.Hybridization.SP2);
        }
        for (IBond bond : mol.bonds()) {
            bond.setIsAromatic(bond.getBegin().isAromatic() && bond.getEnd().isAromatic());
        }
        Kekulization.kekulize(mol);
    }
}
