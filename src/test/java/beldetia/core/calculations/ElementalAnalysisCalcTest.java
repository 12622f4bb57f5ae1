/*
 * Checks ElementalAnalysisCalc on formula strings passed to setMolecule and on molecules imported
 * from SMILES through of. The expected masses follow from weights C 12.011, H 1.008 and O 15.999.
 * They are compared with a 1e-9 tolerance, so results carry no more decimals than shown.
 */
package beldetia.core.calculations;

import beldetia.formats.MolImporter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ElementalAnalysisCalcTest {

  private static ElementalAnalysisCalc of(String smiles) throws Exception {
    ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
    calc.setMolecule(MolImporter.importMol(smiles));
    return calc;
  }

  @Test
  void analysesFormulas() {
    ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
    calc.setMolecule("C9H8O4");
    assertEquals("C9H8O4", calc.formula());
    // 9 * 12.011 + 8 * 1.008 + 4 * 15.999 = 180.159.
    assertEquals(180.159, calc.mass(), 1e-9);
    calc.setMolecule("[13C]H4");
    assertEquals("[13C]H4", calc.isotopeFormula());
    assertEquals(17.035, calc.mass(), 1e-3);
    // The leading 2 multiplies the group in brackets, giving 4 hydrogens and 2 oxygens.
    calc.setMolecule("2(H2O)");
    assertEquals(4, calc.atomCount(1));
    assertEquals(2, calc.atomCount(8));
  }

  @Test
  void rejectsUnknownElementsAndText() {
    ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
    // Xx names no element and abc is no formula, so both are rejected.
    assertThrows(IllegalArgumentException.class, () -> calc.setMolecule("C9H8Xx4"));
    assertThrows(IllegalArgumentException.class, () -> calc.setMolecule("abc"));
  }

  @Test
  void analysesEthanol() throws Exception {
    ElementalAnalysisCalc calc = of("CCO");
    assertEquals("C2H6O", calc.formula());
    assertEquals(46.069, calc.mass(), 1e-9);
    // The mass is 24.022 + 6.048 + 15.999 = 46.069, and carbon's share is 24.022 / 46.069 = 52.14%
    // to two decimals.
    assertEquals("C (52.14%), H (13.13%), O (34.73%)", calc.composition(2));
    assertEquals(46.0419, calc.exactMass(), 1e-4);
    // The count of 9 includes the implicit hydrogens. Mass number 0 counts the 6 hydrogens that
    // have no isotope given.
    assertEquals(9, calc.atomCount());
    assertEquals(2, calc.atomCount(6));
    assertEquals(6, calc.atomCount(1, 0));
  }

  @Test
  void keepsIsotopesApartInIsotopeFormulaOnly() throws Exception {
    ElementalAnalysisCalc calc = of("[2H]C([2H])([2H])O");
    // Deuterium is written D by default and [2H] when false is passed, while formula folds it into
    // H.
    assertEquals("CHD3O", calc.isotopeFormula());
    assertEquals("CH[2H]3O", calc.isotopeFormula(false));
    assertEquals("CH4O", calc.formula());
    assertEquals(3, calc.atomCount(1, 2));
    assertEquals(4, calc.atomCount(1));
    assertEquals(35.06, calc.mass(), 1e-2);
  }

  @Test
  void writesFragmentsLargestFirst() throws Exception {
    assertEquals("C2H6O.H2O", of("O.CCO").dotDisconnectedFormula());
    assertEquals("C2H8O2", of("O.CCO").formula());
  }

  @Test
  void correctsMassForCharge() throws Exception {
    // The cation is one electron lighter: 18.039 less about 0.00055 gives 18.038.
    assertEquals(18.038, of("[NH4+]").mass(), 1e-9);
    ElementalAnalysisCalc neutral = new ElementalAnalysisCalc();
    neutral.setMolecule("NH4");
    assertEquals(18.039, neutral.mass(), 1e-9);
  }

  @Test
  void ordersElementsByHillRules() throws Exception {
    // With carbon present, C and H come first and the rest follow alphabetically (C2H5Br). Without
    // carbon every element is alphabetical, which gives ClH and H4N.
    assertEquals("CHCl3", of("ClC(Cl)Cl").formula());
    assertEquals("ClH", of("Cl").formula());
    assertEquals("H4N", of("[NH4+]").formula());
    ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
    calc.setMolecule("C2H5Br");
    assertEquals("C2H5Br", calc.formula());
  }

  @Test
  void padsCountsToMinimalDigits() throws Exception {
    // formula(2) pads each count to two digits, including the 1 of O.
    assertEquals("C02H06O01", of("CCO").formula(2));
  }
}
