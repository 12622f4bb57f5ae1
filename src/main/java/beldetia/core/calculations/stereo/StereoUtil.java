package beldetia.core.calculations.stereo;

import beldetia.core.calculations.Parity;
import beldetia.struc.MoleculeGraph;

import java.util.stream.IntStream;

/**
 * Tetrahedral stereocentres found from the constitution.
 */
public final class StereoUtil {
  private StereoUtil() {
  }

  /**
   * @return the indices of the atoms with four different neighbours
   */
  public static int[] getPossibleAtomCenteredStereoAtoms(MoleculeGraph mg) {
    boolean[] asym = Parity.asymmetricAtoms(mg);
    return IntStream.range(0, asym.length).filter(i -> asym[i]).toArray();
  }

  /**
   * @return those of {@link #getPossibleAtomCenteredStereoAtoms} whose configuration is not given
   */
  public static int[] getPossibleAtomCenteredStereoAtomsWithNoParity(MoleculeGraph mg) {
    return IntStream.of(getPossibleAtomCenteredStereoAtoms(mg)).filter(i -> mg.getParity(i) == 0).toArray();
  }
}
