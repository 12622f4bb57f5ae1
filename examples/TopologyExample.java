import beldetia.calculations.TopologyAnalyser;
import beldetia.calculations.stereo.Stereochemistry;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Prints the formula, mass, R/S and E/Z labels and topology of a molecule given as SMILES.
 * <p>
 * Usage: {@code java -cp <classpath> examples/TopologyExample.java 'C[C@H](N)C(=O)O'}
 */
public class TopologyExample {
	public static void main(String[] args) throws Exception {
		Molecule molecule = MolImporter.importMol(args[0]);

		ElementalAnalysisCalc elemental = new ElementalAnalysisCalc();
		elemental.setMolecule(molecule);
		System.out.println("Formula: " + elemental.formula() + ", mass: " + elemental.mass());

		Stereochemistry stereo = new Stereochemistry();
		stereo.setMolecule(molecule);
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			if (!stereo.stereo(i).isEmpty()) {
				System.out.println("Atom " + i + ": " + stereo.stereo(i));
			}
		}
		for (int b = 0; b < molecule.getBondCount(); b++) {
			MolBond bond = molecule.getBond(b);
			String label = stereo.stereo(molecule.indexOf(bond.getAtom1()), molecule.indexOf(bond.getAtom2()));
			if (!label.isEmpty()) {
				System.out.println("Bond " + b + ": " + label);
			}
		}

		// The topology needs a licence for the "Geometry Plugin Group".
		TopologyAnalyser topology = new TopologyAnalyser();
		try {
			topology.setMolecule(molecule);
			System.out.println("Cyclomatic number: " + topology.cyclomaticNumber() + ", Wiener index: " + topology.wienerIndex()
					+ ", rotatable bonds: " + topology.rotatableBondCount());
		} catch (LicenseException e) {
			System.out.println("Topology: " + e.getMessage());
		}
	}
}
