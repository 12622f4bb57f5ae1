/*
 * Molecules are read by parsing SMILES or molfile text with CDK and copying atoms, bonds, wedges,
 * stereo groups and some Sgroups into the model in container order. The other way, toCdk builds a
 * CDK container from a graph; it can leave atoms out, folding them into their neighbours' implicit
 * hydrogens, and it kekulizes aromatic bonds. The stereo, symmetry, ring, aromaticity and SMILES
 * helpers each build a fresh container on every call and map CDK's answers back to the graph by
 * index. Stereo configuration comes from coordinates when the graph has 2 or 3 dimensions, and
 * from stored parities when it has none.
 */
package beldetia.struc;

import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.IReaction;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.isomorphism.matchers.IQueryAtom;
import org.openscience.cdk.isomorphism.matchers.IQueryBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.Stereocenters;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The conversion between the molecule model and CDK, and the chemistry handed to CDK. A CDK
 * container made from a graph holds its atoms and bonds at the same indices.
 */
final class CdkBridge {
  /**
   * One builder shared by every call; the silent builder's objects send no change events.
   */
  private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

  private CdkBridge() {
  }

  static Molecule parse(String text) {
    // Text with a molfile end line is read as a molfile, anything else as SMILES. Every failure,
    // unchecked ones included, becomes an IllegalArgumentException that carries the cause.
    try {
      if (text.contains("M  END")) {
        return fromMolfile(text);
      }
      return fromSmiles(text.trim());
    } catch (CDKException | IOException | RuntimeException ex) {
      throw new IllegalArgumentException("Cannot read molecule: " + ex.getMessage(), ex);
    }
  }

  private static Molecule fromSmiles(String smiles) throws CDKException {
    SmilesParser sp = new SmilesParser(BUILDER);
    IAtomContainer c;
    // Only the first whitespace-separated token is checked, so a '>' after a space does not make a
    // reaction; "CCO>>CC=O" is a reaction, "CCO" is not.
    boolean reaction = smiles.split("\\s")[0].contains(">");
    if (reaction) {
      IReaction r = sp.parseReactionSmiles(smiles);
      // Reactants, agents and products are merged into one container in that order, so atom
      // indices follow it. Only the reaction flag records that the input was a reaction.
      c = BUILDER.newAtomContainer();
      for (IAtomContainer part : r.getReactants().atomContainers()) {
        c.add(part);
      }
      for (IAtomContainer part : r.getAgents().atomContainers()) {
        c.add(part);
      }
      for (IAtomContainer part : r.getProducts().atomContainers()) {
        c.add(part);
      }
    } else {
      c = sp.parseSmiles(smiles);
    }
    // SMILES carries no coordinates, so a 2D layout is made and the molecule gets dimension 2.
    // Stereo is later read back from these coordinates and wedges.
    new StructureDiagramGenerator().generateCoordinates(c);
    // The layout marks a double bond of unspecified configuration with a wavy bond; it starts at
    // the double-bonded atom, where the wedge is read.
    for (IBond x : c.bonds()) {
      IAtom begin = x.getBegin();
      if (x.getDisplay() == IBond.Display.Wavy && c.getMaximumBondOrder(begin) != IBond.Order.DOUBLE) {
        x.setAtoms(new IAtom[] {x.getEnd(), begin});
        x.setDisplay(IBond.Display.Wavy);
      }
    }
    Molecule m = fromCdk(c, 2);
    m.reaction = reaction;
    return m;
  }

  private static Molecule fromMolfile(String text) throws CDKException, IOException {
    IAtomContainer c;
    if (text.contains("V3000")) {
      try (MDLV3000Reader r = new MDLV3000Reader(new StringReader(text))) {
        c = r.read(BUILDER.newAtomContainer());
      }
    } else {
      try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
        c = r.read(BUILDER.newAtomContainer());
      }
    }
    // Dimension is 3 once any atom has a nonzero z. Otherwise it is 2 if any atom has nonzero 2D
    // coordinates, else 0, as for a molfile with every atom at the origin.
    int dim = 0;
    for (IAtom a : c.atoms()) {
      if (a.getPoint3d() != null && a.getPoint3d().z != 0) {
        dim = 3;
      } else if (dim == 0 && a.getPoint2d() != null && (a.getPoint2d().x != 0 || a.getPoint2d().y != 0)) {
        dim = 2;
      }
    }
    Molecule m = fromCdk(c, dim);
    // Without usable coordinates, the reader's tetrahedral elements are kept as parities, since
    // withStereo cannot rebuild them from geometry.
    if (dim == 0) {
      m.parity = new int[c.getAtomCount()];
      for (IStereoElement<?, ?> se : c.stereoElements()) {
        if (se instanceof ITetrahedralChirality) {
          ITetrahedralChirality t = (ITetrahedralChirality) se;
          m.parity[c.indexOf(t.getChiralAtom())] = parityOf(t, c);
        }
      }
    }
    return m;
  }

  private static Molecule fromCdk(IAtomContainer c, int dim) {
    // Atoms and bonds are added in container order, so index i in the container is index i in the
    // model. A null charge, mass number or hydrogen count becomes 0.
    Molecule m = new Molecule();
    m.dim = dim;
    for (IAtom x : c.atoms()) {
      MolAtom a = new MolAtom(atnoOf(x));
      if (x instanceof IPseudoAtom) {
        a.label = ((IPseudoAtom) x).getLabel();
      }
      a.charge = x.getFormalCharge() == null ? 0 : x.getFormalCharge();
      a.massno = x.getMassNumber() == null ? 0 : x.getMassNumber();
      a.implicitH = x.getImplicitHydrogenCount() == null ? 0 : x.getImplicitHydrogenCount();
      Point3d p3 = x.getPoint3d();
      Point2d p2 = x.getPoint2d();
      // 3D points are used only for dimension 3; otherwise only x and y are copied, from the 2D
      // point when one exists.
      if (dim == 3 && p3 != null) {
        a.x = p3.x;
        a.y = p3.y;
        a.z = p3.z;
      } else if (p2 != null) {
        a.x = p2.x;
        a.y = p2.y;
      }
      Integer map = x.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
      a.atomMap = map == null ? 0 : map;
      m.add(a);
    }
    for (IBond x : c.bonds()) {
      MolAtom a1 = m.getAtom(c.indexOf(x.getBegin()));
      MolAtom a2 = m.getAtom(c.indexOf(x.getEnd()));
      IBond.Display d = x.getDisplay();
      int wedge = 0;
      if (d == IBond.Display.WedgeBegin || d == IBond.Display.WedgeEnd) {
        wedge = MolBond.UP;
      } else if (d == IBond.Display.WedgedHashBegin || d == IBond.Display.WedgedHashEnd) {
        wedge = MolBond.DOWN;
      } else if (d == IBond.Display.Wavy) {
        wedge = MolBond.EITHER;
      }
      // The End displays put the wedge's narrow end at the bond's end atom, so the bond is stored
      // reversed to start there.
      boolean reversed = d == IBond.Display.WedgeEnd || d == IBond.Display.WedgedHashEnd;
      MolBond b = reversed ? new MolBond(a2, a1) : new MolBond(a1, a2);
      b.setFlags(typeOf(x) | wedge, -1);
      m.add(b);
    }
    for (IStereoElement<?, ?> se : c.stereoElements()) {
      // Only tetrahedral centres with group info get a stereo group: racemic maps to AND, relative
      // to OR, and any other group type to ABS.
      int grp = se.getGroupInfo() & IStereoElement.GRP_TYPE_MASK;
      if (se instanceof ITetrahedralChirality && se.getGroupInfo() != 0) {
        m.getAtom(c.indexOf(((ITetrahedralChirality) se).getChiralAtom())).stereoGroupType =
            grp == IStereoElement.GRP_RAC ? MolAtom.STGRP_AND
            : grp == IStereoElement.GRP_REL ? MolAtom.STGRP_OR : MolAtom.STGRP_ABS;
      }
    }
    List<org.openscience.cdk.sgroup.Sgroup> sgroups = c.getProperty(CDKConstants.CTAB_SGROUPS);
    if (sgroups != null) {
      Map<org.openscience.cdk.sgroup.Sgroup, Sgroup> made = new HashMap<org.openscience.cdk.sgroup.Sgroup, Sgroup>();
      for (org.openscience.cdk.sgroup.Sgroup x : sgroups) {
        Sgroup s;
        // Only repeat units and multicenter groups are copied, and other Sgroup types are dropped.
        // A repeat unit with no subscript gets "n".
        if (x.getType() == org.openscience.cdk.sgroup.SgroupType.CtabStructureRepeatUnit) {
          s = new RepeatingUnitSgroup();
          s.setSubscript(x.getSubscript() == null ? "n" : x.getSubscript());
        } else if (x.getType() == org.openscience.cdk.sgroup.SgroupType.ExtMulticenter) {
          s = new MulticenterSgroup();
        } else {
          continue;
        }
        for (IAtom a : x.getAtoms()) {
          s.add(m.getAtom(c.indexOf(a)));
        }
        if (s instanceof MulticenterSgroup) {
          // The centre is the last star atom of the group, or its first atom when it has no star.
          MolAtom centre = s.atoms.get(0);
          for (MolAtom a : s.atoms) {
            if (a.atno == MolAtom.STAR) {
              centre = a;
            }
          }
          ((MulticenterSgroup) s).setCentralAtom(centre);
        }
        made.put(x, s);
        m.addSgroup(s, false);
      }
      // Parent links are set in a second pass, because a parent may come after its child in the
      // list. Links to dropped groups are lost.
      for (Map.Entry<org.openscience.cdk.sgroup.Sgroup, Sgroup> e : made.entrySet()) {
        for (org.openscience.cdk.sgroup.Sgroup p : e.getKey().getParents()) {
          if (made.containsKey(p)) {
            made.get(p).addChildSgroup(e.getValue());
          }
        }
      }
    }
    return m;
  }

  /**
   * Pseudo labels map as follows: none, empty or "*" give STAR; "A" or "AH" ANY; "Q" or "QH"
   * HETERO; "R", "R1", "_R2" or "R#" RGROUP; any other label PSEUDO. Query atoms become LIST, and
   * atoms with no atomic number become STAR.
   */
  private static int atnoOf(IAtom x) {
    if (x instanceof IPseudoAtom) {
      String label = ((IPseudoAtom) x).getLabel();
      if (label == null || label.isEmpty() || label.equals("*")) {
        return MolAtom.STAR;
      } else if (label.equals("A") || label.equals("AH")) {
        return MolAtom.ANY;
      } else if (label.equals("Q") || label.equals("QH")) {
        return MolAtom.HETERO;
      } else if (label.matches("_?R\\d*|R#")) {
        return MolAtom.RGROUP;
      }
      return MolAtom.PSEUDO;
    }
    if (x instanceof IQueryAtom) {
      return MolAtom.LIST;
    }
    return x.getAtomicNumber() == null ? MolAtom.STAR : x.getAtomicNumber();
  }

  /**
   * Query bonds become ANY and dative arrows COORDINATE. An unset order gives AROMATIC when the
   * bond is flagged aromatic, else ANY. Other orders give CDK's numeric order, such as 2 for
   * DOUBLE.
   */
  private static int typeOf(IBond x) {
    if (x instanceof IQueryBond) {
      return MolBond.ANY;
    }
    if (x.getDisplay() == IBond.Display.ArrowBeg || x.getDisplay() == IBond.Display.ArrowEnd) {
      return MolBond.COORDINATE;
    }
    IBond.Order o = x.getOrder();
    if (o == null || o == IBond.Order.UNSET) {
      return x.isAromatic() ? MolBond.AROMATIC : MolBond.ANY;
    }
    return o.numeric();
  }

  /**
   * @param skip atoms left out, each adding one implicit hydrogen to its neighbours
   * @param out  receives the CDK atom of each graph atom, null for the skipped ones
   */
  private static IAtomContainer toCdk(MoleculeGraph g, boolean[] skip, IAtom[] out) {
    IAtomContainer c = BUILDER.newAtomContainer();
    for (int i = 0; i < g.getAtomCount(); i++) {
      MolAtom a = g.getAtom(i);
      // Skipped atoms get no CDK atom, so container indices shift down past each one; callers map
      // through out rather than by index.
      if (skip != null && skip[i]) {
        continue;
      }
      IAtom x;
      // Atomic numbers outside the periodic table's range become pseudo atoms, named by their
      // label or symbol.
      if (a.atno > 0 && a.atno < PeriodicSystem.getElementCount()) {
        x = BUILDER.newInstance(IAtom.class, PeriodicSystem.getSymbol(a.atno));
      } else {
        x = BUILDER.newInstance(IPseudoAtom.class, a.label != null ? a.label : MolAtom.symbolOf(a.atno));
      }
      x.setFormalCharge(a.charge);
      if (a.massno > 0) {
        x.setMassNumber(a.massno);
      }
      int h = a.implicitH;
      // Each skipped neighbour adds one implicit hydrogen: a carbon with two implicit hydrogens
      // and one skipped hydrogen neighbour gets 3.
      for (MolBond b : a.bonds) {
        if (skip != null && skip[g.indexOf(b.getOtherAtom(a))]) {
          h++;
        }
      }
      x.setImplicitHydrogenCount(h);
      if (g.dim == 3) {
        x.setPoint3d(new Point3d(a.x, a.y, a.z));
      } else if (g.dim == 2) {
        x.setPoint2d(new Point2d(a.x, a.y));
      }
      if (a.atomMap > 0) {
        x.setProperty(CDKConstants.ATOM_ATOM_MAPPING, a.atomMap);
      }
      out[i] = x;
      c.addAtom(x);
    }
    boolean aromatic = false;
    for (MolBond b : g.bonds) {
      IAtom x1 = out[g.indexOf(b.atom1)];
      IAtom x2 = out[g.indexOf(b.atom2)];
      // Bonds to skipped atoms are left out.
      if (x1 == null || x2 == null) {
        continue;
      }
      int type = b.getType();
      // Aromatic bonds get an unset order, plus aromatic flags on the bond and both atoms, and are
      // kekulized below. Any type other than double, triple or aromatic becomes single.
      IBond x = BUILDER.newInstance(IBond.class, x1, x2,
          type == MolBond.DOUBLE ? IBond.Order.DOUBLE : type == MolBond.TRIPLE ? IBond.Order.TRIPLE
          : type == MolBond.AROMATIC ? IBond.Order.UNSET : IBond.Order.SINGLE);
      if (type == MolBond.AROMATIC) {
        x.setIsAromatic(true);
        x1.setIsAromatic(true);
        x2.setIsAromatic(true);
        aromatic = true;
      }
      // EITHER serves as the mask of the wedge bits, and the masked value is then compared with
      // UP, DOWN and EITHER.
      int wedge = b.getFlags() & MolBond.EITHER;
      if (wedge == MolBond.UP) {
        x.setStereo(IBond.Stereo.UP);
      } else if (wedge == MolBond.DOWN) {
        x.setStereo(IBond.Stereo.DOWN);
      } else if (wedge == MolBond.EITHER) {
        x.setStereo(IBond.Stereo.UP_OR_DOWN);
      }
      c.addBond(x);
    }
    if (aromatic) {
      try {
        Kekulization.kekulize(c);
      } catch (CDKException ex) {
        // If kekulization fails, the remaining unset orders fall back to single and the aromatic
        // flags stay on.
        for (IBond x : c.bonds()) {
          if (x.getOrder() == IBond.Order.UNSET) {
            x.setOrder(IBond.Order.SINGLE);
          }
        }
      }
    }
    return c;
  }

  private static IAtomContainer toCdk(MoleculeGraph g) {
    return toCdk(g, null, new IAtom[g.getAtomCount()]);
  }

  /**
   * @return the container with the stereo elements that the coordinates, wedges or stored
   *         parities give
   */
  private static IAtomContainer withStereo(MoleculeGraph g) {
    IAtomContainer c = toCdk(g);
    // Dimensions 2 and 3 derive stereo from coordinates and wedges; only dimension 0 uses the
    // stored parities.
    if (g.dim == 2) {
      c.setStereoElements(StereoElementFactory.using2DCoordinates(c).createAll());
    } else if (g.dim == 3) {
      c.setStereoElements(StereoElementFactory.using3DCoordinates(c).createAll());
    } else if (g.parity != null) {
      for (int i = 0; i < g.parity.length; i++) {
        int[] nb = sortedNeighbours(g, i);
        // Only parities 1 and 2 become elements, and only on atoms with four substituents of which
        // at most one is an implicit hydrogen.
        if ((g.parity[i] == 1 || g.parity[i] == 2) && nb.length >= 3 && nb.length + g.getAtom(i).implicitH == 4) {
          IAtom focus = c.getAtom(i);
          IAtom[] ligands = new IAtom[4];
          for (int k = 0; k < 4; k++) {
            // Neighbours go in ascending index order, with an implicit hydrogen represented by the
            // focus atom itself in last place. parityOf reads this same order back, so parity 1 is
            // clockwise.
            ligands[k] = k < nb.length ? c.getAtom(nb[k]) : focus;
          }
          c.addStereoElement(BUILDER.newInstance(ITetrahedralChirality.class, focus, ligands,
              g.parity[i] == 1 ? ITetrahedralChirality.Stereo.CLOCKWISE
              : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
        }
      }
    }
    return c;
  }

  private static int[] sortedNeighbours(MoleculeGraph g, int i) {
    int[] nb = g.getCtab()[i];
    Arrays.sort(nb);
    return nb;
  }

  /**
   * Molfile parity: with the neighbours by ascending index (an implicit hydrogen last), 1 when
   * the first three run clockwise seen with the last one behind, else 2. That is CDK's clockwise
   * for the ligands in that order.
   */
  private static int parityOf(ITetrahedralChirality t, IAtomContainer c) {
    IAtom[] ligands = t.getLigands();
    int[] idx = new int[ligands.length];
    for (int k = 0; k < ligands.length; k++) {
      // The chiral atom, which represents an implicit hydrogen, gets the largest key so that it
      // ranks last.
      idx[k] = ligands[k] == t.getChiralAtom() ? Integer.MAX_VALUE : c.indexOf(ligands[k]);
    }
    int inversions = 0;
    for (int k = 0; k < idx.length; k++) {
      for (int l = k + 1; l < idx.length; l++) {
        if (idx[k] > idx[l]) {
          inversions++;
        }
      }
    }
    boolean clockwise = t.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
    // An odd number of inversions from ascending order flips the sense. Example: clockwise ligand
    // indices [1,3,2,last] have one inversion and give 2; [3,1,2,last] have two and give 1.
    return clockwise ^ (inversions % 2 == 1) ? 1 : 2;
  }

  static int parity(MoleculeGraph g, int i) {
    MolAtom a = g.getAtom(i);
    // An atom that starts a wavy bond and that CDK finds to be a stereocentre has parity 3. Only
    // its first such bond is checked.
    for (MolBond b : a.bonds) {
      if (b.atom1 == a && (b.getFlags() & MolBond.EITHER) == MolBond.EITHER) {
        if (Stereocenters.of(toCdk(g)).isStereocenter(i)) {
          return 3;
        }
        break;
      }
    }
    // Without coordinates the stored parity is used, or 0 when none was stored.
    if (g.dim == 0) {
      return g.parity == null ? 0 : g.parity[i];
    }
    // Container atom i is graph atom i here, because nothing is skipped.
    IAtomContainer c = withStereo(g);
    for (IStereoElement<?, ?> se : c.stereoElements()) {
      if (se instanceof ITetrahedralChirality && ((ITetrahedralChirality) se).getChiralAtom() == c.getAtom(i)) {
        return parityOf((ITetrahedralChirality) se, c);
      }
    }
    return 0;
  }

  static int chirality(MoleculeGraph g, int i) {
    IAtomContainer c = withStereo(g);
    // The whole molecule is labelled on each call, so asking for every atom repeats the labelling
    // once per atom. R maps to 8, S to 16, and anything else to 0.
    CIPTool.label(c);
    Object d = c.getAtom(i).getProperty(CDKConstants.CIP_DESCRIPTOR);
    return "R".equals(d) ? 8 : "S".equals(d) ? 16 : 0;
  }

  static int stereo2(MoleculeGraph g, MolBond b) {
    IAtomContainer c = withStereo(g);
    CIPTool.label(c);
    // Container bond indices match graph bond indices here. E maps to 64, Z to 128, and anything
    // else to 0.
    Object d = c.getBond(g.indexOf(b)).getProperty(CDKConstants.CIP_DESCRIPTOR);
    return "E".equals(d) ? 64 : "Z".equals(d) ? 128 : 0;
  }

  /**
   * Fills gi with symmetry classes numbered from 1. With fold, hydrogens of mass number 0 bonded
   * to one heavy atom are folded into its implicit count and get 0.
   */
  static void grinv(MoleculeGraph g, int[] gi, boolean fold) {
    int n = g.getAtomCount();
    boolean[] skip = new boolean[n];
    // Only hydrogens of mass number 0 with a single bond to a non-hydrogen are folded; H2 and
    // isotopic hydrogens stay.
    for (int i = 0; fold && i < n; i++) {
      MolAtom a = g.getAtom(i);
      skip[i] = a.atno == 1 && a.massno == 0 && a.bonds.size() == 1
          && a.bonds.get(0).getOtherAtom(a).atno != 1;
    }
    IAtom[] out = new IAtom[n];
    IAtomContainer c = toCdk(g, skip, out);
    long[] sym = Canon.symmetry(c, GraphUtil.toAdjList(c));
    // CDK's symmetry values are arbitrary longs, so they are ranked: values [7,3,7] give the
    // sorted distinct values [3,7] and the classes [2,1,2].
    long[] distinct = Arrays.stream(sym).distinct().sorted().toArray();
    for (int i = 0; i < n; i++) {
      // Looks up through out because skipping shifts container indices. Skipped atoms get 0.
      gi[i] = skip[i] ? 0 : Arrays.binarySearch(distinct, sym[c.indexOf(out[i])]) + 1;
    }
  }

  static int[][] sssr(MoleculeGraph g) {
    int[][] paths = Cycles.sssr(toCdk(g)).paths();
    int[][] rings = new int[paths.length][];
    for (int k = 0; k < paths.length; k++) {
      // CDK paths repeat the first atom at the end; dropping it turns [0,1,2,0] into the ring
      // [0,1,2].
      rings[k] = Arrays.copyOf(paths[k], paths[k].length - 1);
    }
    return rings;
  }

  static void aromatize(Molecule m) {
    IAtomContainer c = toCdk(m);
    try {
      // Uses the Daylight electron donation model over all cycles, falling back to cycles up to
      // size 6 when finding all cycles fails.
      new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6))).apply(c);
    } catch (CDKException ex) {
      throw new IllegalStateException(ex);
    }
    // Container bond i is bond i of m. Bonds found aromatic become AROMATIC, and other bonds keep
    // their type.
    for (int i = 0; i < c.getBondCount(); i++) {
      if (c.getBond(i).isAromatic()) {
        m.getBond(i).setType(MolBond.AROMATIC);
      }
    }
  }

  static String toSmiles(Molecule m) {
    try {
      // Writes default-flavour SMILES with atom maps.
      return new SmilesGenerator(SmiFlavor.Default | SmiFlavor.AtomAtomMap).create(toCdk(m));
    } catch (CDKException ex) {
      throw new IllegalStateException(ex);
    }
  }
}
