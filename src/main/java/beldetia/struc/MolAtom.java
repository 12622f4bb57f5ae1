package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * An atom of a molecule graph. Atoms that are no element (query, pseudo, R-group and star atoms)
 * carry an atomic number outside 1..PeriodicSystem.getElementCount()-1.
 */
public class MolAtom {
  /** Query atom: any atom ("A"). */
  public static final int ANY = 121;
  /** Query atom: any atom but carbon and hydrogen ("Q"). */
  public static final int HETERO = 122;
  /** Query atom: one of a list of elements. */
  public static final int LIST = 123;
  /** Pseudo atom: a named group such as "Pol". */
  public static final int PSEUDO = 124;
  /** R-group attachment. */
  public static final int RGROUP = 125;
  /** Star atom "*": polymer end or multicenter centre. */
  public static final int STAR = 126;

  /** Enhanced stereo group types. */
  public static final int STGRP_ABS = 1;
  public static final int STGRP_OR = 2;
  public static final int STGRP_AND = 3;

  int atno;
  int charge;
  int massno;
  int implicitH;
  double x, y, z;
  String label;
  int atomMap;
  int stereoGroupType;
  MoleculeGraph parent;
  final List<MolBond> bonds = new ArrayList<MolBond>();

  public MolAtom(int atno) {
    this.atno = atno;
  }

  /**
   * A copy of the atom's own data, without bonds and parent.
   */
  MolAtom copy() {
    MolAtom a = new MolAtom(atno);
    a.charge = charge;
    a.massno = massno;
    a.implicitH = implicitH;
    a.x = x;
    a.y = y;
    a.z = z;
    a.label = label;
    a.atomMap = atomMap;
    a.stereoGroupType = stereoGroupType;
    return a;
  }

  public int getAtno() {
    return atno;
  }

  public int getCharge() {
    return charge;
  }

  /**
   * @return the mass number, 0 for the natural isotope mixture
   */
  public int getMassno() {
    return massno;
  }

  public int getImplicitHcount() {
    return implicitH;
  }

  public void setImplicitHcount(int count) {
    implicitH = count;
  }

  /**
   * @return the number of hydrogen atoms bonded to this atom
   */
  public int getExplicitHcount() {
    int c = 0;
    for (MolBond b : bonds) {
      if (b.getOtherAtom(this).atno == 1) {
        c++;
      }
    }
    return c;
  }

  public int getBondCount() {
    return bonds.size();
  }

  public MolBond getBond(int i) {
    return bonds.get(i);
  }

  /**
   * @return the bond between this atom and the other, null if there is none
   */
  public MolBond getBondTo(MolAtom other) {
    for (MolBond b : bonds) {
      if (b.getOtherAtom(this) == other) {
        return b;
      }
    }
    return null;
  }

  public MoleculeGraph getParent() {
    return parent;
  }

  public void setAtomMap(int map) {
    atomMap = map;
  }

  public int getStereoGroupType() {
    return stereoGroupType;
  }

  public void setStereoGroupType(int type) {
    stereoGroupType = type;
  }

  public static String symbolOf(int atno) {
    switch (atno) {
      case ANY: return "A";
      case HETERO: return "Q";
      case RGROUP: return "R";
      case STAR: return "*";
      default: return PeriodicSystem.getSymbol(atno);
    }
  }
}
