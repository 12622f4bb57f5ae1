/*
 * Drives ElementalAnalyserPlugin and IUPACNamingPlugin the way a host would, in the order
 * setParameters, setMolecule, run, and then reads results by type name. The checks cover result
 * values and their text form under the precision and digits parameters, type parsing, parameter
 * reset, and largest-fragment selection. They also cover the error messages and their order of
 * precedence for molecules the analyser refuses, and the licence gate on the naming plugin's
 * result molecule.
 */
package beldetia.marvin.calculations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

class PluginTest {

	/**
	 * The second atom has the symbol A, so the query check must also trigger on molfile input and
	 * not only on SMILES.
	 */
	private static final String QUERY_MOLFILE = "\n  test\n\n"
		+ "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
		+ "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
		+ "    1.5000    0.0000    0.0000 A   0  0  0  0  0  0  0  0  0  0  0  0\n"
		+ "  1  2  1  0  0  0  0\n"
		+ "M  END\n";

	/**
	 * Each argument is split at its first '=', so a value may hold commas or further '=' signs; an
	 * argument with no '=' makes substring(0, -1) throw.
	 */
	private static Properties params(String... keyValues) {
		Properties p = new Properties();
		for (String kv : keyValues) {
			int eq = kv.indexOf('=');
			p.setProperty(kv.substring(0, eq), kv.substring(eq + 1));
		}
		return p;
	}

	/** Sets the parameters and the molecule as a host does and runs the plug-in. */
	private static <P extends CalculatorPlugin> P run(P plugin, String smiles, String... keyValues)
		throws Exception {
		plugin.setParameters(params(keyValues));
		plugin.setMolecule(MolImporter.importMol(smiles));
		// On failure, the plugin's own error message becomes the assertion message.
		assertTrue(plugin.run(), plugin.getErrorMessage());
		return plugin;
	}

	private static String result(CalculatorPlugin plugin, String type) throws PluginException {
		// Fetches the raw result for index 0 and formats it with the plugin's own string
		// conversion, which is where precision and digits take effect.
		return plugin.getResultAsString(type, 0, plugin.getResult(type, 0));
	}

	private static String checkError(String molecule) throws Exception {
		ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
		plugin.setParameters(params());
		plugin.setMolecule(MolImporter.importMol(molecule));
		assertFalse(plugin.run());
		return plugin.getErrorMessage();
	}

	@Test
	void ethanolWithDefaults() throws Exception {
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO");
		assertArrayEquals(new Object[] {"mass", "exactmass", "formula", "composition"},
			plugin.getResultTypes());
		// Under the calculator's own mass precision of 3 the mass gets a trailing space.
		assertEquals("46.069 ", result(plugin, "mass"));
		assertEquals(46.0419, Double.parseDouble(result(plugin, "exactmass")), 1e-4);
		assertEquals("C2H6O", result(plugin, "formula"));
		// The percentages follow from the masses: carbon 2 × 12.011 = 24.022 of 46.069 gives
		// 52.14%.
		assertEquals("C (52.14%), H (13.13%), O (34.73%)", result(plugin, "composition"));
		assertEquals("Exact mass", plugin.getTypeString("exactmass"));
	}

	@Test
	void carbonCount() throws Exception {
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO",
			"type=formula,atomcount", "z=6");
		assertEquals("Atom count (C)", plugin.getTypeString("atomcount"));
		assertEquals("2", result(plugin, "atomcount"));
	}

	@Test
	void precisionAndDigits() throws Exception {
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO", "precision=2");
		assertEquals("46.07", result(plugin, "mass"));
		assertEquals("46.04", result(plugin, "exactmass"));
		// An explicit 0 is kept for the composition rather than falling back to 2.
		plugin.setParameters(params("precision=0"));
		assertEquals("C (52%), H (13%), O (35%)", result(plugin, "composition"));
		plugin.setParameters(params("digits=2"));
		// digits=2 pads each element count to two places, giving C02H06O01 instead of C2H6O.
		assertEquals("C02H06O01", result(plugin, "formula"));
	}

	@Test
	void singleKeepsLargestFragmentOnlyForCalculation() throws Exception {
		// Without single=true both fragments are counted: C2H6O plus H2O gives C2H8O2.
		assertEquals("C2H8O2", result(run(new ElementalAnalyserPlugin(), "CCO.O"), "formula"));
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO.O", "single=true");
		assertEquals("C2H6O", result(plugin, "formula"));
		assertEquals(3, plugin.getCalcMolecule().getAtomCount());
		assertEquals(4, plugin.getDisplayMolecule().getAtomCount());
	}

	@Test
	void typeParsing() throws Exception {
		ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
		assertThrows(PluginException.class, () -> plugin.setParameters(params("type=foo")));
		// Type names are matched case-sensitively, while "exact mass" with a space is accepted as
		// exactmass.
		assertThrows(PluginException.class, () -> plugin.setParameters(params("type=Mass")));
		plugin.setParameters(params("type=exact mass,atomcount"));
		assertArrayEquals(new Object[] {"exactmass", "atomcount"}, plugin.getResultTypes());
	}

	@Test
	void parametersResetButTypesKept() throws Exception {
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO",
			"type=mass,atomcount", "precision=2", "z=8", "atno=6", "m=13", "massno=12");
		// The label shows atno=6 and massno=12 and not the z=8 and m=13 passed alongside them.
		assertEquals("Atom count (C) (m=12)", plugin.getTypeString("atomcount"));
		// An empty parameter set clears precision and the element and mass filters but leaves the
		// result types in place. Atomcount then counts every atom of C2H6O (9), and mass returns
		// to the default-precision text.
		plugin.setParameters(params());
		assertArrayEquals(new Object[] {"mass", "atomcount"}, plugin.getResultTypes());
		assertEquals("Atom count", plugin.getTypeString("atomcount"));
		assertEquals("9", result(plugin, "atomcount"));
		assertEquals("46.069 ", result(plugin, "mass"));
	}

	@Test
	void moleculeChecks() throws Exception {
		assertEquals("Calculation result is not defined for reactions.", checkError("CC>>CO"));
		assertEquals("Calculation result is not defined for molecules with pseudo atoms.",
			checkError("CC* |$;;Pol$|"));
		assertEquals("Calculation result is not defined for molecules with R-groups.",
			checkError("CC* |$;;_R1$|"));
		String query = "Calculation result is not defined for query molecules.";
		assertEquals(query, checkError("CC* |$;;A$|"));
		assertEquals(query, checkError(QUERY_MOLFILE));
	}

	@Test
	void checkOrderQueryPseudoReactionRgroup() throws Exception {
		// Query atom A outranks pseudo atom Pol, Pol outranks R-group _R1, and a reaction outranks
		// _R1, which fixes the order of the checks.
		assertEquals("Calculation result is not defined for query molecules.",
			checkError("*CC* |$A;;;Pol$|"));
		assertEquals("Calculation result is not defined for molecules with pseudo atoms.",
			checkError("*CC* |$Pol;;;_R1$|"));
		assertEquals("Calculation result is not defined for reactions.", checkError("*C>>CO |$_R1;;;$|"));
	}

	@Test
	void errorClearedByNextGoodMolecule() throws Exception {
		ElementalAnalyserPlugin plugin = new ElementalAnalyserPlugin();
		plugin.setParameters(params());
		plugin.setMolecule(MolImporter.importMol("CC>>CO"));
		assertFalse(plugin.run());
		plugin.setMolecule(MolImporter.importMol("CCO"));
		assertTrue(plugin.run());
		// A successful run resets the error message to an empty string rather than keeping the
		// earlier one.
		assertEquals("", plugin.getErrorMessage());
	}

	@Test
	void resultMoleculeAtomCountsAndFormulaInput() throws Exception {
		ElementalAnalyserPlugin plugin = run(new ElementalAnalyserPlugin(), "CCO");
		Molecule out = plugin.getResultMolecule();
		assertEquals("46.069 ", out.getProperty("mass"));
		assertEquals("C2H6O", out.getProperty("formula"));
		assertEquals("C (52.14%), H (13.13%), O (34.73%)", out.getProperty("composition"));
		assertEquals(2, plugin.getResult("atomcount", "6"));
		// The second argument is an atomic number optionally followed by a mass number. Ethanol
		// has 2 carbons, no carbon-13, and 9 atoms in all when the key is "0"; a non-numeric key
		// such as "C" throws.
		assertEquals(0, plugin.getResult("atomcount", "6.13"));
		assertEquals(9, plugin.getResult("atomcount", "0"));
		assertThrows(PluginException.class, () -> plugin.getResult("atomcount", "C"));
		// A formula string is also accepted as input, and results are then read directly by index
		// without calling run.
		plugin.setMolecule("C9H8O4");
		assertEquals("C9H8O4", plugin.getResult("formula", 0));
		assertEquals(180.159, (Double) plugin.getResult("mass", 0), 1e-9);
	}

	@Test
	void namingOfPropane() throws Exception {
		IUPACNamingPlugin plugin = run(new IUPACNamingPlugin(), "CCC");
		assertEquals("Preferred IUPAC Name", plugin.getTypeString("preferred"));
		assertEquals("propane", result(plugin, "preferred"));
		assertThrows(PluginException.class, () -> plugin.setParameters(params("type=Preferred")));
		plugin.setParameters(params("type=preferred,traditional"));
		assertTrue(plugin.run());
		assertEquals("Traditional Name", plugin.getTypeString("traditional"));
		assertEquals("propane", result(plugin, "traditional"));
	}

	@Test
	void namingOfBenzeneFails() throws Exception {
		IUPACNamingPlugin plugin = new IUPACNamingPlugin();
		plugin.setParameters(params());
		plugin.setMolecule(MolImporter.importMol("c1ccccc1"));
		// For benzene run throws a PluginException instead of returning false.
		assertThrows(PluginException.class, plugin::run);
	}

	@Test
	void namingResultMoleculeNeedsLicence() throws Exception {
		IUPACNamingPlugin plugin = run(new IUPACNamingPlugin(), "CCC");
		// The naming results are available without a licence, but asking for the result molecule
		// throws LicenseException.
		assertFalse(plugin.isLicensed());
		assertThrows(LicenseException.class, plugin::getResultMolecule);
	}
}
