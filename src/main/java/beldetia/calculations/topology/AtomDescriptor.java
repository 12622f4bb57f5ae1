package beldetia.calculations.topology;

import beldetia.struc.MolAtom;

/**
 * Encodes an atom as a number for topological comparison.
 */
public interface AtomDescriptor
{
  long getDescriptor(MolAtom atom);

  MolAtom getMolAtom(long code);
}
