/*
 * Checks Stereochemistry and StereoCorrector on molecules read from SMILES and V2000 molfiles.
 * stereo wraps a molecule in a fresh Stereochemistry, and bond fetches the bond between two atom
 * indices. Bond stereo is read through mask 48 of the bond flags: 16 is the wedge these inputs
 * carry, and setting all of 48 makes an either bond, which gives parity 3 at a centre.
 * StereoCorrector calls change the molecule in place and return true only in the cases where they
 * removed something.
 */
package beldetia.calculations.stereo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class StereochemistryTest {

	/** Ethanol in 2D with an up wedge from its CH2 carbon (atom 2 of the file). */
	private static final String ETHANOL_WEDGED = """

			  test

			  3  2  0  0  0  0  0  0  0  0999 V2000
			    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
			    0.8660    0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
			    1.7320    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
			  2  1  1  1
			  2  3  1  0
			M  END
			""";

	/** L-alanine without coordinates, parity 2 on its centre (atom 2 of the file). */
	private static final String ALANINE_0D = """

			  test

			  6  5  0  0  0  0  0  0  0  0999 V2000
			    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
			    0.0000    0.0000    0.0000 C   0  0  2  0  0  0  0  0  0  0  0  0
			    0.0000    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
			    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
			    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
			    0.0000    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
			  1  2  1  0
			  2  3  1  0
			  2  4  1  0
			  4  5  2  0
			  4  6  1  0
			M  END
			""";

	/**
	 * Index 1 is the centre; its neighbours are the methyl 0, the nitrogen 2 and the carboxyl
	 * carbon 3.
	 */
	private static final String L_ALANINE = "C[C@H](N)C(=O)O";

	private static Stereochemistry stereo(Molecule mol) {
		Stereochemistry stereo = new Stereochemistry();
		stereo.setMolecule(mol);
		return stereo;
	}

	private static MolBond bond(Molecule mol, int a1, int a2) {
		return mol.getBond(mol.getBondTable().getBondIndex(a1, a2));
	}

	@Test
	void alanineCentreIsChiralOnlyWhenItsConfigurationIsGiven() throws Exception {
		Stereochemistry defined = stereo(MolImporter.importMol(L_ALANINE));
		// Atom 1 has four different neighbours in both forms, so it is asymmetric either way.
		// chiralCenters lists it only when the configuration is written; otherwise it returns
		// null, not an empty array.
		assertArrayEquals(new int[] {1}, defined.asymmetricAtoms());
		assertArrayEquals(new int[] {1}, defined.chiralCenters());
		assertEquals("S", defined.stereo(1));
		assertTrue(defined.isChiral());

		Stereochemistry undefined = stereo(MolImporter.importMol("CC(N)C(=O)O"));
		assertArrayEquals(new int[] {1}, undefined.asymmetricAtoms());
		assertNull(undefined.chiralCenters());
		assertEquals("", undefined.stereo(1));
		assertFalse(undefined.isChiral());
	}

	@Test
	void difluoroetheneDoubleBondIsEOrZ() throws Exception {
		Stereochemistry trans = stereo(MolImporter.importMol("F/C=C/F"));
		// Atoms 1 and 2 are the double-bond carbons. Slashes in the same direction put the
		// fluorines on opposite sides (E), and opposite slashes put them on the same side (Z).
		assertEquals("E", trans.stereo(1, 2));
		assertEquals(1, trans.stereoDoubleBondCount());
		assertEquals("Z", stereo(MolImporter.importMol("F/C=C\\F")).stereo(1, 2));
	}

	@Test
	void enantiomerOf2dAlanineIsR() throws Exception {
		Molecule alanine = MolImporter.importMol(L_ALANINE);
		Molecule mirror = Stereochemistry.getEnantiomer(alanine);
		assertEquals("R", stereo(mirror).stereo(1));
		// Chirality 16 goes with S and 8 with R. The input alanine keeps 16 after getEnantiomer.
		assertEquals(8, mirror.getChirality(1));
		assertEquals(16, alanine.getChirality(1));
	}

	@Test
	void possibleStereoAtomsAndThoseLeftUndefined() throws Exception {
		Molecule open = MolImporter.importMol("CC(O)C(O)C");
		// Atoms 1 and 3 are the two carbinol centres. With neither defined, both lack parity;
		// defining atom 1 leaves only atom 3.
		assertArrayEquals(new int[] {1, 3}, Stereochemistry.getPossibleAtomCenteredStereoAtoms(open));
		assertArrayEquals(new int[] {1, 3}, Stereochemistry.getPossibleAtomCenteredStereoAtomsWithNoParity(open));
		Molecule oneSet = MolImporter.importMol("C[C@H](O)C(O)C");
		assertArrayEquals(new int[] {3}, Stereochemistry.getPossibleAtomCenteredStereoAtomsWithNoParity(oneSet));
	}

	@Test
	void removeInvalidWedgesDropsOnlyUnsupportedWedges() throws Exception {
		Molecule ethanol = MolImporter.importMol(ETHANOL_WEDGED);
		MolBond wedge = ethanol.getBond(0);
		// The wedge starts at the CH2 carbon, index 1, which has two hydrogens and so backs no
		// stereo; its wedge bits are cleared.
		assertEquals(1, ethanol.indexOf(wedge.getAtom1()));
		assertEquals(16, wedge.getFlags() & 48);
		assertTrue(StereoCorrector.removeInvalidWedges(ethanol));
		assertEquals(0, wedge.getFlags() & 48);

		Molecule alanine = MolImporter.importMol(L_ALANINE);
		MolBond centreWedge = bond(alanine, 1, 2);
		// The flags 17 include the wedge bit 16. This wedge starts at the real centre, so the
		// flags stay untouched.
		assertEquals(17, centreWedge.getFlags());
		assertEquals(1, alanine.indexOf(centreWedge.getAtom1()));
		assertFalse(StereoCorrector.removeInvalidWedges(alanine));
		assertEquals(17, centreWedge.getFlags());

		// The 0D alanine has no wedge, so nothing is removed.
		assertFalse(StereoCorrector.removeInvalidWedges(MolImporter.importMol(ALANINE_0D)));
	}

	@Test
	void removeInvalidEnhancedStereoKeepsGroupsOnWedgedCentresOnly() throws Exception {
		Molecule alanine = MolImporter.importMol(L_ALANINE + " |&1:1|");
		// The CXSMILES suffix puts atom 1 in an & group, read as stereo group type 3. The group
		// stays while atom 1 keeps its wedge.
		assertEquals(3, alanine.getAtom(1).getStereoGroupType());
		assertFalse(StereoCorrector.removeInvalidEnhancedStereo(alanine));
		assertEquals(3, alanine.getAtom(1).getStereoGroupType());

		// setFlags(0, 48) clears the stereo bits of every bond. With no wedge left, the group on
		// atom 1 drops to type 0.
		for (int i = 0; i < alanine.getBondCount(); i++) {
			alanine.getBond(i).setFlags(0, 48);
		}
		assertTrue(StereoCorrector.removeInvalidEnhancedStereo(alanine));
		assertEquals(0, alanine.getAtom(1).getStereoGroupType());
	}

	/** Molfile parity: 2D L-alanine and a stored parity 2 both mean S; the mirror image has 1 (R). */
	@Test
	void parityFollowsMolfileConvention() throws Exception {
		assertEquals(2, MolImporter.importMol(L_ALANINE).getParity(1));

		Molecule alanine = MolImporter.importMol(ALANINE_0D);
		// Because the molecule is 0D, getParity returns the parity 2 stored in the file, and it
		// maps to chirality 16.
		assertEquals(0, alanine.getDim());
		assertEquals(2, alanine.getParity(1));
		assertEquals(16, alanine.getChirality(1));

		Molecule mirror = Stereochemistry.getEnantiomer(alanine);
		// Mirroring the 0D molecule flips its stored parity from 2 to 1.
		assertEquals(1, mirror.getParity(1));
		assertEquals(8, mirror.getChirality(1));
		assertEquals("R", stereo(mirror).stereo(1));
	}

	/** A wedge on a ring atom whose two ring neighbours are equivalent goes unless the facing atom is defined. */
	@Test
	void wedgeOnSymmetricCentreIsRemoved() throws Exception {
		// In 1,4-dimethylcyclohexane atom 4 is left undefined here, so the wedge on bond 1-0 is
		// cleared even though parity 1 was read for atom 1.
		Molecule single = MolImporter.importMol("C[C@H]1CCC(C)CC1");
		MolBond wedge = bond(single, 1, 0);
		assertEquals(16, wedge.getFlags() & 48);
		assertEquals(1, single.getParity(1));
		assertTrue(StereoCorrector.removeInvalidWedges(single));
		assertEquals(0, wedge.getFlags() & 48);

		// With atom 4 defined as well, the wedge is kept.
		Molecule both = MolImporter.importMol("C[C@H]1CC[C@H](C)CC1");
		assertFalse(StereoCorrector.removeInvalidWedges(both));
		assertEquals(16, bond(both, 1, 0).getFlags() & 48);
	}

	@Test
	void eitherBondAtStereocentreGivesParity3() throws Exception {
		Molecule alanine = MolImporter.importMol(L_ALANINE);
		MolBond wedge = bond(alanine, 1, 2);
		assertEquals(1, alanine.indexOf(wedge.getAtom1()));
		// Setting all of mask 48 turns the centre wedge into an either bond. The parity becomes 3
		// and the bond is kept.
		wedge.setFlags(48, 48);
		assertEquals(3, alanine.getParity(1));
		assertFalse(StereoCorrector.removeInvalidWedges(alanine));
		assertEquals(48, wedge.getFlags() & 48);

		Molecule ethanol = MolImporter.importMol(ETHANOL_WEDGED);
		// On ethanol's CH2 carbon the same either bond gives parity 0, since that carbon is no
		// centre.
		ethanol.getBond(0).setFlags(48, 48);
		assertEquals(0, ethanol.getParity(1));
	}

	@Test
	void eitherBondFromDoubleBondAtomIsKept() throws Exception {
		Molecule propene = MolImporter.importMol("C=CC");
		// Bond 1-2 starts at atom 1, a double-bond carbon. An either bond there is kept even
		// though the atom has parity 0.
		MolBond wavy = bond(propene, 1, 2);
		assertEquals(1, propene.indexOf(wavy.getAtom1()));
		wavy.setFlags(48, 48);
		assertEquals(0, propene.getParity(1));
		assertFalse(StereoCorrector.removeInvalidWedges(propene));
		assertEquals(48, wavy.getFlags() & 48);
		// The layout's wavy bond on an unspecified double bond starts at the double-bonded atom.
		assertFalse(StereoCorrector.removeInvalidWedges(MolImporter.importMol("CC=CC")));
	}
}
