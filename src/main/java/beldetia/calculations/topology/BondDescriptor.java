package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * Encodes a bond as a number for topological comparison.
 */
public interface BondDescriptor
{
  int getDescriptor(MolBond bond);

  MolBond getMolBond(int descriptor, MolAtom a1, MolAtom a2);
}
