package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

/**
 * Finds asymmetric atoms and chiral centres.
 */
public final class Parity {
  private Parity() {
  }

  /**
   * @return for each atom, whether its four neighbours, an implicit hydrogen counting as one, are
   *         all different
   */
  public static boolean[] asymmetricAtoms(MoleculeGraph mol) {
    int n = mol.getAtomCount();
    int[] gi = new int[n];
    mol.calcDehydrogenizedGrinv(gi);
    int[][] ctab = mol.getCtab();
    boolean[] result = new boolean[n];
    for (int i = 0; i < n; i++) {
      int h = mol.getAtom(i).getImplicitHcount();
      if (ctab[i].length + h != 4 || h > 1) {
        continue;
      }
      // Hydrogens, implicit or explicit, all have the invariant 0.
      int[] values = new int[4];
      for (int j = 0; j < ctab[i].length; j++) {
        values[j] = gi[ctab[i][j]];
      }
      result[i] = java.util.Arrays.stream(values).distinct().count() == 4;
    }
    return result;
  }

  /**
   * @return for each atom, whether it has parity 1 or 2
   */
  public static boolean[] chiralAtoms(MoleculeGraph mol) {
    boolean[] result = new boolean[mol.getAtomCount()];
    for (int i = 0; i < result.length; i++) {
      int p = mol.getParity(i);
      result[i] = p == 1 || p == 2;
    }
    return result;
  }
}
