package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A molecule: its graph with S-groups and named properties. A reaction is held as one molecule of
 * its reactants, agents and products.
 */
public class Molecule extends MoleculeGraph {
  private final List<Sgroup> sgroups = new ArrayList<Sgroup>();
  private final Map<String, String> properties = new LinkedHashMap<String, String>();
  boolean reaction;

  /**
   * Reads one molecule from SMILES, CXSMILES, reaction SMILES or MDL molfile text; the entry of
   * the importer. SMILES input is laid out in 2D with wedges that carry its stereo.
   *
   * @throws IllegalArgumentException if the text cannot be read
   */
  public static Molecule parse(String text) {
    return CdkBridge.parse(text);
  }

  @Override
  public boolean isMolecule() {
    return true;
  }

  @Override
  public Molecule clone() {
    return cloneMolecule();
  }

  /**
   * @return a deep copy with S-groups and properties
   */
  public Molecule cloneMolecule() {
    Molecule m = new Molecule();
    Map<MolAtom, MolAtom> map = new HashMap<MolAtom, MolAtom>();
    for (MolAtom a : atoms) {
      MolAtom c = a.copy();
      map.put(a, c);
      m.add(c);
    }
    for (MolBond b : bonds) {
      MolBond c = new MolBond(map.get(b.atom1), map.get(b.atom2));
      c.setFlags(b.getFlags(), -1);
      m.add(c);
    }
    Map<Sgroup, Sgroup> smap = new HashMap<Sgroup, Sgroup>();
    for (Sgroup s : sgroups) {
      Sgroup c = SgroupFactory.createSgroup(m, typeOf(s));
      for (MolAtom a : s.atoms) {
        c.add(map.get(a));
      }
      c.setSubscript(s.getSubscript());
      if (s instanceof MulticenterSgroup) {
        ((MulticenterSgroup) c).setCentralAtom(map.get(((MulticenterSgroup) s).getCentralAtom()));
      }
      smap.put(s, c);
      m.sgroups.add(c);
    }
    for (Sgroup s : sgroups) {
      if (s.getParentSgroup() != null) {
        smap.get(s.getParentSgroup()).addChildSgroup(smap.get(s));
      }
    }
    m.properties.putAll(properties);
    m.reaction = reaction;
    m.dim = dim;
    m.parity = parity == null ? null : parity.clone();
    return m;
  }

  private static SgroupType typeOf(Sgroup s) {
    return s instanceof RepeatingUnitSgroup ? SgroupType.SRU
        : s instanceof MultipleSgroup ? SgroupType.MULTIPLE : SgroupType.MULTICENTER;
  }

  /**
   * The same as {@link #cloneMolecule()}: the properties are the molecule's document.
   */
  public Molecule cloneMoleculeWithDocument() {
    return cloneMolecule();
  }

  /**
   * Bonds of aromatic rings get type 4; implicit hydrogen counts stay.
   *
   * @param method the aromatization method; every method perceives aromaticity by the Daylight
   *               model
   */
  public void aromatize(int method) {
    CdkBridge.aromatize(this);
  }

  /**
   * @param format "smiles"
   * @return the molecule as SMILES with atom maps
   */
  public String toFormat(String format) {
    if (!"smiles".equalsIgnoreCase(format)) {
      throw new IllegalArgumentException("Unsupported format: " + format);
    }
    return CdkBridge.toSmiles(this);
  }

  public Sgroup[] getSgroupArray() {
    return sgroups.toArray(new Sgroup[0]);
  }

  public int getSgroupCount() {
    return sgroups.size();
  }

  /**
   * @param s the S-group
   * @param check kept for callers; the group is always added as it is, with its parent links
   */
  public void addSgroup(Sgroup s, boolean check) {
    sgroups.add(s);
  }

  /**
   * Removes the S-group but keeps its atoms; its children go to its parent.
   */
  public void ungroupSgroup(Sgroup s) {
    sgroups.remove(s);
    Sgroup parent = s.getParentSgroup();
    while (s.getChildSgroupCount() > 0) {
      Sgroup child = s.getChildSgroup(0);
      if (parent != null) {
        parent.addChildSgroup(child);
      } else {
        s.removeChildSgroup(child);
      }
    }
    if (parent != null) {
      parent.removeChildSgroup(s);
    }
  }

  /**
   * Multiplies out every multiple S-group: its atoms stand as many times as its subscript says,
   * chained head to tail through its crossing bonds, and the group is removed.
   */
  public void expandSgroups() {
    for (Sgroup s : getSgroupArray()) {
      if (s instanceof MultipleSgroup) {
        expand(s, Integer.parseInt(s.getSubscript()));
        ungroupSgroup(s);
      }
    }
  }

  private void expand(Sgroup s, int count) {
    List<MolBond> crossing = new ArrayList<MolBond>();
    List<MolBond> inner = new ArrayList<MolBond>();
    for (MolBond b : bonds) {
      boolean in1 = s.atoms.contains(b.atom1);
      boolean in2 = s.atoms.contains(b.atom2);
      if (in1 && in2) {
        inner.add(b);
      } else if (in1 || in2) {
        crossing.add(b);
      }
    }
    MolBond head = crossing.size() > 1 ? crossing.get(0) : null;
    MolBond tail = crossing.size() > 1 ? crossing.get(1) : null;
    Map<MolAtom, MolAtom> previous = new HashMap<MolAtom, MolAtom>();
    for (MolAtom a : s.atoms) {
      previous.put(a, a);
    }
    for (int k = 1; k < count; k++) {
      Map<MolAtom, MolAtom> copy = new HashMap<MolAtom, MolAtom>();
      for (MolAtom a : s.atoms) {
        MolAtom c = a.copy();
        copy.put(a, c);
        add(c);
        for (Sgroup other : sgroups) {
          if (other != s && other.atoms.contains(a)) {
            other.add(c);
          }
        }
      }
      for (MolBond b : inner) {
        MolBond c = new MolBond(copy.get(b.atom1), copy.get(b.atom2));
        c.setFlags(b.getFlags(), -1);
        add(c);
      }
      if (tail != null) {
        MolBond link = new MolBond(previous.get(innerAtom(tail, s)), copy.get(innerAtom(head, s)));
        link.setFlags(tail.getFlags(), -1);
        add(link);
      }
      previous = copy;
    }
    if (tail != null && count > 1) {
      MolAtom last = previous.get(innerAtom(tail, s));
      MolAtom outer = tail.getOtherAtom(innerAtom(tail, s));
      removeBond(tail);
      MolBond moved = new MolBond(last, outer);
      moved.setFlags(tail.getFlags(), -1);
      add(moved);
    }
  }

  private static MolAtom innerAtom(MolBond b, Sgroup s) {
    return s.atoms.contains(b.atom1) ? b.atom1 : b.atom2;
  }

  @Override
  List<int[]> multicenterLinks() {
    List<int[]> links = new ArrayList<int[]>();
    for (Sgroup s : sgroups) {
      if (s instanceof MulticenterSgroup) {
        int c = indexOf(((MulticenterSgroup) s).getCentralAtom());
        for (MolAtom a : s.atoms) {
          links.add(new int[] {c, indexOf(a)});
        }
      }
    }
    return links;
  }

  /**
   * @return true if a query atom (A, Q, atom list) or query bond is present
   */
  public boolean isQuery() {
    for (MolAtom a : atoms) {
      if (a.atno == MolAtom.ANY || a.atno == MolAtom.HETERO || a.atno == MolAtom.LIST) {
        return true;
      }
    }
    for (MolBond b : bonds) {
      if (b.getType() == MolBond.ANY) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return true if the molecule was imported from a reaction
   */
  public boolean isReaction() {
    return reaction;
  }

  public void setProperty(String key, String value) {
    properties.put(key, value);
  }

  public String getProperty(String key) {
    return properties.get(key);
  }
}
