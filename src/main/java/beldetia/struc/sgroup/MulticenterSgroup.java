package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A central atom that stands for a bond to all the other atoms of the group, such as a
 * cyclopentadienyl ring bound to a metal.
 */
public class MulticenterSgroup extends Sgroup {
  private MolAtom centralAtom;

  public MulticenterSgroup() {
    super(SgroupType.MULTICENTER);
  }

  public MolAtom getCentralAtom() {
    return centralAtom;
  }

  public void setCentralAtom(MolAtom a) {
    centralAtom = a;
  }
}
