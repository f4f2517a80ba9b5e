/*
 * Checks format handling: XClip.read must report the input format of SMILES, molfile, rxn, PDB and
 * MRV text, and MolInputStream must detect each toFormat output as the format requested. Round
 * trips through mrv and mol must keep the SMILES. Molecules must refuse rxn and xyz, and reactions
 * must refuse mol and pdb, by throwing IllegalArgumentException. Cloning from a document must give
 * the clone its own document, and readLine must end lines at any line-ending style.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolInputStream;
import beldetia.marvin.XClip;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FormatsTest {

    /**
     * Acetate as a molfile with four atoms and three bonds; the M  CHG line gives atom 4 its -1
     * charge, and the expected SMILES is CC(=O)[O-].
     */
    static final String ACETATE_MOL = "\n  test\n\n"
        + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
        + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3000    0.7500    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    2.6000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
        + "    1.3000    2.2500    0.0000 O   0  5  0  0  0  0  0  0  0  0  0  0\n"
        + "  1  2  1  0  0  0  0\n  2  3  2  0  0  0  0\n  2  4  1  0  0  0  0\n"
        + "M  CHG  1   4  -1\nM  END\n";

    /**
     * A C-N-O chain with charges 0, +1 and -1 and no explicit hydrogens; it reads back as
     * C[NH2+][O-].
     */
    static final String MRV = "<cml><MDocument><MChemicalStruct><molecule molID=\"m1\">"
        + "<atomArray atomID=\"a1 a2 a3\" elementType=\"C N O\" formalCharge=\"0 1 -1\""
        + " x2=\"0 1.5 3\" y2=\"0 0 0\"/><bondArray><bond atomRefs2=\"a1 a2\" order=\"1\"/>"
        + "<bond atomRefs2=\"a2 a3\" order=\"1\"/></bondArray></molecule></MChemicalStruct>"
        + "</MDocument></cml>";

    @Test
    public void eachFormatIsRecognisedAndWrittenToTheFormatsThatFit() throws Exception {
        String rxn = XClip.read("CC=O.O>>CC(O)O").toFormat("rxn");
        // Read from the test classpath root.
        String pdb = new String(getClass().getResourceAsStream("/phenol.pdb").readAllBytes());
        // Each row holds the input text, its expected input format and the space-separated output
        // formats to check; the reaction row checks only mrv, rxn and smiles.
        String[][] cases = {
            {"CC(=O)O", "smiles", "mrv mol smiles pdb"},
            {ACETATE_MOL, "mol", "mrv mol smiles pdb"},
            {rxn, "rxn", "mrv rxn smiles"},
            {pdb, "pdb", "mrv mol smiles pdb"},
            {MRV, "mrv", "mrv mol smiles pdb"},
        };
        for (int i = 0; i < cases.length; i++) {
            Molecule mol = XClip.read(cases[i][0]);
            assertEquals(cases[i][1], mol.getInputFormat());
            String[] outs = cases[i][2].split(" ");
            for (int j = 0; j < outs.length; j++) {
                String text = mol.toFormat(outs[j]);
                // With a null format the stream must detect the format from the content alone,
                // unlike the explicit "mol" used for line splitting.
                MolInputStream in = new MolInputStream(new ByteArrayInputStream(text.getBytes()), null);
                assertEquals(cases[i][1] + " as " + outs[j], outs[j], in.getFormat());
            }
        }
    }

    @Test
    public void mrvAndMolfileRoundTripsKeepAtomsChargesAndBonds() throws Exception {
        Molecule[] mols = {XClip.read(ACETATE_MOL), XClip.read(MRV), XClip.read("C[N+](C)(C)C#CC=O")};
        for (int i = 0; i < mols.length; i++) {
            String smiles = mols[i].toFormat("smiles");
            // SMILES is the comparison key, so atoms, charges and bonds must survive each round
            // trip.
            assertEquals(smiles, XClip.read(mols[i].toFormat("mrv")).toFormat("smiles"));
            assertEquals(smiles, XClip.read(mols[i].toFormat("mol")).toFormat("smiles"));
        }
        assertEquals("CC(=O)[O-]", mols[0].toFormat("smiles"));
        assertEquals("C[NH2+][O-]", mols[1].toFormat("smiles"));
    }

    @Test
    public void reactionsAndMoleculesRefuseTheFormatsThatDoNotFitThem() throws Exception {
        Molecule reaction = XClip.read("CC=O.O>>CC(O)O");
        Molecule back = XClip.read(reaction.toFormat("mrv"));
        assertEquals("CC=O.O>>CC(O)O", back.toFormat("smiles"));
        // Each pair is an input and an output format it must refuse; fail reports the format if no
        // IllegalArgumentException is thrown.
        String[][] refused = {{"CCO", "rxn"}, {"CC>>CO", "mol"}, {"CC>>CO", "pdb"}, {"CCO", "xyz"}};
        for (int i = 0; i < refused.length; i++) {
            try {
                XClip.read(refused[i][0]).toFormat(refused[i][1]);
                fail(refused[i][1]);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void aCloneKeepsTheInputFormatAndADocumentOfItsOwn() throws Exception {
        Molecule mrv = XClip.read(MRV);
        Molecule copy = mrv.getDocument().cloneMainMolecule();
        assertEquals("mrv", copy.getInputFormat());
        assertSame(copy, copy.getDocument().getMainMolecule());
        // Removing an atom from the clone must leave the original's three atoms, so the components
        // are not shared.
        copy.getComponents()[0].removeAtom(0);
        assertEquals(3, mrv.getComponents()[0].getAtomCount());
        // A molecule read from SMILES is cloned without a document.
        assertNull(XClip.read("CCO").cloneMolecule().getDocument());
    }

    @Test
    public void linesEndAtLfCrOrCrLf() throws Exception {
        MolInputStream in = new MolInputStream(new ByteArrayInputStream("a\r\nb\rc\n\nd".getBytes()), "mol");
        // "\r\n", a lone "\r" and "\n" each end a line, "\n\n" yields an empty line, and after the
        // unterminated "d" readLine returns null.
        String[] lines = {"a", "b", "c", "", "d", null};
        for (int i = 0; i < lines.length; i++) {
            assertEquals(lines[i], in.readLine());
        }
    }
}
