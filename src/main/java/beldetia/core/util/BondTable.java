package beldetia.core.util;

/**
 * Bond indices by atom pair, as they stood when the table was made.
 */
public class BondTable {
  private final int[][] index;

  public BondTable(int[][] index) {
    this.index = index;
  }

  /**
   * @return the index of the bond between atoms i and j, -1 if they are not bonded
   */
  public int getBondIndex(int i, int j) {
    return index[i][j];
  }

  public int getAtomCount() {
    return index.length;
  }
}
