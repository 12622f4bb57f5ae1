package beldetia.struc;

import beldetia.core.util.BondTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Atoms and bonds of a molecule with their coordinates. Stereo perception, symmetry classes and
 * rings are computed through CDK from the graph as it stands at each call.
 */
public abstract class MoleculeGraph implements Cloneable {
  List<MolAtom> atoms = new ArrayList<MolAtom>();
  List<MolBond> bonds = new ArrayList<MolBond>();
  /** 0 (no coordinates), 2 or 3. */
  int dim;
  /** Stored parities of a molecule without coordinates, null if none. */
  int[] parity;

  void add(MolAtom a) {
    a.parent = this;
    atoms.add(a);
  }

  void add(MolBond b) {
    bonds.add(b);
    b.atom1.bonds.add(b);
    b.atom2.bonds.add(b);
  }

  void removeBond(MolBond b) {
    bonds.remove(b);
    b.atom1.bonds.remove(b);
    b.atom2.bonds.remove(b);
  }

  /**
   * Removes the atom and its bonds.
   */
  public void removeAtom(MolAtom a) {
    int i = indexOf(a);
    for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
      removeBond(b);
    }
    atoms.remove(i);
    a.parent = null;
    if (parity != null) {
      int[] p = new int[parity.length - 1];
      System.arraycopy(parity, 0, p, 0, i);
      System.arraycopy(parity, i + 1, p, i, p.length - i);
      parity = p;
    }
  }

  public int getAtomCount() {
    return atoms.size();
  }

  public MolAtom getAtom(int i) {
    return atoms.get(i);
  }

  public int getBondCount() {
    return bonds.size();
  }

  public MolBond getBond(int i) {
    return bonds.get(i);
  }

  public int indexOf(MolAtom a) {
    return atoms.indexOf(a);
  }

  public int indexOf(MolBond b) {
    return bonds.indexOf(b);
  }

  /**
   * @return the neighbour indices of each atom, in the atom's bond order
   */
  public int[][] getCtab() {
    int[][] ctab = new int[atoms.size()][];
    for (int i = 0; i < ctab.length; i++) {
      MolAtom a = atoms.get(i);
      ctab[i] = new int[a.bonds.size()];
      for (int j = 0; j < ctab[i].length; j++) {
        ctab[i][j] = indexOf(a.bonds.get(j).getOtherAtom(a));
      }
    }
    return ctab;
  }

  public BondTable getBondTable() {
    int n = atoms.size();
    int[][] t = new int[n][n];
    for (int[] row : t) {
      Arrays.fill(row, -1);
    }
    for (int k = 0; k < bonds.size(); k++) {
      int i = indexOf(bonds.get(k).atom1);
      int j = indexOf(bonds.get(k).atom2);
      t[i][j] = k;
      t[j][i] = k;
    }
    return new BondTable(t);
  }

  /**
   * @return the number of implicit hydrogens of all atoms
   */
  public int getImplicitHcount() {
    int c = 0;
    for (MolAtom a : atoms) {
      c += a.implicitH;
    }
    return c;
  }

  public int getFragCount(int option) {
    int max = -1;
    for (int id : getFragIds(option)) {
      max = Math.max(max, id);
    }
    return max + 1;
  }

  /**
   * Connected components, numbered 0..n-1 in the order of each fragment's first atom. With option 2
   * the atoms of a multicenter S-group count as bonded to its central atom.
   */
  public int[] getFragIds(int option) {
    int n = atoms.size();
    int[] root = new int[n];
    for (int i = 0; i < n; i++) {
      root[i] = i;
    }
    for (MolBond b : bonds) {
      join(root, indexOf(b.atom1), indexOf(b.atom2));
    }
    if (option == 2) {
      for (int[] link : multicenterLinks()) {
        join(root, link[0], link[1]);
      }
    }
    int[] ids = new int[n];
    int[] idOfRoot = new int[n];
    Arrays.fill(idOfRoot, -1);
    int next = 0;
    for (int i = 0; i < n; i++) {
      int r = find(root, i);
      if (idOfRoot[r] == -1) {
        idOfRoot[r] = next++;
      }
      ids[i] = idOfRoot[r];
    }
    return ids;
  }

  /**
   * @return atom index pairs that count as bonded for fragment option 2
   */
  List<int[]> multicenterLinks() {
    return new ArrayList<int[]>();
  }

  private static int find(int[] root, int i) {
    while (root[i] != i) {
      i = root[i];
    }
    return i;
  }

  private static void join(int[] root, int i, int j) {
    root[find(root, i)] = find(root, j);
  }

  public boolean isMolecule() {
    return false;
  }

  public int getDim() {
    return dim;
  }

  @Override
  public abstract MoleculeGraph clone();

  /**
   * Applies the transformation to the coordinates of every atom.
   */
  public void transform(CTransform3D t) {
    for (MolAtom a : atoms) {
      double x = a.x, y = a.y, z = a.z;
      a.x = t.m00 * x + t.m01 * y + t.m02 * z + t.m03;
      a.y = t.m10 * x + t.m11 * y + t.m12 * z + t.m13;
      a.z = t.m20 * x + t.m21 * y + t.m22 * z + t.m23;
    }
  }

  /**
   * @return the compact form of this molecule
   */
  public Smolecule smol() {
    return new Smolecule();
  }

  /**
   * @return 8 for a CIP R centre, 16 for S, else 0
   */
  public int getChirality(int i) {
    return CdkBridge.chirality(this, i);
  }

  /**
   * @return 1 (odd) or 2 (even) for a tetrahedral centre of given configuration, in the molfile
   *         convention; 3 where an either bond starts at a possible stereocentre; else 0
   */
  public int getParity(int i) {
    return CdkBridge.parity(this, i);
  }

  /**
   * Stores the parities of a molecule without coordinates.
   */
  public void setParity(int[] p) {
    parity = p.clone();
  }

  /**
   * @return 64 for an E double bond, 128 for Z, else 0
   */
  public int getStereo2(MolBond b) {
    return CdkBridge.stereo2(this, b);
  }

  /**
   * Fills gi with symmetry classes: equal values exactly for symmetry-equivalent atoms.
   *
   * @param options kept for callers; every value gives the same classes
   */
  public void getGrinv(int[] gi, int options) {
    CdkBridge.grinv(this, gi, false);
  }

  /**
   * Fills gi with the symmetry classes of the molecule with its explicit hydrogens folded into
   * implicit counts; those hydrogens get a value of their own.
   */
  public void calcDehydrogenizedGrinv(int[] gi) {
    CdkBridge.grinv(this, gi, true);
  }

  /**
   * @return the atom indices of each ring of the smallest set of smallest rings, in ring order
   */
  public int[][] getSSSR() {
    return CdkBridge.sssr(this);
  }

  /**
   * @return one bit per bond index of the SSSR bonds; bit 0 is the top bit of word 0
   */
  public long[] getSSSRBondSetInLong() {
    long[] set = new long[Math.max(1, (bonds.size() + 63) / 64)];
    BondTable bt = getBondTable();
    for (int[] ring : getSSSR()) {
      for (int k = 0; k < ring.length; k++) {
        int b = bt.getBondIndex(ring[k], ring[(k + 1) % ring.length]);
        set[b / 64] |= 1L << 63 - b % 64;
      }
    }
    return set;
  }

  /**
   * The stereo perception reads a wedge at its narrow (first) atom only.
   */
  public boolean isOnlyFirstAtomInStereoCalculation() {
    return true;
  }
}
