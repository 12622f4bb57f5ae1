package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * Atoms that stand as many times as the subscript says, once expanded.
 */
public class MultipleSgroup extends Sgroup {
  public MultipleSgroup() {
    super(SgroupType.MULTIPLE);
  }
}
