/*
 * setMolecule does all the work once. It reads aromatic bonds from an aromatized copy, walks each
 * SSSR ring to set per-ring flag bits and per-atom ring statistics, then merges rings that share
 * atoms into systems. Every query afterwards only filters or counts these arrays, so setMolecule
 * must come first. The answers stay those of the molecule at that call, except that
 * isAliphaticAtom and isChainBond read atomic numbers from the molecule itself. The ring and
 * system arrays handed out are the stored ones.
 */
package beldetia.calculations;

import java.util.Arrays;
import java.util.function.IntPredicate;
import java.util.stream.IntStream;

import beldetia.core.util.BondTable;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Ring analysis on the smallest set of smallest rings (SSSR) of a molecule. A ring is aromatic
 * when all its bonds are aromatic, else aliphatic; carbo when all its atoms are carbons, else
 * hetero. A ring is fused when it shares a bond with another ring; a fused ring of a family
 * shares a bond with another ring of that family. A ring system is a group of rings joined by
 * shared atoms; its size is the number of its rings. All results are computed in
 * {@link #setMolecule(MoleculeGraph, int)}.
 */
public class Ring {
	/**
	 * Bit flags for ringFlags. Each ring gets exactly one of AROMATIC or ALIPHATIC and one of
	 * CARBO or HETERO, and callers OR them into masks such as CARBO | AROMATIC.
	 */
	private static final int AROMATIC = 1;
	private static final int ALIPHATIC = 2;
	private static final int CARBO = 4;
	private static final int HETERO = 8;
	/** Shares a bond with another ring. */
	private static final int FUSED = 16;
	/** Shares a bond with another ring of the same aromaticity. */
	private static final int FUSED_ALIKE = 32;
	/**
	 * Size argument of filter that turns the size test off.
	 */
	private static final int ANY_SIZE = -1;

	private String licenseEnvironment = "";
	private MoleculeGraph mol;
	/**
	 * SSSR rings as atom-index arrays in ring order. ringFlags and ringSizes are parallel to it by
	 * ring index.
	 */
	private int[][] rings;
	private int[] ringFlags;
	private int[] ringSizes;
	/**
	 * Ring systems as ascending atom-index arrays, ordered by their lowest ring index. systemSizes
	 * holds how many rings each one has.
	 */
	private int[][] systems;
	private int[] systemSizes;
	/**
	 * Indexed by bond and atom index of mol. An atom is aromatic when it ends at least one
	 * aromatic bond.
	 */
	private boolean[] aromaticBond;
	private boolean[] aromaticAtom;
	private boolean[] ringBond;
	/**
	 * A 0 in atomSmallestRing means the atom is in no ring, since every ring has at least three
	 * atoms.
	 */
	private int[] atomRingCount;
	private int[] atomLargestRing;
	private int[] atomSmallestRing;

	public void setLicenseEnvironment(String env) {
		licenseEnvironment = env;
	}

	/**
	 * Sets the molecule and computes its rings.
	 * 
	 * @param mol
	 *            the molecule
	 * @param aromatizationMethod
	 *            the aromatization method aromaticity is perceived with
	 */
	public void setMolecule(MoleculeGraph mol, int aromatizationMethod) {
		this.mol = mol;
		int nAtoms = mol.getAtomCount();
		int nBonds = mol.getBondCount();
		// Aromaticity is read from an aromatized copy, so the caller's bond types stay as given.
		Molecule arom = ((Molecule) mol).cloneMolecule();
		arom.aromatize(aromatizationMethod);
		aromaticBond = new boolean[nBonds];
		aromaticAtom = new boolean[nAtoms];
		// Bond b of the copy is read as bond b of mol, so the copy must keep the bond order. The
		// cast above also requires mol to be a Molecule.
		for (int b = 0; b < nBonds; b++) {
			if (arom.getBond(b).getType() == MolBond.AROMATIC) {
				aromaticBond[b] = true;
				aromaticAtom[mol.indexOf(mol.getBond(b).getAtom1())] = true;
				aromaticAtom[mol.indexOf(mol.getBond(b).getAtom2())] = true;
			}
		}
		rings = mol.getSSSR();
		int n = rings.length;
		BondTable bt = mol.getBondTable();
		int[][] ringBonds = new int[n][];
		ringFlags = new int[n];
		ringSizes = new int[n];
		ringBond = new boolean[nBonds];
		atomRingCount = new int[nAtoms];
		atomLargestRing = new int[nAtoms];
		atomSmallestRing = new int[nAtoms];
		for (int r = 0; r < n; r++) {
			int size = rings[r].length;
			boolean aromatic = true;
			boolean carbo = true;
			ringSizes[r] = size;
			ringBonds[r] = new int[size];
			for (int k = 0; k < size; k++) {
				int a = rings[r][k];
				// Pairs each atom with the next, wrapping the last back to the first: for ring
				// [0,1,2,3,4,5], k = 5 looks up bond 5-0. This needs consecutive ring atoms to be
				// bonded, because getBondIndex gives -1 otherwise.
				int b = bt.getBondIndex(a, rings[r][(k + 1) % size]);
				ringBonds[r][k] = b;
				ringBond[b] = true;
				// A single non-aromatic bond makes the ring aliphatic, and a single non-carbon
				// atom makes it hetero.
				aromatic &= aromaticBond[b];
				carbo &= mol.getAtom(a).getAtno() == 6;
				atomRingCount[a]++;
				atomLargestRing[a] = Math.max(atomLargestRing[a], size);
				// A 0 means no ring has been seen yet, so the first ring size is taken as it is.
				atomSmallestRing[a] = atomSmallestRing[a] == 0 ? size : Math.min(atomSmallestRing[a], size);
			}
			ringFlags[r] = (aromatic ? AROMATIC : ALIPHATIC) | (carbo ? CARBO : HETERO);
		}
		// system[r] is the lowest ring index of the ring system of ring r.
		int[] system = new int[n];
		for (int r = 0; r < n; r++) {
			system[r] = r;
		}
		// Compares every ring pair once. Sharing a bond marks both rings fused. Sharing an atom,
		// as spiro rings do, also joins their systems.
		for (int r = 0; r < n; r++) {
			for (int s = r + 1; s < n; s++) {
				if (intersect(ringBonds[r], ringBonds[s])) {
					// Example: a benzene fused to a cyclohexane gives both rings FUSED only,
					// because their AROMATIC bits differ; the two rings of naphthalene both also
					// get FUSED_ALIKE.
					int fused = (ringFlags[r] & AROMATIC) == (ringFlags[s] & AROMATIC) ? FUSED | FUSED_ALIKE : FUSED;
					ringFlags[r] |= fused;
					ringFlags[s] |= fused;
				}
				if (intersect(rings[r], rings[s]) && system[r] != system[s]) {
					// Relabels the whole higher-labelled system to the lower label, which keeps
					// each label equal to the lowest ring index in its system. Example: with
					// labels [0,1,1], if rings 0 and 2 share an atom, both rings labelled 1 become
					// 0.
					int from = Math.max(system[r], system[s]);
					int to = Math.min(system[r], system[s]);
					for (int t = 0; t < n; t++) {
						if (system[t] == from) {
							system[t] = to;
						}
					}
				}
			}
		}
		systems = new int[n][];
		systemSizes = new int[n];
		int m = 0;
		for (int l = 0; l < n; l++) {
			// Only a ring whose label is its own index starts a system. All its members have
			// indices of at least l, so the inner loop starts there.
			if (system[l] == l) {
				boolean[] in = new boolean[nAtoms];
				for (int r = l; r < n; r++) {
					if (system[r] == l) {
						systemSizes[m]++;
						for (int a : rings[r]) {
							in[a] = true;
						}
					}
				}
				// Ranging over atom indices lists each system atom once and in ascending order,
				// however many of its rings share it.
				systems[m++] = IntStream.range(0, nAtoms).filter(a -> in[a]).toArray();
			}
		}
		// Trims the arrays, which were sized for one system per ring, to the m systems found.
		systems = Arrays.copyOf(systems, m);
		systemSizes = Arrays.copyOf(systemSizes, m);
	}

	/**
	 * True when the arrays share any value; an empty array shares none.
	 */
	private static boolean intersect(int[] a, int[] b) {
		for (int x : a) {
			for (int y : b) {
				if (x == y) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the rings that have all the family bits of mask and the given size (any size for
	 * ANY_SIZE).
	 */
	private int[][] filter(int mask, int size) {
		// A mask of 0 matches every ring. The stored ring arrays are returned themselves, so a
		// caller that changes them changes this object's rings.
		return IntStream.range(0, rings.length)
				.filter(r -> (ringFlags[r] & mask) == mask && (size == ANY_SIZE || ringSizes[r] == size))
				.mapToObj(r -> rings[r]).toArray(int[][]::new);
	}

	private static int count(int n, IntPredicate p) {
		// Counts the indices 0 to n-1 that p accepts.
		return (int) IntStream.range(0, n).filter(p).count();
	}

	/**
	 * Returns the index of the first largest (sign 1) or smallest (sign -1) size, or -1 if there
	 * is none.
	 */
	private static int extreme(int[] sizes, int sign) {
		int best = -1;
		for (int i = 0; i < sizes.length; i++) {
			// The strict comparison keeps the first index on ties: sizes [6,5,6] give 0 for sign 1
			// and 1 for sign -1.
			if (best < 0 || sign * (sizes[i] - sizes[best]) > 0) {
				best = i;
			}
		}
		return best;
	}

	public int[][] rings() { return filter(0, ANY_SIZE); }
	public int[][] rings(int ringSize) { return filter(0, ringSize); }
	public int ringCount() { return rings.length; }
	public int ringCount(int ringSize) { return filter(0, ringSize).length; }

	public int[][] aromaticRings() { return filter(AROMATIC, ANY_SIZE); }
	public int[][] aromaticRings(int ringSize) { return filter(AROMATIC, ringSize); }
	public int aromaticRingCount() { return filter(AROMATIC, ANY_SIZE).length; }
	public int aromaticRingCount(int ringSize) { return filter(AROMATIC, ringSize).length; }

	public int[][] aliphaticRings() { return filter(ALIPHATIC, ANY_SIZE); }
	public int[][] aliphaticRings(int ringSize) { return filter(ALIPHATIC, ringSize); }
	public int aliphaticRingCount() { return filter(ALIPHATIC, ANY_SIZE).length; }
	public int aliphaticRingCount(int ringSize) { return filter(ALIPHATIC, ringSize).length; }

	public int[][] carboRings() { return filter(CARBO, ANY_SIZE); }
	public int[][] carboRings(int ringSize) { return filter(CARBO, ringSize); }
	public int carboRingCount() { return filter(CARBO, ANY_SIZE).length; }
	public int carboRingCount(int ringSize) { return filter(CARBO, ringSize).length; }
	public int carboaromaticRingCount() { return filter(CARBO | AROMATIC, ANY_SIZE).length; }
	public int carboaliphaticRingCount() { return filter(CARBO | ALIPHATIC, ANY_SIZE).length; }

	public int[][] heteroRings() { return filter(HETERO, ANY_SIZE); }
	public int[][] heteroRings(int ringSize) { return filter(HETERO, ringSize); }
	public int heteroRingCount() { return filter(HETERO, ANY_SIZE).length; }
	public int heteroRingCount(int ringSize) { return filter(HETERO, ringSize).length; }
	public int[][] heteroaromaticRings() { return filter(HETERO | AROMATIC, ANY_SIZE); }
	public int[][] heteroaromaticRings(int ringSize) { return filter(HETERO | AROMATIC, ringSize); }
	public int heteroaromaticRingCount() { return filter(HETERO | AROMATIC, ANY_SIZE).length; }
	public int heteroaromaticRingCount(int ringSize) { return filter(HETERO | AROMATIC, ringSize).length; }
	public int[][] heteroaliphaticRings() { return filter(HETERO | ALIPHATIC, ANY_SIZE); }
	public int[][] heteroaliphaticRings(int ringSize) { return filter(HETERO | ALIPHATIC, ringSize); }
	public int heteroaliphaticRingCount() { return filter(HETERO | ALIPHATIC, ANY_SIZE).length; }
	public int heteroaliphaticRingCount(int ringSize) { return filter(HETERO | ALIPHATIC, ringSize).length; }

	public int fusedRingCount() { return filter(FUSED, ANY_SIZE).length; }
	public int[][] fusedAromaticRings() { return filter(FUSED_ALIKE | AROMATIC, ANY_SIZE); }
	public int[][] fusedAromaticRings(int ringSize) { return filter(FUSED_ALIKE | AROMATIC, ringSize); }
	public int fusedAromaticRingCount() { return filter(FUSED_ALIKE | AROMATIC, ANY_SIZE).length; }
	public int fusedAromaticRingCount(int ringSize) { return filter(FUSED_ALIKE | AROMATIC, ringSize).length; }
	public int[][] fusedAliphaticRings() { return filter(FUSED_ALIKE | ALIPHATIC, ANY_SIZE); }
	public int[][] fusedAliphaticRings(int ringSize) { return filter(FUSED_ALIKE | ALIPHATIC, ringSize); }
	public int fusedAliphaticRingCount() { return filter(FUSED_ALIKE | ALIPHATIC, ANY_SIZE).length; }
	public int fusedAliphaticRingCount(int ringSize) { return filter(FUSED_ALIKE | ALIPHATIC, ringSize).length; }

	/**
	 * Returns the stored array itself.
	 */
	public int[][] ringSystems() { return systems; }
	public int ringSystemCount() { return systems.length; }
	/**
	 * ringSize here is a number of rings in a system, not of atoms.
	 */
	public int ringSystemCount(int ringSize) { return ringSystems(ringSize).length; }

	/**
	 * Returns the ring systems made of ringSize rings.
	 */
	public int[][] ringSystems(int ringSize) {
		return IntStream.range(0, systems.length).filter(s -> systemSizes[s] == ringSize)
				.mapToObj(s -> systems[s]).toArray(int[][]::new);
	}

	/**
	 * With no rings, extreme gives -1, and these methods return an empty array or 0.
	 */
	public int[] largestRing() { int r = extreme(ringSizes, 1); return r < 0 ? new int[0] : rings[r]; }
	public int largestRingSize() { int r = extreme(ringSizes, 1); return r < 0 ? 0 : ringSizes[r]; }
	public int[] smallestRing() { int r = extreme(ringSizes, -1); return r < 0 ? new int[0] : rings[r]; }
	public int smallestRingSize() { int r = extreme(ringSizes, -1); return r < 0 ? 0 : ringSizes[r]; }
	public int[] largestRingSystem() { int s = extreme(systemSizes, 1); return s < 0 ? new int[0] : systems[s]; }
	public int largestRingSystemSize() { int s = extreme(systemSizes, 1); return s < 0 ? 0 : systemSizes[s]; }
	public int[] smallestRingSystem() { int s = extreme(systemSizes, -1); return s < 0 ? new int[0] : systems[s]; }
	public int smallestRingSystemSize() { int s = extreme(systemSizes, -1); return s < 0 ? 0 : systemSizes[s]; }

	public int ringCountOfAtom(int atomIndex) { return atomRingCount[atomIndex]; }
	public int largestRingSizeOfAtom(int atomIndex) { return atomLargestRing[atomIndex]; }
	public int smallestRingSizeOfAtom(int atomIndex) { return atomSmallestRing[atomIndex]; }

	public boolean isRingAtom(int atomIndex) { return atomRingCount[atomIndex] > 0; }
	public boolean isRingBond(int bondIndex) { return ringBond[bondIndex]; }
	public boolean isAromaticAtom(int atomIndex) { return aromaticAtom[atomIndex]; }
	public boolean isAromaticBond(int bondIndex) { return aromaticBond[bondIndex]; }

	/** Non-aromatic carbon. */
	public boolean isAliphaticAtom(int atomIndex) {
		// Only carbons count, so a non-aromatic nitrogen is not aliphatic here. The atomic number
		// is read from mol as it is now.
		return !aromaticAtom[atomIndex] && mol.getAtom(atomIndex).getAtno() == 6;
	}

	/** Non-aromatic carbon in no ring. */
	public boolean isChainAtom(int atomIndex) {
		return isAliphaticAtom(atomIndex) && atomRingCount[atomIndex] == 0;
	}

	/** Non-aromatic bond outside rings between two carbons. */
	public boolean isChainBond(int bondIndex) {
		MolBond b = mol.getBond(bondIndex);
		// Uses the ring and aromatic flags from setMolecule but reads atomic numbers from mol as
		// it is now.
		return !aromaticBond[bondIndex] && !ringBond[bondIndex] && b.getAtom1().getAtno() == 6
				&& b.getAtom2().getAtno() == 6;
	}

	public int ringAtomCount() { return count(atomRingCount.length, this::isRingAtom); }
	public int ringBondCount() { return count(ringBond.length, this::isRingBond); }
	public int aromaticAtomCount() { return count(aromaticAtom.length, this::isAromaticAtom); }
	public int aromaticBondCount() { return count(aromaticBond.length, this::isAromaticBond); }
	public int aliphaticAtomCount() { return count(aromaticAtom.length, this::isAliphaticAtom); }
	/**
	 * Unlike aliphaticAtomCount, this counts every non-aromatic bond, whatever its atoms.
	 */
	public int aliphaticBondCount() { return count(aromaticBond.length, b -> !aromaticBond[b]); }
	public int chainAtomCount() { return count(aromaticAtom.length, this::isChainAtom); }
	public int chainBondCount() { return count(aromaticBond.length, this::isChainBond); }
}
