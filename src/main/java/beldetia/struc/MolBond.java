package beldetia.struc;

/**
 * A bond between two atoms. The type lives in the low bits of the flags; the wedge bits (mask 48)
 * are read at the first atom: 16 up, 32 down, 48 either.
 */
public class MolBond {
  public static final int SINGLE = 1;
  public static final int DOUBLE = 2;
  public static final int TRIPLE = 3;
  public static final int AROMATIC = 4;
  /** Query bond of any type. */
  public static final int ANY = 8;
  /** Coordinate (dative) bond. */
  public static final int COORDINATE = 9;

  static final int TYPE_MASK = 15;
  static final int UP = 16;
  static final int DOWN = 32;
  public static final int EITHER = 48;

  MolAtom atom1;
  MolAtom atom2;
  private int flags;

  public MolBond(MolAtom a1, MolAtom a2) {
    atom1 = a1;
    atom2 = a2;
    flags = SINGLE;
  }

  public int getType() {
    return flags & TYPE_MASK;
  }

  public void setType(int type) {
    setFlags(type, TYPE_MASK);
  }

  public int getFlags() {
    return flags;
  }

  /**
   * Sets the bits of the mask to those of the value.
   */
  public void setFlags(int value, int mask) {
    flags = (flags & ~mask) | (value & mask);
  }

  public MolAtom getAtom1() {
    return atom1;
  }

  public MolAtom getAtom2() {
    return atom2;
  }

  public MolAtom getOtherAtom(MolAtom a) {
    return a == atom1 ? atom2 : atom1;
  }

  public boolean isCoordinate() {
    return getType() == COORDINATE;
  }
}
