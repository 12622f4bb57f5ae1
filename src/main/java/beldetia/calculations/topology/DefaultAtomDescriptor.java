/*
 * Packs an atom's element, charge, implicit hydrogen count, chirality and bond-type counts into
 * one decimal long. getMolAtom recovers only the element from the top digits of such a code.
 */
package beldetia.calculations.topology;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

public class DefaultAtomDescriptor implements AtomDescriptor
{
  
  /*
   descriptor code, from the highest digits:
   atomic number
   charge + 20 (2 digits)
   implicit H count (1 digit)
   chirality (3 digits)
   bond counts (4 digits: single, double, triple, aromatic)
   */
  public long getDescriptor(MolAtom atom)
  {
    long code = atom.getAtno();
    code *= 100;
    code += 20+atom.getCharge();
    code *= 10;
    code += atom.getImplicitHcount();
    code *= 1000;
    code += getChirality(atom);
    int bondCounts = 0;
    for(int i = 0; i<atom.getBondCount(); i++)
    {
      switch(atom.getBond(i).getType())
      {
        case MolBond.SINGLE:bondCounts += 1000;break;
        case MolBond.DOUBLE:bondCounts += 100;break;
        case MolBond.TRIPLE:bondCounts += 10;break;
        case MolBond.AROMATIC:bondCounts += 1;break;
      }
    }
    // Example: carbon, charge 0, one implicit H, chirality 0, three single bonds gives 6, 620,
    // 6201, 6201000, then 62010003000.
    code *= 10000;
    code += bondCounts;
    return code;
  }

  protected int getChirality(MolAtom atom)
  {
    MoleculeGraph parent = atom.getParent();
    // Chirality is read from the parent graph by the atom's index, so the atom must have a parent.
    return parent.getChirality(parent.indexOf(atom));
  }
  
  public MolAtom getMolAtom(long code)
  {
    // Dividing by 10^10 drops the charge, hydrogen, chirality and bond digits, leaving the atomic
    // number (6 in the example).
    return new MolAtom((int)(code / Math.pow(10,10)));
  }
  
}
