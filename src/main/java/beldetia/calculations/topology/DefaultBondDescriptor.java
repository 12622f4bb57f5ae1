/*
 * Uses a bond's type as its descriptor, and rebuilds a bond of that type between two given atoms.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class DefaultBondDescriptor implements BondDescriptor
{

  public int getDescriptor(MolBond bond)
  {
    return bond.getType();
  }

  public MolBond getMolBond(int descriptor, MolAtom a1, MolAtom a2)
  {
    MolBond result = new MolBond(a1, a2);
    result.setType(descriptor);
    return result;
  }
  
}
