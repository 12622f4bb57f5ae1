package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Creates S-groups by type.
 */
public final class SgroupFactory {
  private SgroupFactory() {
  }

  /**
   * @return a new, empty S-group of the type for the molecule; it is not added to the molecule
   */
  public static Sgroup createSgroup(Molecule molecule, SgroupType type) {
    switch (type) {
      case SRU: return new RepeatingUnitSgroup();
      case MULTIPLE: return new MultipleSgroup();
      default: return new MulticenterSgroup();
    }
  }
}
