package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of atoms of a molecule with a meaning of its own, such as a repeating unit.
 */
public class Sgroup {
  private final SgroupType type;
  final List<MolAtom> atoms = new ArrayList<MolAtom>();
  private final List<Sgroup> children = new ArrayList<Sgroup>();
  private Sgroup parentSgroup;
  private String subscript;
  private int xState = 1;

  protected Sgroup(SgroupType type) {
    this.type = type;
  }

  /**
   * @return the type code: 2 for a repeating unit
   */
  public int getType() {
    return type.getCode();
  }

  public MolAtom[] getAtomArray() {
    return atoms.toArray(new MolAtom[0]);
  }

  public void add(MolAtom a) {
    atoms.add(a);
  }

  public int indexOf(MolAtom a) {
    return atoms.indexOf(a);
  }

  public int getAtomCount() {
    return atoms.size();
  }

  public String getSubscript() {
    return subscript;
  }

  public void setSubscript(String s) {
    subscript = s;
  }

  /**
   * @param state 1 expanded, 2 contracted
   */
  public void setXState(int state) {
    xState = state;
  }

  public int getChildSgroupCount() {
    return children.size();
  }

  public Sgroup getChildSgroup(int i) {
    return children.get(i);
  }

  /**
   * Makes this group the parent of the given one.
   */
  public void addChildSgroup(Sgroup child) {
    if (child.parentSgroup != null) {
      child.parentSgroup.children.remove(child);
    }
    child.parentSgroup = this;
    children.add(child);
  }

  void removeChildSgroup(Sgroup child) {
    children.remove(child);
    child.parentSgroup = null;
  }

  public Sgroup getParentSgroup() {
    return parentSgroup;
  }

  public boolean isDescendantOf(Sgroup g) {
    for (Sgroup p = parentSgroup; p != null; p = p.parentSgroup) {
      if (p == g) {
        return true;
      }
    }
    return false;
  }
}
