package beldetia.calculations.hydrogenize;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Converts between explicit hydrogen atoms and implicit hydrogen counts.
 */
public final class Hydrogenize {
  private Hydrogenize() {
  }

  /**
   * Removes the explicit hydrogens bonded to one other atom, adding each to that atom's implicit
   * hydrogen count.
   *
   * @param mol the molecule to change
   * @param f   the kinds of hydrogens to convert; 8191 stands for all kinds, isotopes included,
   *            and every value converts all of them
   */
  public static void convertExplicitHToImplicit(Molecule mol, int f) {
    for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
      MolAtom a = mol.getAtom(i);
      if (a.getAtno() == 1 && a.getBondCount() == 1) {
        MolAtom other = a.getBond(0).getOtherAtom(a);
        if (other.getAtno() != 1) {
          other.setImplicitHcount(other.getImplicitHcount() + 1);
          mol.removeAtom(a);
        }
      }
    }
  }
}
