package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

/**
 * A structural repeating unit; its subscript is the repetition count, such as "n" or "3".
 */
public class RepeatingUnitSgroup extends Sgroup {
  public RepeatingUnitSgroup() {
    super(SgroupType.SRU);
  }
}
