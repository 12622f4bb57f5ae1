/*
 * Checks how ElementalAnalysisCalc treats repeating units and multicenter groups, feeding it
 * molecules read by MolImporter from SMILES with extensions or from a molfile. A unit with the
 * count "n" must stay symbolic in the formula, leaving mass, composition and atom count undefined.
 * A unit with a whole-number count is multiplied out, and multicenter bonds change both the
 * hydrogen count and how fragments join.
 */
package beldetia.core.calculations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

class SgroupAnalysisTest {

	/** Polyethylene drawn as a unit "m" of two carbons inside a unit "n" of four. */
	private static final String NESTED_MOLFILE = """

		  test

		  6  5  0  0  0  0  0  0  0  0999 V2000
		    0.0000    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0
		    1.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
		    2.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
		    3.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
		    4.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
		    5.0000    0.0000    0.0000 *   0  0  0  0  0  0  0  0  0  0  0  0
		  1  2  1  0
		  2  3  1  0
		  3  4  1  0
		  4  5  1  0
		  5  6  1  0
		M  STY  2   1 SRU   2 SRU
		M  SAL   1  2   3   4
		M  SBL   1  2   2   4
		M  SMT   1 m
		M  SAL   2  4   2   3   4   5
		M  SBL   2  2   1   5
		M  SMT   2 n
		M  SPL  1   1   2
		M  END
		""";

	/**
	 * Atom 0 and atom 2 are star atoms on either side of iron; each one is tied by a multicenter
	 * group to the five atoms of one cyclopentadiene ring.
	 */
	private static final String FERROCENE = "*[Fe]*.C1=CC=CC1.C1=CC=CC1 |m:0:3.4.5.6.7,2:8.9.10.11.12|";

	/**
	 * The molecule must be set before formula, mass or any count is asked for.
	 */
	private static ElementalAnalysisCalc calc(Molecule molecule) {
		ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
		calc.setMolecule(molecule);
		return calc;
	}

	private static ElementalAnalysisCalc calc(String text) throws Exception {
		return calc(MolImporter.importMol(text));
	}

	@Test
	void polymerWithUndefinedCountHasNoDefinedAmounts() throws Exception {
		ElementalAnalysisCalc calc = calc("*CC* |Sg:n:1,2:n:ht|");
		assertEquals("(C2H4)n", calc.formula());
		// With the count undefined, mass gives NaN, composition gives "N/A" and atomCount gives -1
		// rather than a number.
		assertTrue(Double.isNaN(calc.mass()));
		assertEquals("N/A", calc.composition(2));
		assertEquals(-1, calc.atomCount());
	}

	@Test
	void unitWithWholeNumberCountIsMultipliedOutOnACopy() throws Exception {
		Molecule molecule = MolImporter.importMol("*CC* |Sg:n:1,2:3:ht|");
		ElementalAnalysisCalc calc = calc(molecule);
		// Three copies of C2H4 give C6H12 and 3 × 28.054 = 84.162, yet the passed molecule keeps
		// its 4 atoms and its one group, so the expansion works on a copy.
		assertEquals("C6H12", calc.formula());
		assertEquals(84.162, calc.mass(), 1e-9);
		assertEquals(4, molecule.getAtomCount());
		assertEquals(1, molecule.getSgroupCount());
	}

	@Test
	void nestedUnitsGiveNestedParentheses() throws Exception {
		// Group 1 (m) is nested in group 2 (n), so its parentheses sit inside the outer ones, with
		// the rest of the outer unit written after them.
		assertEquals("((C2H4)mC2H4)n", calc(NESTED_MOLFILE).formula());
	}

	@Test
	void ferroceneWithMulticenterGroups() throws Exception {
		ElementalAnalysisCalc calc = calc(FERROCENE);
		assertEquals("C10H10Fe", calc.formula());
		assertEquals("C10H10Fe", calc.dotDisconnectedFormula());
	}

	@Test
	void expandedUnitStandsSubscriptTimesChainedHeadToTail() throws Exception {
		ElementalAnalysisCalc calc = calc("*CC* |Sg:n:1,2:2:ht|");
		assertEquals("C4H8", calc.formula());
		// one part: the copies are bonded to each other, not left as separate fragments
		assertEquals("C4H8", calc.dotDisconnectedFormula());

		// each copy keeps the isotope of the atom it copies
		assertEquals("C4H6D2", calc("*C([2H])C* |Sg:n:1,2,3:2:ht|").isotopeFormula());
	}

	@Test
	void isotopesOfAPolymerUnitStayInsideItsParentheses() throws Exception {
		ElementalAnalysisCalc calc = calc("*C([2H])C* |Sg:n:1,2,3:n:ht|");
		assertEquals("(C2H4)n", calc.formula());
		assertEquals("(C2H3D)n", calc.isotopeFormula());
		// Passing false writes the deuterium as [2H] instead of the symbol D.
		assertEquals("(C2H3[2H])n", calc.isotopeFormula(false));
		assertEquals("(C2H3D)n", calc.dotDisconnectedIsotopeFormula());
	}

	@Test
	void atomsOutsideThePolymerUnitsAreWrittenAfterThem() throws Exception {
		assertEquals("(C2H4)nHO", calc("OCC* |Sg:n:1,2:n:ht|").formula());
	}

	@Test
	void multicenterBondsTakeOneHydrogenEachAndJoinTheCentre() throws Exception {
		ElementalAnalysisCalc grouped = calc(FERROCENE);
		// Each ring gives up one hydrogen to its multicenter bond: C5H6 becomes C5H5, so there are
		// 10 H and C10H10Fe = 186.035.
		assertEquals(10, grouped.atomCount(1));
		assertEquals(186.035, grouped.mass(), 1e-9);

		// the same atoms without the groups: each ring keeps its sixth hydrogen and stands apart
		ElementalAnalysisCalc plain = calc("*[Fe]*.C1=CC=CC1.C1=CC=CC1");
		assertEquals(12, plain.atomCount(1));
		// Without the groups the rings are not joined to iron and appear as three dot-separated
		// parts.
		assertEquals("C5H6.C5H6.Fe", plain.dotDisconnectedFormula());
	}
}
