/*
 * Checks TopologyAnalyser against small molecules imported from SMILES, where each expected value
 * can be worked out by hand. Every test builds its analyser through analyse, which first confirms
 * that the licensed setMolecule throws and then loads the molecule with the two-argument form.
 * bond looks up a bond index from two atom indices in the loaded molecule's bond table. Atom and
 * bond counts include implicit hydrogens, while the distance indices are taken over heavy atoms
 * only, as the propane numbers below show.
 */
package beldetia.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;

class TopologyAnalyserTest {

	/** Imports the SMILES; the licensed setMolecule is refused, so the unchecked one is used. */
	private static TopologyAnalyser analyse(String smiles) throws Exception {
		Molecule molecule = MolImporter.importMol(smiles);
		TopologyAnalyser topology = new TopologyAnalyser();
		assertThrows(LicenseException.class, () -> topology.setMolecule(molecule));
		topology.setMolecule(molecule, 2);
		return topology;
	}

	private static int bond(TopologyAnalyser topology, int a1, int a2) {
		return topology.getMolecule().getBondTable().getBondIndex(a1, a2);
	}

	@Test
	void licenceIsRefusedAndPreviousMoleculeKept() throws Exception {
		TopologyAnalyser topology = analyse("CCC");
		Molecule previous = (Molecule) topology.getMolecule();
		assertFalse(topology.isLicensed());
		assertThrows(LicenseException.class, () -> topology.setMolecule(MolImporter.importMol("CCCC")));
		assertSame(previous, topology.getMolecule());
		assertEquals(4, topology.wienerIndex());
	}

	@Test
	void propaneIndices() throws Exception {
		TopologyAnalyser topology = analyse("CCC");
		// Propane's carbons 0-1-2 are 1, 1 and 2 bonds apart. Wiener sums these to 4, hyper-Wiener
		// sums (d + d squared)/2 to 1 + 1 + 3 = 5, and Harary sums 1/d to 2.5.
		assertEquals(4, topology.wienerIndex());
		assertEquals(5, topology.hyperWienerIndex());
		assertEquals(2.5, topology.hararyIndex(), 1e-9);
		// Each of the two bonds touches one other bond, which gives Platt 2. Randic is 2 bonds
		// times 1/sqrt(1*2), which is sqrt 2.
		assertEquals(2, topology.plattIndex());
		assertEquals(Math.sqrt(2), topology.randicIndex(), 1e-3);
		// The distance sums are 3, 2 and 3, so each bond adds 1/sqrt(6). With 2 bonds and no ring,
		// 2 * 2/sqrt(6) = 1.633.
		assertEquals(1.633, topology.balabanIndex(), 1e-3);
		// Szeged multiplies the atom counts on each side of a bond, 1 and 2, so the two bonds give
		// 2 + 2 = 4.
		assertEquals(4, topology.szegedIndex());
		// The 1.125 is 1 from the bonded carbon plus 1/8 from the carbon two bonds away.
		assertEquals(1.125, topology.stericEffectIndex(0), 1e-9);
		assertEquals(2, topology.eccentricity(0));
		assertEquals(2, topology.shortestPath(0, 2));
		// These are the 10 bonds and 11 atoms of C3H8 with its implicit hydrogens. The cyclomatic
		// number is 10 - 11 + 1 fragment = 0.
		assertEquals(10, topology.bondCount());
		assertEquals(11, topology.atomCount());
		assertEquals(0, topology.cyclomaticNumber());
	}

	@Test
	void butaneRotatableBondAndWienerPolarity() throws Exception {
		TopologyAnalyser topology = analyse("CCCC");
		// Only the central C1-C2 bond is rotatable. Wiener polarity counts the single carbon pair
		// three bonds apart, atoms 0 and 3.
		assertEquals(1, topology.rotatableBondCount());
		assertTrue(topology.isRotatableBond(bond(topology, 1, 2)));
		assertEquals(1, topology.wienerPolarity());
	}

	@Test
	void disconnectedGraph() throws Exception {
		TopologyAnalyser topology = analyse("CC.CC");
		assertFalse(topology.isConnected());
		assertFalse(topology.isConnected(0, 2));
		assertTrue(topology.isConnected(0, 1));
		// The distance between fragments is Integer.MAX_VALUE, and the Wiener index and
		// eccentricity then report that value too. Balaban reports positive infinity instead.
		assertEquals(Integer.MAX_VALUE, topology.wienerIndex());
		assertEquals(Integer.MAX_VALUE, topology.shortestPath(0, 2));
		assertEquals(Integer.MAX_VALUE, topology.eccentricity(0));
		assertEquals(Double.POSITIVE_INFINITY, topology.balabanIndex());
		// Atoms of the other fragment are skipped: only the bonded carbon adds 1.
		assertEquals(1.0, topology.stericEffectIndex(0), 1e-9);
		// There are two ethane fragments of 8 atoms and 7 bonds each, so 14 - 16 + 2 = 0.
		assertEquals(2, topology.fragmentCount());
		assertEquals(0, topology.cyclomaticNumber());
	}

	@Test
	void explicitHydrogenIsAtDistanceZero() throws Exception {
		TopologyAnalyser topology = analyse("[H]C(C)C");
		// Atom 0 is the written hydrogen, so the central carbon is 1 and the terminal carbons are
		// 2 and 3.
		assertEquals(1, topology.getMolecule().getAtom(0).getAtno());
		// The hydrogen gets distance 0 to a carbon two bonds away, so it takes no part in the
		// distances.
		assertEquals(0, topology.shortestPath(0, 2));
		assertEquals(2, topology.distanceCount(1, 0));
		assertTrue(topology.isConnected());
		// The hydrogen leaves propane's indices unchanged.
		assertEquals(4, topology.wienerIndex());
		assertEquals(1.633, topology.balabanIndex(), 1e-3);
		assertEquals(2, topology.eccentricity(2));
		// The written hydrogen takes the place of an implicit one, so C3H8 still has 10 bonds.
		assertEquals(10, topology.bondCount());
		assertEquals(0, topology.cyclomaticNumber());
	}

	@Test
	void terminalTripleBondBlocksTheBondNextToIt() throws Exception {
		TopologyAnalyser topology = analyse("CCCC#C");
		// Atoms 3 and 4 carry the triple bond. Bond 2-3 touches it and is not rotatable, which
		// leaves only bond 1-2.
		assertTrue(topology.isRotatableBond(bond(topology, 1, 2)));
		assertFalse(topology.isRotatableBond(bond(topology, 2, 3)));
		assertEquals(1, topology.rotatableBondCount());
		// Type 3 is the triple bond.
		assertEquals(3, topology.bondType(bond(topology, 3, 4)));
	}

	@Test
	void barredAmideNitrogen() throws Exception {
		TopologyAnalyser topology = analyse("CNC(C)=O");
		// Atom 1 is the nitrogen of N-methylacetamide, and the test expects no rotatable bond
		// anywhere in the molecule.
		assertTrue(topology.isBarredAtom(1));
		assertFalse(topology.isBarredAtom(0));
		assertEquals(0, topology.rotatableBondCount());
	}

	@Test
	void hinderedBiarylBridge() throws Exception {
		TopologyAnalyser hindered = analyse("Cc1cccc(C)c1-c1ccccc1C");
		// Atoms 7 and 8 are the ring atoms joined by the bridge. With three methyl groups next to
		// it, the bridge is hindered and no bond counts as rotatable.
		assertTrue(hindered.isHinderedBiarylBridgeBond(bond(hindered, 7, 8)));
		assertEquals(0, hindered.rotatableBondCount());
		// Here the bridge is bond 6-7, with one neighbouring methyl on each ring, and it is the
		// one rotatable bond.
		TopologyAnalyser free = analyse("Cc1ccccc1-c1ccccc1C");
		assertFalse(free.isHinderedBiarylBridgeBond(bond(free, 6, 7)));
		assertEquals(1, free.rotatableBondCount());
	}

	@Test
	void benzeneBondsAreAromatic() throws Exception {
		// The Kekule input is read with all six ring bonds as type 4, the aromatic code, so none
		// of its atoms is aliphatic.
		TopologyAnalyser topology = analyse("C1=CC=CC=C1");
		for (int b = 0; b < 6; b++) {
			assertEquals(4, topology.bondType(b));
		}
		assertEquals(6, topology.aromaticAtomCount());
		assertFalse(topology.isAliphaticAtom(0));
	}

	@Test
	void cyclohexylbenzeneRings() throws Exception {
		// Atoms 0-5 form the cyclohexane and atoms 6-11 the benzene. The single bond 3-6 joins
		// them; it is a chain bond and the only rotatable one, so the rings form two separate ring
		// systems.
		TopologyAnalyser topology = analyse("C1CCC(CC1)c1ccccc1");
		assertEquals(2, topology.ringCount());
		assertEquals(1, topology.aromaticRingCount());
		assertEquals(1, topology.aliphaticRingCount());
		assertEquals(2, topology.carboRingCount());
		assertEquals(1, topology.carboaromaticRingCount());
		assertEquals(0, topology.heteroRingCount());
		assertEquals(2, topology.ringSystemCount());
		// rings(n) and aromaticRings(n) return one array per ring of size n.
		assertEquals(2, topology.rings(6).length);
		assertEquals(1, topology.aromaticRings(6).length);
		assertEquals(0, topology.aromaticRings(5).length);
		assertEquals(0, topology.fusedRingCount());
		assertEquals(1, topology.rotatableBondCount());
		assertTrue(topology.isRingBond(bond(topology, 0, 1)));
		assertFalse(topology.isRingBond(bond(topology, 3, 6)));
		// C12H16 has 28 atoms and 29 bonds, so the cyclomatic number is 29 - 28 + 1 = 2.
		assertEquals(2, topology.cyclomaticNumber());
	}

	@Test
	void naphthaleneIsFused() throws Exception {
		// Atoms 3 and 8 are the fusion atoms and lie in both rings; atom 4 lies in one. The single
		// ring system holds both rings and all 10 carbons.
		TopologyAnalyser topology = analyse("c1ccc2ccccc2c1");
		assertEquals(2, topology.fusedAromaticRingCount());
		assertEquals(2, topology.fusedAromaticRingCount(6));
		assertEquals(0, topology.fusedAromaticRingCount(5));
		assertEquals(2, topology.fusedRingCount());
		assertEquals(1, topology.ringSystemCount());
		assertEquals(2, topology.largestRingSystemSize());
		assertEquals(10, topology.largestRingSystem().length);
		assertEquals(2, topology.ringCountOfAtom(3));
		assertEquals(1, topology.ringCountOfAtom(4));
		assertEquals(2, topology.cyclomaticNumber());
	}

	@Test
	void fusionCountsWithinAFamilyAndNotAtASpiroAtom() throws Exception {
		// Tetralin: the aromatic and the aliphatic ring share a bond, but neither has a partner
		// of its own family.
		TopologyAnalyser tetralin = analyse("c1ccc2CCCCc2c1");
		// fusedRingCount counts rings that share a bond across families. The aromatic and
		// aliphatic counts need a partner of the same family, which decalin on the next line has.
		assertEquals(2, tetralin.fusedRingCount());
		assertEquals(0, tetralin.fusedAromaticRingCount());
		assertEquals(0, tetralin.fusedAliphaticRingCount());
		assertEquals(2, analyse("C1CCC2CCCCC2C1").fusedAliphaticRingCount());

		// Spiro[4.5]decane: one shared atom, one ring system, no fused ring.
		TopologyAnalyser spiro = analyse("C1CCC2(C1)CCCCC2");
		// Atom 3 is the spiro atom, shared by the five-membered ring 0-4 and the six-membered ring
		// 3, 5-9. It joins them into one ring system without making either ring fused.
		assertEquals(0, spiro.fusedRingCount());
		assertEquals(0, spiro.fusedAliphaticRingCount());
		assertEquals(1, spiro.ringSystemCount());
		assertEquals(1, spiro.ringSystems(2).length);
		assertEquals(2, spiro.ringCountOfAtom(3));
		assertEquals(5, spiro.smallestRingSizeOfAtom(3));
		assertEquals(6, spiro.largestRingSizeOfAtom(3));
		assertEquals(6, spiro.largestRingSize());
		assertEquals(5, spiro.smallestRing().length);
	}

	@Test
	void heterocycles() throws Exception {
		TopologyAnalyser pyridine = analyse("c1ccncc1");
		// Pyridine's ring counts only as heteroaromatic. Piperidine's ring comes back from
		// heteroaliphaticRings as one 6-element array.
		assertEquals(1, pyridine.heteroaromaticRingCount());
		assertEquals(0, pyridine.heteroaliphaticRings().length);
		TopologyAnalyser piperidine = analyse("C1CCNCC1");
		assertEquals(0, piperidine.heteroaromaticRingCount());
		assertEquals(1, piperidine.heteroaliphaticRingCount());
		assertEquals(1, piperidine.heteroaliphaticRings().length);
		assertEquals(6, piperidine.heteroaliphaticRings()[0].length);
	}

	@Test
	void chainAtomsAndBonds() throws Exception {
		TopologyAnalyser topology = analyse("CCc1ccccc1");
		// Atoms 0 and 1 are the ethyl chain and atoms 2-7 the ring. chainAtomCount is 2, so
		// hydrogens are left out here even though atomCount includes them.
		assertTrue(topology.isChainAtom(0));
		assertFalse(topology.isChainAtom(2));
		assertTrue(topology.isChainBond(bond(topology, 0, 1)));
		assertFalse(topology.isChainBond(bond(topology, 2, 3)));
		assertEquals(2, topology.chainAtomCount());
		assertEquals(0, topology.ringCountOfAtom(0));
		// An atom in no ring has ring count 0 and largest ring size 0. A molecule without rings
		// gives an empty largestRing array.
		assertEquals(0, topology.largestRingSizeOfAtom(0));
		assertArrayEquals(new int[0], analyse("CCC").largestRing());
	}

	@Test
	void cyclomaticNumberCountsFragments() throws Exception {
		// Two C6H12 rings give 36 bonds - 36 atoms + 2 fragments = 2, one per ring.
		assertEquals(2, analyse("C1CCCCC1.C1CCCCC1").cyclomaticNumber());
	}
}
