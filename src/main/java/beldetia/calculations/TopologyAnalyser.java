package beldetia.calculations;

import beldetia.calculations.stereo.Stereochemistry;
import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.core.util.BondTable;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

/**
 * This class provides detailed topological (geometrical) informations on a
 * {@link MoleculeGraph structure}.
 * <p>
 * The class handles
 * <ul>
 * <li>chirality</li>
 * <li>various properties of bonds and atoms</li>
 * <li>rings and ring systems</li>
 * <li>graph-related characteristics</li>
 * </ul>
 * </p>
 */

public class TopologyAnalyser implements Licensable {
	private String licenseEnvironment = "";

	Ring rings = new Ring();
	Stereochemistry stereochemistry = new Stereochemistry();

	/**
	 * In bondFlags the low three bits hold the bond type, 1 to 4. In flags the same bits mean the
	 * types have been computed.
	 */
	private final static int BOND_TYPE_MASK = 0x07;
	/**
	 * These marks are set as bits in atomFlags and bondFlags, and in flags to record that the
	 * matching pass has run.
	 */
	private final static int HYDROGEN = 32;
	private final static int ROTATABLE = 64;
	private final static int TERMINAL = 128;
	private final static int BARRED = 256;
	private final static int HINDERED = 512;
	/**
	 * These two bits appear only in flags, as cache-valid markers.
	 */
	private final static int GRAPH_INVARIANT_SET = 1024;
	private final static int CTAB_SET = 2048;

	/**
	 * Each analysis is computed on first request and cached until the next setMolecule. The bits
	 * in flags and a null distances matrix tell what is still to be computed.
	 */
	private MoleculeGraph molecule;
	private int flags;
	private int[] bondFlags;
	private int[] atomFlags;

	// caches
	private BondTable bondTable;
	private int[][] ctab;
	private int[][] distances;
	private int hydrogenCount;
	private int[] graphInvariant;
	/**
	 * This is meaningful only after computeDistances has run.
	 */
	private boolean connected;

	/**
	 * Creates an empty instance. The molecule must be set with the
	 * {@link #setMolecule(MoleculeGraph)} method prior to analysis.
	 */
	public TopologyAnalyser() {
		flags = 0;
		// connected stays false until computeDistances runs.
		connected = false;
	}

	/**
	 * Returns the molecule.
	 * 
	 * @return the molecule.
	 */
	public MoleculeGraph getMolecule() {
		return molecule;
	}

	/**
	 * Sets the molecule to be analysed after checking the license.
	 * 
	 * @param molecule
	 *            a MoleculeGraph instance
	 */
	public void setMolecule(MoleculeGraph molecule) {
		// Only this overload checks the license. When the check throws, the previous molecule and
		// caches stay in place.
		checkLicense();
		// This overload always passes 2 as the aromatization method.
		setMolecule(molecule, 2);
	}

	/**
	 * Sets the molecule to be analysed. The second argument is passed on to
	 * the ring analysis.
	 * 
	 * @param molecule
	 *            MoleculeGraph instance
	 * @param aromatizationMethod
	 *            the aromatization method of the ring analysis
	 */
	public void setMolecule(MoleculeGraph molecule, int aromatizationMethod) {
		this.molecule = molecule;
		// Clearing flags invalidates every lazily built result: bond types, marks, ctab and the
		// graph invariant. distances is guarded by null instead, so it is reset separately. The
		// new zero-filled arrays are required because the marking passes only OR bits in.
		flags = 0;
		atomFlags = new int[molecule.getAtomCount()];
		bondFlags = new int[molecule.getBondCount()];
		// All neighbour tests in this class go through this table, where getBondIndex returns -1
		// for an unbonded pair.
		bondTable = molecule.getBondTable();
		distances = null;
		rings.setMolecule(molecule, aromatizationMethod);
		stereochemistry.setMolecule(molecule);
	}

	/**
	 * Return the number of aliphatic atoms.
	 * 
	 * @return the number of aliphatic atoms.
	 */
	@Deprecated
	public int aliphaticAtomCount() {
		return rings.aliphaticAtomCount();
	}

	/**
	 * Return the number of aliphatic bonds.
	 * 
	 * @return the number of aliphatic bonds.
	 */
	@Deprecated
	public int aliphaticBondCount() {
		return rings.aliphaticBondCount();
	}

	/**
	 * Returns the number of aliphatic rings.
	 * 
	 * @return the number of aliphatic rings.
	 */
	@Deprecated
	public int aliphaticRingCount() {
		return rings.aliphaticRingCount();
	}

	/**
	 * Returns the number of aliphatic rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of aliphatic rings of the specified size
	 */
	@Deprecated
	public int aliphaticRingCount(int ringSize) {
		return rings.aliphaticRingCount(ringSize);
	}

	/**
	 * Returns all aliphatic rings.
	 * 
	 * @return ring systems as an array of atom index arrays.
	 */
	@Deprecated
	public int[][] aliphaticRings() {
		return rings.aliphaticRings();
	}

	/**
	 * Returns all aliphatic rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return ring systems as an array of atom index arrays.
	 */
	@Deprecated
	public int[][] aliphaticRings(int ringSize) {
		return rings.aliphaticRings(ringSize);
	}

	/**
	 * Returns the number of aromatic atoms.
	 * 
	 * @return the number of aromatic atoms.
	 */
	@Deprecated
	public int aromaticAtomCount() {
		return rings.aromaticAtomCount();
	}

	/**
	 * Returns the number of aromatic bonds.
	 * 
	 * @return the number of aromatic bonds.
	 */
	@Deprecated
	public int aromaticBondCount() {
		return rings.aromaticBondCount();
	}

	/**
	 * Returns the number of aromatic (SSSR) rings.
	 * 
	 * @return the number of aromatic (SSSR) rings.
	 */
	@Deprecated
	public int aromaticRingCount() {
		return rings.aromaticRingCount();
	}

	/**
	 * Returns the number of aromatic (SSSR) rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of aromatic (SSSR) rings of the specified size
	 */
	@Deprecated
	public int aromaticRingCount(int ringSize) {
		return rings.aromaticRingCount(ringSize);
	}

	/**
	 * Returns all aromatic (SSSR) rings.
	 * 
	 * @return ring systems as an array of atom index arrays.
	 */
	@Deprecated
	public int[][] aromaticRings() {
		return rings.aromaticRings();
	}

	/**
	 * Returns all aromatic (SSSR) rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return ring systems as an array of atom index arrays.
	 */
	@Deprecated
	public int[][] aromaticRings(int ringSize) {
		return rings.aromaticRings(ringSize);
	}

	/**
	 * Returns the number of asymmetric atoms, i.e. atoms that would become
	 * chirality centers when the molecule is saturated with hydrogens.
	 * 
	 * @return the number of chirality atoms
	 */
	@Deprecated
	public int asymmetricAtomCount() {
		return stereochemistry.asymmetricAtomCount();
	}

	/**
	 * Returns the indices of asymmetric atoms.
	 * 
	 * @return an array of integers
	 */
	@Deprecated
	public int[] asymmetricAtoms() {
		return stereochemistry.asymmetricAtoms();
	}

	/**
	 * Returns the number of atoms.
	 * 
	 * @return the number of atoms
	 */
	public int atomCount() {
		// A new calculator is built on each call; nothing is cached.
		ElementalAnalysisCalc el = new ElementalAnalysisCalc();
		el.setMolecule(molecule);
		return el.atomCount();
	}

	private int[][] getCtab() {
		// setMolecule clears CTAB_SET, so a new molecule refreshes this cache.
		if ((flags & CTAB_SET) == 0) {
			ctab = molecule.getCtab();
			flags |= CTAB_SET;
		}
		return ctab;
	}

	/**
	 * Returns the Balaban index (Bonchev's J index).
	 * 
	 * @return the Balaban index
	 */
	public double balabanIndex() {
		if (distances == null) {
			computeDistances();
		}
		// A disconnected graph has no finite value. The sum would otherwise take distance degrees
		// of Integer.MAX_VALUE.
		if (!connected) {
			return Double.POSITIVE_INFINITY;
		}
		double sum = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				if (this.distances[i][j] == 1) {
					// Only bonded heavy-atom pairs (distance 1) contribute, each adding 1 /
					// sqrt(D_i * D_j), where D is the distance degree. For propane's skeleton D is
					// 3, 2, 3, giving two terms of 1/sqrt(6) and a sum of about 0.816.
					sum += Math.pow(this.distanceDegree(i) * this.distanceDegree(j), -0.5);
				}
			}
		}
		// The bond count less one per hydrogen is divided by the cyclomatic number plus one, then
		// multiplied by the sum. For propane this is 2 / (0 + 1) * 0.816, about 1.633. The 1.0
		// forces floating-point division.
		return (this.bondFlags.length - hydrogenCount)
				/ (this.cyclomaticNumber() + 1.0) * sum;
	}

	/**
	 * Returns the number of bonds.
	 * <p>
	 * The number of bonds is the sum of explicit and implicit bonds.
	 * </p>
	 * 
	 * @return the number of bonds
	 */
	public int bondCount() {
		// Each implicit hydrogen counts as one bond. Ethane with all hydrogens implicit gives 1 +
		// 6 = 7.
		return bondFlags.length + molecule.getImplicitHcount();
	}

	/**
	 * Returns the type of a bond: single, aromatic, double or triple.
	 * 
	 * @param bondIndex
	 *            the index of the bond
	 * @return an integer: 1 for single, 2 for double, 3 for triple, 4 for
	 *         aromatic bonds (i.e. bonds belonging to an aromatic ring)
	 */
	public int bondType(int bondIndex) {
		// The BOND_TYPE_MASK bits in flags record that bond types are computed.
		if ((flags & BOND_TYPE_MASK) == 0) {
			computeBondTypes();
		}
		// Returns 1, 2, 3 or 4, where 4 means aromatic.
		return (bondFlags[bondIndex] & BOND_TYPE_MASK);
	}

	/**
	 * Returns the number of aliphatic ring of carbons.
	 * 
	 * @return the number of aliphatic ring of carbons
	 */
	@Deprecated
	public int carboaliphaticRingCount() {
		return rings.carboaliphaticRingCount();
	}

	/**
	 * Returns the number of aromatic rings of carbons.
	 * 
	 * @return the number of aromatic rings of carbons
	 */
	@Deprecated
	public int carboaromaticRingCount() {
		return rings.carboaromaticRingCount();
	}

	/**
	 * Returns the number of aliphatic and aromatic rings of carbons.
	 * 
	 * @return the number of aliphatic and aromatic carbon rings
	 */
	@Deprecated
	public int carboRingCount() {
		return rings.carboRingCount();
	}

	/**
	 * Returns the number of aliphatic and aromatic rings of carbons that have
	 * certain size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of aliphatic and aromatic carbon rings that have the
	 *         given size
	 */
	@Deprecated
	public int carboRingCount(int ringSize) {
		return rings.carboRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aliphatic and aromatic rings of carbons.
	 * 
	 * @return the atoms of all aliphatic and aromatic carbon rings
	 */
	@Deprecated
	public int[][] carboRings() {
		return rings.carboRings();
	}

	/**
	 * Returns the atoms of all aliphatic and aromatic rings of carbons that
	 * have certain size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the atoms of all aliphatic and aromatic carbon rings that have
	 *         the given size
	 */
	@Deprecated
	public int[][] carboRings(int ringSize) {
		return rings.carboRings(ringSize);
	}

	/**
	 * Returns the number of aliphatic carbon atoms that are not in any
	 * aliphatic rings.
	 * 
	 * @return the number of aliphatic carbon atoms that are not in any
	 *         aliphatic rings
	 */
	@Deprecated
	public int chainAtomCount() {
		return rings.chainAtomCount();
	}

	/**
	 * Returns the number of aliphatic bonds between carbon atoms that are not
	 * in any aliphatic rings.
	 * 
	 * @return the number of aliphatic bonds between carbon atoms that are not
	 *         in any aliphatic rings
	 */
	@Deprecated
	public int chainBondCount() {
		return rings.chainBondCount();
	}

	/**
	 * Returns the number of chirality centers.
	 * <p>
	 * Only tetrahedral centers are counted.
	 * </p>
	 * 
	 * @return the number of chirality centers.
	 */
	@Deprecated
	public int chiralCenterCount() {
		return stereochemistry.chiralCenterCount();
	}

	/**
	 * Returns the indices of tetrahedral chirality centers.
	 * 
	 * @return an array of integers
	 */
	@Deprecated
	public int[] chiralCenters() {
		return stereochemistry.chiralCenters();
	}

	/**
	 * Returns the cyclomatic number.
	 * 
	 * @return the number of independent cycles in a molecule.
	 */
	public int cyclomaticNumber() {
		// This is bonds minus atoms plus the number of fragments. Each explicit hydrogen adds one
		// atom and one bond, so it leaves the value unchanged. Benzene gives 6 - 6 + 1 = 1; two
		// separate cyclohexanes give 12 - 12 + 2 = 2.
		return bondFlags.length - atomFlags.length + fragmentCount();
	}

	/**
	 * Returns the number of atoms at a given topological distance from an
	 * atom.
	 * 
	 * @return the number of atoms at the given distance
	 */
	public int distanceCount(int atomIndex, int distance) {
		int count = 0;
		if (distances == null) {
			computeDistances();
		}
		for (int i = 0; i < this.distances.length; i++) {
			// Hydrogens and the atom itself hold 0, so a distance of 0 counts them all. Atoms in
			// other fragments hold Integer.MAX_VALUE.
			if (distances[atomIndex][i] == distance)
				count++;
		}
		return count;
	}

	/**
	 * Returns the distance degree of an atom.
	 * 
	 * @return the sum of the topological distances from atom <em>i</em> to
	 *         all the other skeletal atoms.
	 */
	public int distanceDegree(int atomIndex) {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Integer.MAX_VALUE;
		}
		int degree = 0;
		for (int i = 0; i < this.distances.length; i++) {
			// The connected check above keeps Integer.MAX_VALUE entries out of this sum; hydrogens
			// add 0.
			degree += this.distances[atomIndex][i];
		}
		return degree;
	}

	private void computeDistances() {

		// The hydrogen marks must exist before the post-processing below reads them. The HYDROGEN
		// bit is never added to flags in this class, so markHydrogens runs on every call. It only
		// ORs marks and recounts hydrogenCount from zero, so repeating it is harmless.
		if ((flags & HYDROGEN) == 0) {
			markHydrogens();
		}
		// The matrix is sized by the bond table, while the hydrogen pass below indexes atomFlags,
		// so both counts must equal the molecule's atom count. Diagonal entries keep the default
		// 0.
		int nAtoms = bondTable.getAtomCount();
		distances = new int[nAtoms][nAtoms];
		int[][] predecessor = new int[nAtoms][nAtoms];

		// init
		for (int i = 0; i < nAtoms; i++) {
			for (int j = i + 1; j < nAtoms; j++) {
				if (bondTable.getBondIndex(i, j) != -1) {
					distances[i][j] = 1;
					distances[j][i] = 1;
					predecessor[i][j] = i;
					predecessor[j][i] = j;
				} else {
					// No path needs more than nAtoms - 1 bonds, so nAtoms stands for "unreached".
					// Adding two such values stays far from int overflow, which Integer.MAX_VALUE
					// would not.
					distances[i][j] = nAtoms;
					distances[j][i] = nAtoms;
					predecessor[i][j] = -1;
					predecessor[j][i] = -1;
				}
			}
		}

		// Floyd-Warshall algorithm
		for (int k = 0; k < nAtoms; k++) {
			for (int i = 0; i < nAtoms; i++) {
				for (int j = 0; j < nAtoms; j++) {
					// Relaxing through each intermediate atom k in the outer loop is what makes
					// the result exact. After all k, distances[i][j] is the fewest bonds between i
					// and j. The cost grows with the cube of the atom count.
					int throughK = distances[i][k] + distances[k][j];
					if (throughK < distances[i][j]) {
						distances[i][j] = throughK;
						predecessor[i][j] = predecessor[k][j];
					}
				}
			}
		}

		this.connected = true;
		for (int i = 0; i < distances.length; i++) {
			// Hydrogen rows and columns are zeroed, so hydrogens count as distance 0 from
			// everything. They add nothing to the sums, maxima or pair counts of the index
			// methods.
			if ((atomFlags[i] & HYDROGEN) == HYDROGEN) {
				for (int j = 0; j < distances.length; j++) {
					distances[i][j] = 0;
					distances[j][i] = 0;
				}
			}
			for (int j = (i + 1); j < distances[i].length; j++) {
				// A pair still at nAtoms had no path. It is rewritten to Integer.MAX_VALUE, which
				// the index methods test for, and the molecule is marked disconnected.
				if (distances[i][j] == nAtoms) {
					this.connected = false;
					distances[i][j] = Integer.MAX_VALUE;
					distances[j][i] = Integer.MAX_VALUE;
				}
			}
		}
	}

	/**
	 * Returns the eccentricity of an atom.
	 * 
	 * @return the greatest topological distance between this node and the other
	 *         nodes of the graph.
	 */
	public int eccentricity(int atomIndex) {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Integer.MAX_VALUE;
		}
		int maxDistance = 0;
		for (int i = 0; i < distances.length; i++) {
			// Hydrogens hold 0 and never raise the maximum.
			if (distances[atomIndex][i] > maxDistance) {
				maxDistance = distances[atomIndex][i];
			}
		}
		return maxDistance;
	}

	private void markBarredAtoms() {
		if ((flags & BOND_TYPE_MASK) == 0) {
			computeBondTypes();
		}
		if ((flags & HYDROGEN) == 0) {
			markHydrogens();
		}
		for (int i = 0; i < atomFlags.length; i++) {
			// Matches nitrogen (atomic number 7) singly bonded to carbon (6) or sulfur (16). That
			// atom must be doubly bonded to nitrogen, oxygen (8) or sulfur, as in an amide N-C=O.
			if (molecule.getAtom(i).getAtno() == 7) {
				for (int j = 0; j < bondTable.getAtomCount(); j++) {
					// Bond types come from computeBondTypes, so aromatic bonds (type 4) never
					// match the single or double test here.
					if (bondTable.getBondIndex(i, j) > -1
							&& (bondFlags[bondTable.getBondIndex(i, j)] & BOND_TYPE_MASK) == MolBond.SINGLE) {
						if (molecule.getAtom(j).getAtno() == 6
								|| molecule.getAtom(j).getAtno() == 16) {
							for (int k = 0; k < bondTable.getAtomCount(); k++) {
								if (bondTable.getBondIndex(j, k) > -1
										&& (bondFlags[bondTable.getBondIndex(
												j, k)] & BOND_TYPE_MASK) == MolBond.DOUBLE) {
									if (molecule.getAtom(k).getAtno() == 7
											|| molecule.getAtom(k).getAtno() == 8
											|| molecule.getAtom(k).getAtno() == 16) {
										// All three atoms and both bonds are marked, so the single
										// N-C or N-S bond is later excluded from rotatable bonds.
										atomFlags[i] |= BARRED;
										atomFlags[j] |= BARRED;
										atomFlags[k] |= BARRED;
										bondFlags[bondTable
												.getBondIndex(i, j)] |= BARRED;
										bondFlags[bondTable
												.getBondIndex(j, k)] |= BARRED;
									}
								}
							}
						}
					}
				}
			}
		}
		flags |= BARRED;
	}

	private void computeBondTypes() {
		// The OR relies on bondFlags being fresh zeros from setMolecule. The BOND_TYPE_MASK bits
		// in flags keep this pass from running twice on one molecule.
		for (int i = 0; i < bondFlags.length; i++) {
			// An aromatic bond gets type 4 whatever its stored order. Other bonds keep the low
			// three bits of their stored type.
			if (rings.isAromaticBond(i)) {
				bondFlags[i] |= MolBond.AROMATIC;
			} else {
				bondFlags[i] |= (BOND_TYPE_MASK & molecule.getBond(i).getType());
			}
		}
		flags |= BOND_TYPE_MASK;
	}

	private void markHinderedBiarylBridges() {
		if ((flags & BOND_TYPE_MASK) == 0) {
			computeBondTypes();
		}
		if ((flags & HYDROGEN) == 0) {
			markHydrogens();
		}
		for (int i = 0; i < bondTable.getAtomCount(); i++) {
			for (int j = (i + 1); j < bondTable.getAtomCount(); j++) {
				// Only single bonds (type 1) between two aromatic atoms qualify. Bonds inside an
				// aromatic ring carry type 4 and never match.
				if (bondTable.getBondIndex(i, j) != -1 && rings.isAromaticAtom(i)
						&& rings.isAromaticAtom(j)
						&& (bondFlags[bondTable.getBondIndex(i, j)] & BOND_TYPE_MASK) == MolBond.SINGLE) {
					// sum collects substituted neighbours from both ends of this bond. It is not
					// reset between k values and is tested after each k.
					int sum = 0;
					for (int k = 0; k < bondTable.getAtomCount(); k++) {
						if (k == i || k == j) {
							continue;
						}
						// A neighbour k of i counts when it has two further non-hydrogen bonds
						// besides the one back to i. An example is a ring neighbour plus a
						// substituent in an ortho position.
						if (bondTable.getBondIndex(i, k) != -1) {
							int neighbour = 0;
							for (int l = 0; l < bondTable.getAtomCount(); l++) {
								if (l == i) {
									continue;
								}
								// Hydrogen bonds are recognised by their HYDROGEN mark, which is
								// why markHydrogens must run first.
								if (bondTable.getBondIndex(k, l) != -1
										&& (bondFlags[bondTable.getBondIndex(k,
												l)] & HYDROGEN) == 0) {
									neighbour++;
									// The break lets each neighbour count at most once.
									if (neighbour == 2) {
										sum++;
										break;
									}
								}
							}
						}
						// Once three neighbours are counted, the j side is skipped; the i side has
						// no such guard.
						if (sum < 3 && bondTable.getBondIndex(j, k) != -1) {
							int neighbour = 0;
							for (int l = 0; l < bondTable.getAtomCount(); l++) {
								if (l == j) {
									continue;
								}
								if (bondTable.getBondIndex(k, l) != -1
										&& (bondFlags[bondTable.getBondIndex(k,
												l)] & HYDROGEN) == 0) {
									neighbour++;
									if (neighbour == 2) {
										sum++;
										break;
									}
								}
							}
						}
						// Three or more substituted neighbours across both ends mark the bond and
						// both atoms hindered. Biphenyl substituted at three of its four ortho
						// positions reaches 3; with two it does not.
						if (sum > 2) {
							atomFlags[i] |= HINDERED;
							atomFlags[j] |= HINDERED;
							bondFlags[bondTable.getBondIndex(i, j)] |= HINDERED;
						}
					}
				}
			}
		}
		flags |= HINDERED;
	}

	private void markHydrogens() {
		hydrogenCount = 0;
		for (int i = 0; i < atomFlags.length; i++) {
			if (molecule.getAtom(i).getAtno() == 1) {
				hydrogenCount++;
				atomFlags[i] |= HYDROGEN;
				// Only the first bond of each hydrogen is marked, so a hydrogen is taken to have
				// one bond. balabanIndex subtracts hydrogenCount from the bond count on the same
				// basis.
				for (int j = 0; j < bondTable.getAtomCount(); j++) {
					if (bondTable.getBondIndex(i, j) != -1) {
						bondFlags[bondTable.getBondIndex(i, j)] |= HYDROGEN;
						break;
					}
				}
			}
		}
	}

	private void markRotatableBonds() {
		// All four passes must complete before the test below reads their marks. Each is skipped
		// if its flags bit is already set.
		if ((flags & BOND_TYPE_MASK) == 0) {
			computeBondTypes();
		}
		if ((flags & TERMINAL) == 0) {
			markTerminalBonds();
		}
		if ((flags & BARRED) == 0) {
			markBarredAtoms();
		}
		if ((flags & HINDERED) == 0) {
			markHinderedBiarylBridges();
		}

		for (int i = 0; i < bondFlags.length; i++) {
			// A bond is rotatable only when it is single, outside rings, and has no TERMINAL,
			// BARRED or HINDERED mark. Aromatic bonds are type 4 and fail the single test.
			if ((bondFlags[i] & BOND_TYPE_MASK) == MolBond.SINGLE
					&& !rings.isRingBond(i)
					&& (bondFlags[i] & TERMINAL) == 0
					&& (bondFlags[i] & BARRED) == 0
					&& (bondFlags[i] & HINDERED) == 0) {
				bondFlags[i] |= ROTATABLE;
			}
		}

		int nAtoms = bondTable.getAtomCount();
		for (int i = 0; i < nAtoms; i++) {
			for (int j = 0; j < i; j++) {
				// j < i visits each atom pair once. A triple bond marked terminal, as in -C≡CH,
				// clears ROTATABLE from every bond at both of its atoms. In CH3-CH2-C≡CH this
				// removes the CH2-C bond.
				if (bondTable.getBondIndex(i, j) != -1
						&& (bondFlags[bondTable.getBondIndex(i, j)] & BOND_TYPE_MASK) == MolBond.TRIPLE
						&& (bondFlags[bondTable.getBondIndex(i, j)] & TERMINAL) != 0) {
					for (int k = 0; k < nAtoms; k++) {
						if (bondTable.getBondIndex(i, k) != -1) {
							bondFlags[bondTable.getBondIndex(i, k)] = bondFlags[bondTable
									.getBondIndex(i, k)]
									& ~ROTATABLE;
						}
						if (bondTable.getBondIndex(j, k) != -1) {
							bondFlags[bondTable.getBondIndex(j, k)] = bondFlags[bondTable
									.getBondIndex(j, k)]
									& ~ROTATABLE;
						}
					}
				}
			}
		}
		flags |= ROTATABLE;
	}

	private void markTerminalBonds() {
		for (int i = 0; i < bondFlags.length; i++) {
			// A bond is terminal when either atom has one bond, or fewer than two once explicit
			// hydrogens are subtracted. A methyl carbon with three explicit hydrogens gives 4 - 3
			// = 1, so it behaves like an implicit-hydrogen methyl with one bond.
			if (molecule.getBond(i).getAtom1().getBondCount() == 1
					|| molecule.getBond(i).getAtom2().getBondCount() == 1
					|| (molecule.getBond(i).getAtom1().getBondCount() - molecule
							.getBond(i).getAtom1().getExplicitHcount()) < 2
					|| (molecule.getBond(i).getAtom2().getBondCount() - molecule
							.getBond(i).getAtom2().getExplicitHcount()) < 2) {
				bondFlags[i] |= TERMINAL;
			}
		}
		flags |= TERMINAL;
	}

	/**
	 * Returns the number of molecule fragments.
	 * 
	 * @return the number of molecule fragments
	 */
	public int fragmentCount() {
		return molecule.getFragCount(1);
	}

	/**
	 * Returns the number of aliphatic rings that have bonds between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @return the number of aliphatic fused rings
	 */
	@Deprecated
	public int fusedAliphaticRingCount() {
		return rings.fusedAliphaticRingCount();
	}

	/**
	 * Returns the number of aliphatic rings of a given size that have bonds
	 * between
	 * <ul>
	 * <li>rings with more than 2 common atoms</li>
	 * <li>rings sharing a branch path</li>
	 * </ul>
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of aliphatic fused rings of the given size
	 */
	@Deprecated
	public int fusedAliphaticRingCount(int ringSize) {
		return rings.fusedAliphaticRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aliphatic rings that have bonds between
	 * <ul>
	 * <li>rings with more than 2 common atoms</li>
	 * <li>rings sharing a branch path</li>
	 * </ul>
	 * 
	 * @return the atoms of all aliphatic fused rings
	 */
	@Deprecated
	public int[][] fusedAliphaticRings() {
		return rings.fusedAliphaticRings();
	}

	/**
	 * Returns the atoms of all aliphatic rings of a given size that have bonds
	 * between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the atoms of all aliphatic fused rings of the given size
	 */
	@Deprecated
	public int[][] fusedAliphaticRings(int ringSize) {
		return rings.fusedAliphaticRings(ringSize);
	}

	/**
	 * Returns the number of aromatic rings that have bonds between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @return the number of aromatic fused rings
	 */
	@Deprecated
	public int fusedAromaticRingCount() {
		return rings.fusedAromaticRingCount();
	}

	/**
	 * Returns the number of aromatic fused rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of aromatic fused rings of the given size
	 */
	@Deprecated
	public int fusedAromaticRingCount(int ringSize) {
		return rings.fusedAromaticRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aromatic rings that have bonds between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @return the atoms of all aromatic fused rings
	 */
	@Deprecated
	public int[][] fusedAromaticRings() {
		return rings.fusedAromaticRings();
	}

	/**
	 * Returns the atoms of all aromatic rings of a given size that have bonds
	 * between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the atoms of all aromatic fused rings of the given size
	 */
	@Deprecated
	public int[][] fusedAromaticRings(int ringSize) {
		return rings.fusedAromaticRings(ringSize);
	}

	/**
	 * Returns the number of all rings that have bonds between
	 * <ul>
	 * <li>rings with more than 2 common atoms
	 * <li>rings sharing a branch path
	 * </ul>
	 * 
	 * @return the number of all fused rings
	 */
	@Deprecated
	public int fusedRingCount() {
		return rings.fusedRingCount();
	}

	/**
	 * Returns the graph invariant of the dehydrogenized molecule.
	 * 
	 * @return the graph invariant
	 */
	public int[] graphInvariant() {
		// The array is sized to all atoms, hydrogens included, and filled by the molecule. Later
		// calls return this same instance until setMolecule, so changes made by a caller show up
		// in later results.
		if ((flags & GRAPH_INVARIANT_SET) == 0) {
			graphInvariant = new int[atomFlags.length];
			molecule.calcDehydrogenizedGrinv(graphInvariant);
			flags |= GRAPH_INVARIANT_SET;
		}
		return graphInvariant;
	}

	/**
	 * Returns the Harary index, i.e. the sum of inverse topological distances
	 * between all possible pairs of atoms.
	 * 
	 * @return Harary index
	 */
	public double hararyIndex() {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Double.POSITIVE_INFINITY;
		}
		double sum = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				// Zero entries belong to hydrogen pairs and are skipped to avoid division by zero.
				// Propane gives 1 + 1 + 1/2 = 2.5.
				if (this.distances[i][j] != 0) {
					sum += (1.0 / this.distances[i][j]);
				}
			}
		}
		return sum;
	}

	/**
	 * Returns the number of aliphatic heterocycles.
	 * 
	 * @return the number of aliphatic heterocycles.
	 */
	@Deprecated
	public int heteroaliphaticRingCount() {
		return rings.heteroaliphaticRingCount();
	}

	/**
	 * Returns the number of aliphatic heterocycles that have certian size.
	 * 
	 * @return the number of aliphatic heterocycles.
	 */
	@Deprecated
	public int heteroaliphaticRingCount(int ringSize) {
		return rings.heteroaliphaticRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aliphatic heterocycles.
	 * 
	 * @return the atoms of all aliphatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroaliphaticRings() {
		return rings.heteroaliphaticRings();
	}

	/**
	 * Returns the atoms of all aliphatic heterocycles that have certain size.
	 * 
	 * @return the atoms of all aliphatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroaliphaticRings(int ringSize) {
		return rings.heteroaliphaticRings(ringSize);
	}

	/**
	 * Returns the number of aromatic heterocycles.
	 * 
	 * @return the number of aromatic heterocycles.
	 */
	@Deprecated
	public int heteroaromaticRingCount() {
		return rings.heteroaromaticRingCount();
	}

	/**
	 * Returns the number of aromatic heterocycles that have certian size.
	 * 
	 * @return the number of aromatic heterocycles.
	 */
	@Deprecated
	public int heteroaromaticRingCount(int ringSize) {
		return rings.heteroaromaticRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aromatic heterocycles.
	 * 
	 * @return the atoms of all aromatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroaromaticRings() {
		return rings.heteroaromaticRings();
	}

	/**
	 * Returns the atoms of all aromatic heterocycles that have certain size.
	 * 
	 * @return the atoms of all aromatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroaromaticRings(int ringSize) {
		return rings.heteroaromaticRings(ringSize);
	}

	/**
	 * Returns the number of aliphatic and aromatic heterocycles.
	 * 
	 * @return the number of aliphatic and aromatic heterocycles.
	 */
	@Deprecated
	public int heteroRingCount() {
		return rings.heteroRingCount();
	}

	/**
	 * Returns the number of aliphatic and aromatic heterocycles that have
	 * certian size.
	 * 
	 * @return the number of aliphatic and aromatic heterocycles.
	 */
	@Deprecated
	public int heteroRingCount(int ringSize) {
		return rings.heteroRingCount(ringSize);
	}

	/**
	 * Returns the atoms of all aliphatic and aromatic heterocycles.
	 * 
	 * @return the atoms of all aliphatic and aromatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroRings() {
		return rings.heteroRings();
	}

	/**
	 * Returns the atoms of all aliphatic and aromatic heterocycles that have
	 * certain size.
	 * 
	 * @return the atoms of all aliphatic and aromatic heterocycles.
	 */
	@Deprecated
	public int[][] heteroRings(int ringSize) {
		return rings.heteroRings(ringSize);
	}

	/**
	 * Returns the hyper-Wiener index, i.e. half the sum of the distances and
	 * the squared distances over all atom pairs of the hydrogen-depleted
	 * graph.
	 * 
	 * @return hyper-Wiener index
	 */
	public int hyperWienerIndex() {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Integer.MAX_VALUE;
		}
		int sum = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				// Each pair adds d plus d squared. That term is always even, so halving the total
				// is exact. Propane gives (1+1) + (1+1) + (2+4) = 10, halved to 5.
				sum += (this.distances[i][j] + this.distances[i][j]
						* this.distances[i][j]);
			}
		}
		return sum / 2;
	}

	/**
	 * Checks for nonaromatic carbon atoms.
	 * 
	 * @return true if the checked atom is an aliphatic carbon atom
	 */
	@Deprecated
	public boolean isAliphaticAtom(int atomIndex) {
		return rings.isAliphaticAtom(atomIndex);
	}

	/**
	 * Checks for aromatic atoms.
	 * 
	 * @param atomIndex
	 *            the atom index
	 * @return true if the atom is aromatic
	 */
	@Deprecated
	public boolean isAromaticAtom(int atomIndex) {
		return rings.isAromaticAtom(atomIndex);
	}

	/**
	 * Checks for chirality centers. Only tetrahedral centers are investigated.
	 * 
	 * @return true if the atom meets the requirements ( bonds:3 or 4, treat H,
	 *         not charged, no query features involved)
	 */
	@Deprecated
	public boolean isAsymmetricAtom(int atomIndex) {
		return stereochemistry.isAsymmetricAtom(atomIndex);
	}

	/**
	 * Checks for barred atoms, i.e. atoms of N-C=X or N-S=X groups (X is N, O
	 * or S) where the nitrogen is bound by a single bond.
	 * 
	 * @return true if the atom is barred
	 */
	public boolean isBarredAtom(int atomIndex) {
		if ((flags & BARRED) == 0) {
			markBarredAtoms();
		}
		return ((atomFlags[atomIndex] & BARRED) == BARRED);
	}

	/**
	 * Checks for paraffinic carbon atoms.
	 * 
	 * @return true if the checked atom is a paraffinic carbon.
	 */
	@Deprecated
	public boolean isChainAtom(int atomIndex) {
		return rings.isChainAtom(atomIndex);
	}

	/**
	 * Checks for carbon-carbon bonds.
	 * 
	 * @return true if the checked bond is a C-C bond
	 */
	@Deprecated
	public boolean isChainBond(int bondIndex) {
		return rings.isChainBond(bondIndex);
	}

	/**
	 * Returns whether the molecule is not meso.
	 * <p>
	 * The molecule is achiral or meso if it has no tetrahedral chiral centers.
	 * </p>
	 * 
	 * @return true if the molecule has no tetrahedral chiral centers
	 */
	@Deprecated
	public boolean isChiral() {
		return stereochemistry.isChiral();
	}

	/**
	 * Returns true if the specified atom is a tetrahedral chiral center.
	 * 
	 * @return true if : the atom is an asymmetric atom and has R or S stereodes
	 *         parity
	 */
	@Deprecated
	public boolean isChiralCenter(int atomIndex) {
		return stereochemistry.isChiralCenter(atomIndex);
	}

	/**
	 * Returns whether the molecule is connected.
	 * <p>
	 * The graph of a connected molecule is connected in the underlying
	 * topological graph, i.e. there is path over the bonds that connects all
	 * atom pairs. This is typically not the case when fragments of more than
	 * one molecule are passed to the class.
	 * </p>
	 * 
	 * @return true if the topological graph of the molecule is connected
	 */
	public boolean isConnected() {
		if (distances == null) {
			computeDistances();
		}
		return connected;
	}

	/**
	 * Returns whether two atom are connected in the molecule graph.
	 * 
	 * @param i
	 *            the index of the first atom
	 * @param j
	 *            the index of the second atom
	 * @return true if atom i and atom j are connected (over bond path)
	 */
	public boolean isConnected(int i, int j) {
		if (distances == null) {
			computeDistances();
		}
		// Hydrogen entries are 0, so any pair involving a hydrogen reports true. Only
		// Integer.MAX_VALUE means no path.
		return (distances[i][j] != Integer.MAX_VALUE);
	}

	/**
	 * Checks for single bonds between two aromatic atoms (biaryl bond). It is
	 * considered hindered when at least three neighbouring atoms of the bond
	 * atoms carry a further non-hydrogen substituent.
	 * 
	 * @return true if the checked bond is hindered
	 */
	public boolean isHinderedBiarylBridgeBond(int bondIndex) {
		if ((flags & HINDERED) == 0) {
			markHinderedBiarylBridges();
		}
		return ((bondFlags[bondIndex] & HINDERED) == HINDERED);
	}

	/**
	 * Checks for cyclic atoms.
	 * 
	 * @return true if the atom belongs to a ring
	 */
	@Deprecated
	public boolean isRingAtom(int atomIndex) {
		return rings.isRingAtom(atomIndex);
	}

	/**
	 * Checks for ring bonds.
	 * 
	 * @return true if the bond belongs to a ring.
	 */
	@Deprecated
	public boolean isRingBond(int bondIndex) {
		return rings.isRingBond(bondIndex);
	}

	/**
	 * Checks if a bond can rotate.
	 * <p>
	 * Bonds to terminal atoms (-CH3, =O, -OH, etc.) are considered not
	 * rotatable, as well as ring bonds, bonds of barred atoms, hindered biaryl
	 * bridges and bonds next to terminal triple bonds.
	 * </p>
	 * 
	 * @return true if the bond is a rotatable single bond
	 */
	public boolean isRotatableBond(int bondIndex) {
		if ((flags & ROTATABLE) == 0) {
			markRotatableBonds();
		}
		return ((bondFlags[bondIndex] & ROTATABLE) == ROTATABLE);
	}

	/**
	 * Returns the atoms in the largest ring.
	 * 
	 * @return the atoms of the largest ring.
	 */
	@Deprecated
	public int[] largestRing() {
		return rings.largestRing();
	}

	/**
	 * Returns the size of the largest ring.
	 * 
	 * @return the number of atoms in the largest ring
	 */
	@Deprecated
	public int largestRingSize() {
		return rings.largestRingSize();
	}

	/**
	 * Returns the size of the largest ring containing the atom.
	 * 
	 * @return the number of atoms in the largest ring
	 */
	@Deprecated
	public int largestRingSizeOfAtom(int atomIndex) {
		return rings.largestRingSizeOfAtom(atomIndex);
	}

	/**
	 * Returns the largest ring system.
	 * 
	 * @return the atoms of the largest ring system
	 */
	@Deprecated
	public int[] largestRingSystem() {
		return rings.largestRingSystem();
	}

	/**
	 * Returns the size of the largest ring system.
	 * 
	 * @return the size of the largest ring system
	 */
	@Deprecated
	public int largestRingSystemSize() {
		return rings.largestRingSystemSize();
	}

	/**
	 * Returns the Platt index. The Platt index is the number of edges adjacent
	 * to the edges of the molecular graph.
	 * 
	 * @return Platt index
	 */
	public int plattIndex() {
		// Called to fill the ctab field; the returned value is not used.
		getCtab();
		int sum = 0;
		for (int i = 0; i < this.ctab.length; i++) {
			for (int j = 0; j < this.ctab[i].length; j++) {
				// ctab[i] lists the neighbours of i. Requiring i < neighbour counts each bond
				// once.
				if (i < this.ctab[i][j]) {
					// Adds the bonds sharing an atom with this bond, deg(i) + deg(j) - 2. In
					// propane each bond adds 1 + 2 - 2 = 1, for a total of 2.
					sum += (this.ctab[i].length + this.ctab[this.ctab[i][j]].length - 2);
				}
			}
		}
		return sum;
	}

	/**
	 * Returns the Randic index.
	 * 
	 * @return Randic index
	 */
	public double randicIndex() {
		getCtab();
		double sum = 0;
		for (int i = 0; i < this.ctab.length; i++) {
			for (int j = 0; j < this.ctab[i].length; j++) {
				if (i < this.ctab[i][j]) {
					// Each bond adds 1 / sqrt(deg(i) * deg(j)). Propane gives 2 / sqrt(2), about
					// 1.414.
					sum += Math
							.sqrt((1.0 / (this.ctab[i].length * this.ctab[this.ctab[i][j]].length)));
				}
			}
		}
		return sum;
	}

	/**
	 * Returns the number of cyclic atoms.
	 * 
	 * @return the number of atoms in rings
	 */
	@Deprecated
	public int ringAtomCount() {
		return rings.ringAtomCount();
	}

	/**
	 * Returns the number of cyclic bonds.
	 * 
	 * @return the number of bonds in rings
	 */
	@Deprecated
	public int ringBondCount() {
		return rings.ringBondCount();
	}

	/**
	 * Returns the number of rings.
	 * 
	 * @return the number of rings
	 */
	@Deprecated
	public int ringCount() {
		return rings.ringCount();
	}

	/**
	 * Returns the number of rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the number of rings of the given size
	 */
	@Deprecated
	public int ringCount(int ringSize) {
		return rings.ringCount(ringSize);
	}

	/**
	 * Returns the number of rings containing the atom.
	 * 
	 * @return ring count
	 */
	@Deprecated
	public int ringCountOfAtom(int atomIndex) {
		return rings.ringCountOfAtom(atomIndex);
	}

	/**
	 * Returns the atoms of all rings. The returned array element is an array of
	 * integers. The first element represents the first ring, the second one
	 * represents the second ring, etc. The contents of an inner array is the
	 * list of atom indices in the ring.
	 * 
	 * @return an array of rings.
	 */
	@Deprecated
	public int[][] rings() {
		return rings.rings();
	}

	/**
	 * Returns the atoms of the rings of a given size.
	 * 
	 * @param ringSize
	 *            ring size
	 * @return the atoms of the rings of the given size
	 */
	@Deprecated
	public int[][] rings(int ringSize) {
		return rings.rings(ringSize);
	}

	/**
	 * Returns the number of ring systems.
	 * 
	 * @return the number of ring systems
	 */
	@Deprecated
	public int ringSystemCount() {
		return rings.ringSystemCount();
	}

	/**
	 * Returns the number of ring systems of a given size.
	 * 
	 * @return the number of ring systems
	 */
	@Deprecated
	public int ringSystemCount(int ringSize) {
		return rings.ringSystemCount(ringSize);
	}

	/**
	 * Returns the atoms of the ring systems.
	 * 
	 * @return an array where the first [i,0] elements are the atoms of ring
	 *         systems. The [i,j] elements store the atom indices of the i-th
	 *         ring system.
	 */
	@Deprecated
	public int[][] ringSystems() {
		return rings.ringSystems();
	}

	/**
	 * Returns the ring systems of the specified size.
	 * 
	 * @return an array where the first [i,0] elements are the atoms of ring
	 *         systems. The [i,j] elements store the atom indices of the i-th
	 *         ring system.
	 */
	@Deprecated
	public int[][] ringSystems(int ringSize) {
		return rings.ringSystems(ringSize);
	}

	/**
	 * Returns the number of rotatable bonds.
	 * 
	 * @return the number of rotatable bonds.
	 */
	public int rotatableBondCount() {
		if ((flags & ROTATABLE) == 0) {
			markRotatableBonds();
		}
		int sum = 0;
		for (int i = 0; i < bondFlags.length; i++) {
			if ((bondFlags[i] & ROTATABLE) == ROTATABLE) {
				sum++;
			}
		}
		return sum;
	}

	/**
	 * Returns the length of the shortest topological path between two atoms.
	 * 
	 * @param a1
	 *            the index of the start atom
	 * @param a2
	 *            the index of the end atom
	 * @return the length of the shortest topological path between atom a1 and
	 *         atom a2
	 */
	public int shortestPath(int a1, int a2) {
		if (distances == null) {
			computeDistances();
		}
		// Returns 0 for the same atom or any hydrogen, and Integer.MAX_VALUE when no path exists.
		return distances[a1][a2];
	}

	/**
	 * Returns the atom indices of the smallest ring.
	 * 
	 * @return the indices of atoms of the smallest ring.
	 */
	@Deprecated
	public int[] smallestRing() {
		return rings.smallestRing();
	}

	/**
	 * Returns the number of atoms in the smallest ring.
	 * 
	 * @return the size of the smallest ring
	 */
	@Deprecated
	public int smallestRingSize() {
		return rings.smallestRingSize();
	}

	/**
	 * Returns the size of the smallest ring containing the atom.
	 * 
	 * @return the size of the smallest ring
	 */
	@Deprecated
	public int smallestRingSizeOfAtom(int atomIndex) {
		return rings.smallestRingSizeOfAtom(atomIndex);
	}

	/**
	 * Returns the smallest ring system.
	 * 
	 * @return the atoms of the smallest ring system
	 */
	@Deprecated
	public int[] smallestRingSystem() {
		return rings.smallestRingSystem();
	}

	/**
	 * Returns the size of the smallest ring system.
	 * 
	 * @return the size of the smallest ring system
	 */
	@Deprecated
	public int smallestRingSystemSize() {
		return rings.smallestRingSystemSize();
	}

	/**
	 * Returns the stereo configuration of an atom.
	 * <p>
	 * The atom must be asymmetric (sp3) or a stereodouble bond carbon (sp2).
	 * </p>
	 * 
	 * @param atomIndex
	 *            the index of the center
	 * @return the stereoconfiguration: "R", "S", "r", "s", "M", "P", "m" and
	 *         "p"
	 */
	@Deprecated
	public String stereo(int atomIndex) {
		return stereochemistry.stereo(atomIndex);
	}

	/**
	 * Determines E/Z configuration of a double bond.
	 * 
	 * @param atomIndex
	 *            index of the first atom
	 * @param sbcIndex
	 *            index of the second atom
	 * @return the stereo configuration: "E", "Z", "e" or "z"
	 */
	@Deprecated
	public String stereo(int atomIndex, int sbcIndex) {
		return stereochemistry.stereo(atomIndex, sbcIndex);
	}

	/**
	 * Returns the number of double bonds that have stereo significance.
	 * <p>
	 * Double bond are regarded double bond carbons (stereodouble bonds, sp2).
	 * </p>
	 * 
	 * @return the number of stereodouble bonds.
	 */
	@Deprecated
	public int stereoDoubleBondCount() {
		return stereochemistry.stereoDoubleBondCount();
	}

	/**
	 * Returns the steric effect index (SEI): the sum of the cubed covalent
	 * radii (relative to carbon) of the other atoms divided by their cubed
	 * topological distance from the atom.
	 * 
	 * @return SEI index
	 */
	public double stericEffectIndex(int atomIndex) {
		if (distances == null) {
			computeDistances();
		}
		double sum = 0;
		double r0 = PeriodicSystem.getCovalentRadius(6);
		for (int i = 0; i < this.distances[atomIndex].length; i++) {
			if (i == atomIndex) {
				continue;
			}
			// Atoms in other fragments and hydrogens (distance 0) are skipped, so a disconnected
			// molecule still gives a finite value.
			if (this.distances[atomIndex][i] == Integer.MAX_VALUE) {
				continue;
			}
			if (this.distances[atomIndex][i] == 0) {
				continue;
			}
			double r = PeriodicSystem.getCovalentRadius(molecule.getAtom(i).getAtno());
			// The covalent radius is taken relative to carbon and cubed. A carbon at distance 1
			// adds 1; a carbon at distance 2 adds 1/8.
			sum += ((r / r0) * (r / r0) * (r / r0))
					/ (this.distances[atomIndex][i]
							* this.distances[atomIndex][i] * this.distances[atomIndex][i]);
		}
		return sum;
	}

	/**
	 * Returns the Szeged index.
	 * <p>
	 * Let G be a graph of a molecule consisting of atoms
	 * {v<sub>1</sub>,...,v<sub>n</sub>} and bonds {e<sub>1</sub>,...,e<sub>b</sub>
	 * }. The distance between a pair of atoms, i.e. the length of the shortest
	 * path connecting them D (v<sub>i</sub>,v<sub>j</sub>) is the smallest number
	 * of bonds that must be crossed to get from one to the other. Let e = (
	 * v<sub>i</sub>,v<sub>j</sub>) be a bond of G. Let W(v<sub>i</sub>|e)
	 * denote the number of atoms closer to v<sub>i</sub> than to v<sub>j</sub>.
	 * Then the Szeged index is the sum over all bonds e of the product
	 * W(v<sub>i</sub>|e)W(v<sub>j</sub>|e).
	 * </p>
	 * 
	 * @return the Szeged index
	 */
	public int szegedIndex() {
		if (distances == null) {
			computeDistances();
		}
		int sum = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				if (this.distances[i][j] == 1) {
					// Both counts start at 1 to include i and j themselves. In propane each bond
					// splits 1 against 2, so the index is 2 + 2 = 4.
					int Wi = 1;
					int Wj = 1;
					for (int k = 0; k < this.distances[i].length; k++) {
						if (k == i || k == j) {
							continue;
						}
						// Atoms at equal distance go to neither side. This includes hydrogens
						// (both 0) and atoms in other fragments (both Integer.MAX_VALUE).
						if (this.distances[i][k] < this.distances[j][k]) {
							Wi++;
						} else if (this.distances[i][k] > this.distances[j][k]) {
							Wj++;
						}
					}
					sum += (Wi * Wj);
				}
			}
		}
		return sum;
	}

	@Override
	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
		// The ring analyser receives the same environment; stereochemistry is not given it.
		rings.setLicenseEnvironment(env);
	}

	public boolean isLicensed() {
		return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group",
				licenseEnvironment);
	}

	private void checkLicense() throws LicenseException {
		LicenseHandler.getInstance().checkLicense("Geometry Plugin Group",
				licenseEnvironment);
	}

	/**
	 * Returns the Wiener index. The Wiener index is the sum of the lengths of
	 * the shortest topological paths between all possible pairs of atoms.
	 * 
	 * @return Wiener index
	 */
	public int wienerIndex() {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Integer.MAX_VALUE;
		}
		int sum = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				// Hydrogen pairs hold 0 and add nothing. Propane gives 1 + 1 + 2 = 4.
				sum += this.distances[i][j];
			}
		}
		return sum;
	}

	/**
	 * Returns the Wiener polarity.
	 * 
	 * @return number of unordered pairs of atoms at a distance 3 in molecular
	 *         graph
	 */
	public int wienerPolarity() {
		if (distances == null) {
			computeDistances();
		}
		if (!connected) {
			return Integer.MAX_VALUE;
		}
		int count = 0;
		for (int i = 0; i < this.distances.length; i++) {
			for (int j = (i + 1); j < this.distances[i].length; j++) {
				if (this.distances[i][j] == 3) {
					count++;
				}
			}
		}
		return count;
	}

}
