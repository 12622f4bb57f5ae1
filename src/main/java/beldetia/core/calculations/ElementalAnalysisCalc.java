package beldetia.core.calculations;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupFactory;
import beldetia.struc.SgroupType;
import beldetia.struc.Smolecule;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code ElementalAnalysisCalc} implements an elemental analysis calculator.
 *
 * Usage:
 *
 * <pre>
 * {@code
 * final ElementalAnalysisCalc calc = new ElementalAnalysisCalc();
 *
 * calc.setMolecule("C9H8O4");
 * double molecularMass = calc.mass();
 * String molecularFormula = calc.formula();
 * String molecularIsotopeFormula = calc.isotopeFormula();
 *
 * final ElementalAnalysisCalc calc2 = new ElementalAnalysisCalc();
 *
 * calc2.setMolecule(MolImporter.importMol("CC(=O)OC1=CC=CC=C1C(=O)O"));
 * double mass = calc2.mass();
 * String formula = calc2.formula();
 * String isotopeFormula = calc2.isotopeFormula();
 * }
 * </pre>
 *
 */
public class ElementalAnalysisCalc {

  /**
   * the number of elements
   */
  private static final int ELEMENT_COUNT = PeriodicSystem.getElementCount();

  private static final String REGEX_FORMULA = "(((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)|((([1-9][0-9]*)*\\((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*\\))*))+)((\\.(((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*)*)((\\.([1-9][0-9]*)*\\((((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*)*\\))*)";
  private static final String REGEX_FORMULA_ELEMENT = "((\\[[1-9][0-9]*[A-Z][a-z]\\])|(\\[[1-9][0-9]*[A-Z]\\])|([A-Z][a-z])|([A-Z]))([1-9][0-9]*)*";
  private static final String REGEX_ELEMENT_SYMBOL = "([A-Z][a-z])|([A-Z])";
  private static final String REGEX_MASSNO = "((?<=\\[)[1-9][0-9]*)";
  private static final String REGEX_POSITIVE_INTEGER_AT_END = "([1-9][0-9]*)$";
  private static final String REGEX_GROUP_COUNT = "([1-9][0-9]*(?=\\())";

  private static final double ELECTRON_MASS = 0.0005485799;

  private int[] atno;

  private int[] massno;

  private int[] count;

  private int length = -1;

  private int charge = 0;

  private int multicenterConnectionCount = 0;

  private MoleculeGraph mol;

  private boolean hasCarbon = false;

  private boolean sorted = false;

  private boolean initialized = false;

  private boolean[] filter;

  private Vector<Sgroup> polymerSgroups = null;

  private boolean hasUndefinedRepeatCountPolymer = false;

  private String inputFormula;

  private Pattern formulaPattern = null;

  private Pattern formulaElementPattern = null;

  private Pattern elementSymbolPattern = null;

  private Pattern massNoPattern = null;

  private Pattern countPattern = null;

  private Pattern groupCountPattern = null;

  private void initialize() {
    int natom = mol.getAtomCount();
    // When a filter is given, it must have an entry for every atom index.
    boolean hf = filter != null;

    charge = 0;
    // The arrays get one slot per atom plus one, because implicit hydrogens are stored as one
    // extra entry. A new array is allocated only on the first use or when the molecule has grown.
    if (length == -1 || atno.length < natom + 1) {
      atno = new int[natom + 1];
      massno = new int[natom + 1];
      count = new int[natom + 1];
    }
    length = 0;
    int hcount = 0;
    hasCarbon = false;

    for (int i = 0; i < natom; i++) {
      if (!hf || filter[i]) {
        MolAtom a = mol.getAtom(i);
        int n = a.getAtno();
        charge += a.getCharge();
        // Atoms outside 1..ELEMENT_COUNT-1 still add their charge but add no count or mass.
        if (n > 0 && n < ELEMENT_COUNT) {
          storeAtom(n, a.getMassno(), 1);
          hcount += a.getImplicitHcount();
          if (n == 6) {
            hasCarbon = true;
          }
        }
      }
    }
    // Each non-coordinate bond of a multicenter central atom takes one implicit hydrogen away. If
    // the result is zero or less, no hydrogen entry is stored.
    hcount -= multicenterConnectionCount;
    if (hcount > 0) {
      // Implicit hydrogens use mass number 0, so they merge with explicit natural-abundance H into
      // one entry.
      storeAtom(1, 0, hcount);
    }

    sorted = false;

    // Besides collecting polymer sgroups, this sets hasUndefinedRepeatCountPolymer. Repeating
    // units with an integer subscript were already turned into multiple sgroups and expanded, so a
    // type-2 sgroup found here has a non-integer subscript such as "n".
    polymerSgroups = collectPolymerSgroups();

    initialized = true;
  }

  private boolean initializeFromFormula() {
    if (inputFormula == null) {
      return false;
    }
    initializeRegexPatterns();

    if (!formulaPattern.matcher(inputFormula).matches()) {
      return false;
    }
    IntVector ivatno = new IntVector();
    IntVector ivmassno = new IntVector();
    IntVector ivcount = new IntVector();
    hasCarbon = false;

    // Each dot-separated part is parsed on its own. The first number directly before "("
    // multiplies every element in that part: "2(H2O)" gives H 4 and O 2.
    for (String part : inputFormula.split("\\.")) {
      Matcher groupCountMatcher = groupCountPattern.matcher(part);
      int globalCount = 1;
      if (groupCountMatcher.find()) {
        globalCount = Integer.parseInt(groupCountMatcher.group());
      }
      Matcher elementMatcher = formulaElementPattern.matcher(part);

      ArrayList<String> elements = new ArrayList<String>();
      while (elementMatcher.find()) {
        elements.add(elementMatcher.group());
      }

      for (int i = 0; i < elements.size(); i++) {
        final String e = elements.get(i);
        Matcher symbolMatcher = elementSymbolPattern.matcher(e);
        Matcher massNoMatcher = massNoPattern.matcher(e);
        Matcher countMatcher = countPattern.matcher(e);

        // "[13C]2" gives symbol C, mass number 13 (digits right after "[") and count 2 (digits at
        // the end). Without a trailing number the count is 1, and without brackets the mass number
        // is 0.
        if (symbolMatcher.find()) {
          int atn = PeriodicSystem.getAtomicNumber(symbolMatcher.group());
          // An unknown symbol clears the arrays and fails the whole formula.
          if (atn == -1) {
            atno = null;
            massno = null;
            count = null;
            initialized = false;
            return false;
          }
          if (atn == 6) {
            hasCarbon = true;
          }
          // Entries are not merged here, so "CH3CH3" yields two carbon entries.
          ivatno.add(atn);
        }
        ivmassno.add(massNoMatcher.find() ? Integer.parseInt(massNoMatcher.group()) : 0);
        ivcount.add((countMatcher.find() ? Integer.parseInt(countMatcher.group()) : 1) * globalCount);
      }
    }

    atno = ivatno.toArray();
    massno = ivmassno.toArray();
    count = ivcount.toArray();
    length = atno.length;
    return length > 0;
  }

  private void initializeRegexPatterns() {
    if (formulaPattern == null) {
      formulaPattern = Pattern.compile(REGEX_FORMULA);
      formulaElementPattern = Pattern.compile(REGEX_FORMULA_ELEMENT);
      elementSymbolPattern = Pattern.compile(REGEX_ELEMENT_SYMBOL);
      massNoPattern = Pattern.compile(REGEX_MASSNO);
      countPattern = Pattern.compile(REGEX_POSITIVE_INTEGER_AT_END);
      groupCountPattern = Pattern.compile(REGEX_GROUP_COUNT);
    }
  }

  private int indexOf(int n, int m) {
    for (int i = 0; i < length; i++) {
      if (atno[i] == n && massno[i] == m) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Entries are unique per (atno, massno) pair. Capacity comes from the natom + 1 sizing in
   * initialize.
   */
  private void storeAtom(int n, int m, int c) {
    int idx = indexOf(n, m);

    if (idx == -1) {
      idx = length++;
      atno[idx] = n;
      massno[idx] = m;
      count[idx] = 0;
    }
    count[idx] += c;
  }

  private void sort() {
    if (length > 1) {
      quickSort(0, length - 1);
    }
    sorted = true;
  }

  // compare atom sorts for formula and isotope formula
  private int compare(int a, int b) {
    // Hill order: with carbon present, C comes first, then H, then the other elements
    // alphabetically by symbol. Without carbon, H is sorted alphabetically too. Isotopes of one
    // element ascend by mass number, so natural abundance (0) comes first.
    if (atno[a] == atno[b]) {
      // same element, different isotopes
      return massno[a] - massno[b];
    }

    if (hasCarbon) {
      // rule C 1st
      if (atno[a] == 6) {
        return -1;
      } else if (atno[b] == 6) {
        return 1;
      }

      // rule H 2nd
      if (atno[a] == 1) {
        return atno[b] == 6 ? 1 : -1;
      } else if (atno[b] == 1) {
        return atno[a] == 6 ? -1 : 1;
      }
    }

    // the rest in alphabetical order
    return PeriodicSystem.getSymbol(atno[a]).compareTo(PeriodicSystem.getSymbol(atno[b]));
  }

  private void swap(int a, int b) {
    int n = atno[a];
    atno[a] = atno[b];
    atno[b] = n;

    n = massno[a];
    massno[a] = massno[b];
    massno[b] = n;

    n = count[a];
    count[a] = count[b];
    count[b] = n;
  }

  private void quickSort(int l, int r) {
    int i, last;

    if (l >= r) {
      return;
    }
    // The middle element is moved to l and used as pivot. Entries for which compare(l, i) > 0 are
    // gathered right after it, and the pivot is then swapped into its final place.
    swap(l, (l + r) / 2);
    last = l;
    for (i = l + 1; i <= r; i++) {
      if (compare(l, i) > 0) {
        if (last + 1 == i) {
          last++;
        } else {
          last++;
          swap(last, i);
        }
      }
    }
    if (l != last) {
      swap(l, last);
    }
    quickSort(l, last - 1);
    quickSort(last + 1, r);
  }

  /**
   * round(180.15894, 3) gives 180159 / 1000 = 180.159.
   */
  private double round(double m, int prec) {
    double base = Math.pow(10.0, prec);

    return Math.round(m * base) / base;
  }

  /**
   * Get the underlying molecule (smolecule).
   *
   * @return the underlying molecule
   */
  public Smolecule getSmolecule() {
    return mol.smol();
  }

  /**
   * Sets the input molecule by an elemental formula in Hill notation.
   * Using any other format or unsupported features will cause an
   * {@link IllegalArgumentException} <b>Supported:</b> elements, isotopes,
   * dot-separated parts and group counts
   *
   * @param formula the input formula
   * @throws IllegalArgumentException if the formula cannot be parsed
   */
  public void setMolecule(String formula) throws IllegalArgumentException {
    // The reset clears inputFormula, so the formula must be stored after this call. With mol left
    // null, the dot formula is built from the input formula.
    setMolecule(null, null, true, true);

    this.inputFormula = formula;
    hasUndefinedRepeatCountPolymer = false;
    polymerSgroups = null;

    initialized = initializeFromFormula();

    if (!initialized) {
      throw new IllegalArgumentException("Invalid formula: " + inputFormula);
    }
  }

  /**
   * Set the input molecule.
   *
   * @param m the input molecule
   */
  public void setMolecule(MoleculeGraph m) {
    setMolecule(m, null, true, true);
  }

  private int countMultiCenterConnections(Molecule m) {
    int ret = 0;

    for (Sgroup sgroup : m.getSgroupArray()) {
      if (sgroup instanceof MulticenterSgroup) {
        MulticenterSgroup mcs = (MulticenterSgroup)sgroup;
        for (int j = 0; j < mcs.getCentralAtom().getBondCount(); j++) {
          if (!mcs.getCentralAtom().getBond(j).isCoordinate()) {
            ret++;
          }
        }
      }
    }
    return ret;
  }

  /**
   * @deprecated smolecule is not supported any more
   */
  @Deprecated
  public void setMolecule(Smolecule s) {
    throw new UnsupportedOperationException("smolecule is not supported any more");
  }

  /**
   * Set the input molecule.
   *
   * @param m the input molecule
   * @param f specify which atoms to be used
   * @param countMulticenter specify if bonds to multicenter sgroups
   * @param expandRepeatingUnits specify if expand repeating units should be expanded
   */
  protected void setMolecule(final MoleculeGraph m, final boolean[] f, final boolean countMulticenter, final boolean expandRepeatingUnits) {
    filter = f;
    initialized = false;
    hasUndefinedRepeatCountPolymer = false;
    inputFormula = null;

    MoleculeGraph mg = m;

    // A molecule is cloned only when it has sgroups, so replacing and expanding them never touches
    // the caller's molecule.
    if (m != null && m.isMolecule()) {
      Molecule _m = (Molecule)m;
      if (_m.getSgroupCount() > 0) {
        _m = _m.cloneMolecule();
        if (expandRepeatingUnits) {
          replaceAllExactSRUToMultiple(_m);
          _m.expandSgroups();
        }
        mg = _m;
      }

      if (countMulticenter) {
        multicenterConnectionCount = countMultiCenterConnections(_m);
      }
    }

    mol = mg;
  }

  private static void replaceAllExactSRUToMultiple(final Molecule molecule) {
    for (Sgroup sgroup : molecule.getSgroupArray()) {
      if (sgroup instanceof RepeatingUnitSgroup) {
        RepeatingUnitSgroup sru = (RepeatingUnitSgroup)sgroup;
        if (isExactRepetitionCount(sru)) {
          replaceSRUToMultiple(molecule, sru);
        }
      }
    }
  }

  /**
   * The multiple sgroup takes over the unit's atoms, subscript and children, so expandSgroups can
   * multiply the unit out. The parent gets the new group before the old unit is ungrouped.
   */
  private static void replaceSRUToMultiple(final Molecule molecule, final RepeatingUnitSgroup sru) {
    final MultipleSgroup multiple = (MultipleSgroup)SgroupFactory.createSgroup(molecule, SgroupType.MULTIPLE);

    for (final MolAtom atom : sru.getAtomArray()) {
      multiple.add(atom);
    }

    multiple.setSubscript(sru.getSubscript());

    multiple.setXState(2);

    for (int i = 0; i < sru.getChildSgroupCount(); i++) {
      multiple.addChildSgroup(sru.getChildSgroup(i));
    }

    if (sru.getParentSgroup() != null) {
      sru.getParentSgroup().addChildSgroup(multiple);
    }
    molecule.ungroupSgroup(sru);
    molecule.addSgroup(multiple, true);
  }

  /**
   * "3" counts as exact and "n" does not. Units with a non-exact subscript are left in place and
   * later make counts and masses undefined.
   */
  private static boolean isExactRepetitionCount(final RepeatingUnitSgroup sru) {
    try {
      Integer.parseInt(sru.getSubscript());
      return true;
    } catch (NumberFormatException nfe) {
      return false;
    }
  }

  /**
   * Get the total number of atoms in the molecule.
   *
   * @return The atom count in the molecule or -1 if the molecule is a polymer with an undefined repeat count.
   */
  public int atomCount() {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return -1;
    }
    int c = 0;

    for (int i = 0; i < length; i++) {
      c += count[i];
    }
    return c;
  }

  /**
   * Get the atom count of a given element in the molecule.
   *
   * @param n element number
   * @return the number of atoms of the element in the molecule or -1 if the molecule is a polymer with an undefined repeat count.
   */
  public int atomCount(int n) {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return -1;
    }
    int c = 0;

    for (int i = 0; i < length; i++) {
      if (atno[i] == n) {
        c += count[i];
      }
    }
    return c;
  }

  /**
   * Get the atom count of a specific isotope of a given element in the
   * molecule.
   *
   * @param n element number
   * @param m the isotope mass number
   * @return the number of atoms of the isotope in the molecule or -1 if the molecule is a polymer with an undefined repeat count.
   */
  public int atomCount(int n, int m) {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return -1;
    }

    int i = indexOf(n, m);

    if (i >= 0) {
      return count[i];
    }
    return 0;
  }

  /**
   * Get the molar mass.
   *
   * @return the molar mass of the molecule
   */
  public double mass() {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return Double.NaN;
    }

    double m = 0;

    for (int i = 0; i < length; i++) {
      m += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
    }
    // Each positive charge removes one electron mass. +1 subtracts 0.0005485799 and -2 adds
    // 0.0010971598.
    m = correctMassWithCharge(m);

    return round(m, massPrecision());
  }

  private double correctMassWithCharge(final double _m) {
    double m = _m;
    if (charge != 0) {
      // correct electron mass
      m -= (charge * ELECTRON_MASS);
    }
    return m;
  }

  /**
   * Determine the precision of the mass (number of decimals).
   *
   * @return the precision of the mass or -1 if the molecule is a polymer with an undefined repeat count.
   */
  public int massPrecision() {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return -1;
    }

    // The result is the lowest precision over all entries, and 0 when there are none.
    int prec = 0;

    if (length > 0) {
      prec = PeriodicSystem.getMassPrecision(atno[0], massno[0]);
    }
    for (int i = 1; i < length; i++) {
      if (prec > PeriodicSystem.getMassPrecision(atno[i], massno[i])) {
        prec = PeriodicSystem.getMassPrecision(atno[i], massno[i]);
      }
    }
    return prec;
  }

  /**
   * @return the exact mass of the molecule
   */
  public double exactMass() {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return Double.NaN;
    }

    double m = 0;
    int mn;

    for (int i = 0; i < length; i++) {
      if (massno[i] > 0) {
        mn = massno[i];
      } else {
        // Entries without a mass number use the most frequent natural isotope. If none is known,
        // mass number 0 is used, as in mass().
        mn = PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]);
        if (mn == -1) {
          mn = 0;
        }
      }
      m += PeriodicSystem.getMass(atno[i], mn) * count[i];
    }

    m = correctMassWithCharge(m);

    return round(m, exactMassPrecision());
  }

  /**
   * Determine the precision of the exact mass (number of decimals).
   *
   * @return the precision of the exact mass or -1 if the molecule is a polymer
   * with an undefined repeat count.
   */
  public int exactMassPrecision() {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return -1;
    }

    int prec = 0, mn;

    if (length > 0) {
      mn = massno[0] == 0 ? PeriodicSystem.getMostFrequentNaturalIsotope(atno[0]) : massno[0];
      prec = PeriodicSystem.getMassPrecision(atno[0], mn);
      for (int i = 1; i < length; i++) {
        mn = massno[i] == 0 ? PeriodicSystem.getMostFrequentNaturalIsotope(atno[i]) : massno[i];
        if (prec > PeriodicSystem.getMassPrecision(atno[i], mn)) {
          prec = PeriodicSystem.getMassPrecision(atno[i], mn);
        }
      }
    }
    return prec;
  }

  /**
   * Get the molecular formula in Hill order.
   *
   * @return a String which contains the formula if the molecule is valid,
   * else an empty String
   */
  public String formula() {
    return formula(0);
  }

  /**
   * Get the molecular formula in Hill order.
   *
   * @param minIntDigits minimal number of integer digits if indexes are used
   * @return a String which contains the formula if the molecule is valid,
   *         else an empty String
   */
  public String formula(final int minIntDigits) {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return getPolymerFormula(false, false, 0);
    }

    return generateFormula(minIntDigits);
  }

  private String generateFormula(final int minIntDigits) {
    if (!initialized) {
      initialize();
    }
    if (!sorted) {
      sort();
    }

    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumIntegerDigits(minIntDigits);
    nf.setGroupingUsed(false);

    StringBuffer sb = new StringBuffer();
    int atno1 = 0, cnt = 0;

    // Isotope entries of one element are adjacent after sorting, so their counts add up under one
    // symbol. atno1 starts at 0, so the first entry always writes its symbol and no count is
    // written before it.
    for (int i = 0; i < length; i++) {
      if (atno1 != atno[i]) {
        // With minIntDigits <= 1 a count of 1 is omitted. Above 1 every count is padded, e.g.
        // minIntDigits 2 turns C6H12O6 into "C06H12O06".
        if (minIntDigits <= 1) {
          if (cnt > 1) {
            sb.append(cnt);
          }
        } else {
          if (cnt > 0) {
            sb.append(nf.format(cnt));
          }
        }
        cnt = 0;
        sb.append(PeriodicSystem.getSymbol(atno[i]));
      }
      cnt += count[i];
      atno1 = atno[i];
    }

    if (minIntDigits <= 1) {
      if (cnt > 1) {
        sb.append(cnt);
      }
    } else {
      if (cnt > 0) {
        sb.append(nf.format(cnt));
      }
    }

    return sb.toString();
  }

  /**
   * Get the isotopic formula in Hill order.
   *
   * @return a String which contains the formula if the molecule is valid,
   *         else an empty String
   */
  public String isotopeFormula() {
    return isotopeFormula(true);
  }

  /**
   * Get the isotopic formula in Hill order.
   *
   * @param indexedIsotopeOnly whether D and T are written for hydrogen isotopes
   * @return a String which contains the formula if the molecule is valid,
   *         else an empty String
   */
  public String isotopeFormula(final boolean indexedIsotopeOnly) {
    if (!initialized) {
      initialize();
    }
    if (hasUndefinedRepeatCountPolymer) {
      return getPolymerFormula(indexedIsotopeOnly);
    }
    return generateIsotopeFormula(indexedIsotopeOnly);
  }

   private String generateIsotopeFormula(final boolean indexedIsotopeOnly) {
    if (!initialized) {
      initialize();
    }
    if (!sorted) {
      sort();
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < length; i++) {
      // Each isotope entry is written separately: "[13C]" for a set mass number, and D or T for
      // hydrogen 2 or 3 when indexedIsotopeOnly is true.
      if (indexedIsotopeOnly && atno[i] == 1 && massno[i] == 2) {
        sb.append('D');
      } else if (indexedIsotopeOnly && atno[i] == 1 && massno[i] == 3) {
        sb.append('T');
      } else {
        if (massno[i] > 0) {
          sb.append('[');
          sb.append(massno[i]);
        }
        sb.append(PeriodicSystem.getSymbol(atno[i]));
        if (massno[i] > 0) {
          sb.append(']');
        }
      }
      if (count[i] > 1) {
        sb.append(count[i]);
      }
    }
    return sb.toString();
  }

  /**
   * Get the dot-disconnected molecular formula in Hill order. <BR>
   *
   * @return a String which contains the formula if the molecule is valid,
   * else an empty String
   */
  public String dotDisconnectedFormula() {
    return dotFormula(false, true);
  }

  /**
   * Get the dot-disconnected isotopic formula in Hill order with
   * index notation.
   *
   * @return a String which contains the formula if the molecule is valid,
   *      else an empty String
   */
  public String dotDisconnectedIsotopeFormula() {
    return dotFormula(true, true);
  }

  /**
   * Get the dot-disconnected isotopic formula in Hill order where
   * index notation optional.
   *
   * @param indexedIsotopeOnly whether D and T are written for hydrogen isotopes
   * @return a String which contains the formula if the molecule is valid,
   * else an empty String
   */
  public String dotDisconnectedIsotopeFormula(final boolean indexedIsotopeOnly) {
    return dotFormula(true, indexedIsotopeOnly);
  }

  private String dotFormula(final boolean isotope, final boolean indexedIsotopeOnly) {
    if (mol == null && inputFormula != null) {
      return generateDotFormulaFromInputFormula(isotope);
    }
    final int fragCount = mol.getFragCount(2);

    if (fragCount < 2) {
      if (isotope) {
        return isotopeFormula(indexedIsotopeOnly);
      } else {
        return formula();
      }
    } else {
      // Each fragment is evaluated by a fresh calculator on its own atoms, ANDed with the current
      // filter.
      ElementalAnalysisCalc c = new ElementalAnalysisCalc();
      boolean[] f = new boolean[mol.getAtomCount()];
      String[] fr = new String[fragCount];
      int[] carcs = new int[fragCount];
      int[] acs = new int[fragCount];

      for (int i = 0; i < fragCount; i++) {
        int ac = mol.getAtomCount();
        for (int j = 0; j < ac; j++) {
          f[j] = mol.getFragIds(2)[j] == i;
        }
        if (filter != null) {
          for (int j = 0; j < ac; j++) {
            f[j] &= filter[j];
          }
        }
        c.setMolecule(mol, f, true, true);
        c.initialize();
        if (isotope) {
          fr[i] = c.isotopeFormula(indexedIsotopeOnly);
        } else {
          fr[i] = c.formula();
        }
        acs[i] = c.atomCount();
        carcs[i] = c.atomCount(6);

      }

      int k;
      int[] idx = new int[fragCount];

      // Insertion sort of fragment indices: more carbons first, then more atoms, then ascending
      // formula string. "CH4", "H2O" and "C2H6" become "C2H6.CH4.H2O". idx[0] starts at 0 by
      // default.
      for (int i = 1; i < fragCount; i++) {
        // sort molecular fragments by the number of carbon atoms
        // then by atom count
        // then by alphabetical order
        k = i;
        for (; k > 0 && carcs[i] > carcs[idx[k - 1]]; k--) {
          idx[k] = idx[k - 1];
        }
        for (; k > 0 && carcs[i] == carcs[idx[k - 1]] && acs[i] > acs[idx[k - 1]]; k--) {
          idx[k] = idx[k - 1];
        }
        for (; k > 0 && (carcs[i] == carcs[idx[k - 1]] && acs[i] == acs[idx[k - 1]]) &&
          fr[i].compareTo(fr[idx[k - 1]]) < 0; k--) {
          idx[k] = idx[k - 1];
        }
        idx[k] = i;
      }

      StringBuffer sb = new StringBuffer(fr[idx[0]]);
      for (int i = 1; i < fragCount; i++) {
        sb.append(".");
        sb.append(fr[idx[i]]);
      }

      return sb.toString();
    }

  }

  /**
   * Parts are written in their input order and are not re-sorted by carbon count.
   */
  private String generateDotFormulaFromInputFormula(final boolean isotope) {
    if (!inputFormula.contains(".")) {
      return isotope ? isotopeFormula() : formula();
    }

    final String[] formulas = inputFormula.split("\\.");
    final StringBuilder sb = new StringBuilder();

    for (String f : formulas) {
      ElementalAnalysisCalc ec = new ElementalAnalysisCalc();

      ec.setMolecule(f);

      sb.append(sb.length() > 0 ? "." : "");
      sb.append(isotope ? ec.isotopeFormula() : ec.formula());
    }
    return sb.toString();
  }

  /**
   * Get the elemental composition of the molecule.
   * @param maxFractionDigits maximum number of fraction digits
   * @return a String which contain the elemental composition,
   *         each element is followed by its mass percentage
   *         in parentheses
   */
  public String composition(final int maxFractionDigits) {
    // mass() runs first so that initialization and the polymer flag are set before the check.
    final double mass = mass();
    if (hasUndefinedRepeatCountPolymer) {
      return "N/A";
    }

    if (!sorted) {
      sort();
    }

    final StringBuffer sb = new StringBuffer();
    int atno1 = 0;
    double mr = 0;
    final NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(maxFractionDigits);

    for (int i = 0; i < length; i++) {
      if (atno1 != atno[i]) {
        if (mr > 0) {
          sb.append(" (");
          // Share of the rounded, charge-corrected total: 12.011 out of 180.156 prints as 6.667
          // with three digits.
          sb.append(nf.format(mr / mass * 100));
          sb.append("%)");
        }
        mr = 0;
        if (i > 0) {
          sb.append(", ");
        }
        sb.append(PeriodicSystem.getSymbol(atno[i]));
      }
      mr += PeriodicSystem.getMass(atno[i], massno[i]) * count[i];
      atno1 = atno[i];
    }

    if (length > 0) {
      sb.append(" (");
      sb.append(nf.format(mr / mass * 100));
      sb.append("%)");
    }

    return sb.toString();
  }

  /**
   * Get the elemental composition of the molecule.
   *
   * @param maxFractionDigits maximum number of fraction digits
   * @return a String which contain the elemental composition,
   *         each element is followed by its mass percentage
   *         in parentheses
   */
  public String isotopeComposition(final int maxFractionDigits) {
    return isotopeComposition(maxFractionDigits, true);
  }

  /**
   * Get the elemental composition of the molecule.
   * @param maxFractionDigits maximum number of fraction digits
   * @param indexedIsotopeOnly whether D and T are written for hydrogen isotopes
   * @return a String which contain the elemental composition,
   *         each element is followed by its mass percentage
   *         in parentheses
   */
  public String isotopeComposition(final int maxFractionDigits, final boolean indexedIsotopeOnly) {
    final double mass = mass();
    if (hasUndefinedRepeatCountPolymer) {
      return "N/A";
    }

    if (!sorted) {
      sort();
    }

    final StringBuffer sb = new StringBuffer();
    final NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(maxFractionDigits);

    for (int i = 0; i < length; i++) {
      if (i > 0) {
        sb.append(", ");
      }

      if (indexedIsotopeOnly && atno[i] == 1 && massno[i] == 2) {
        sb.append('D');
      } else if (indexedIsotopeOnly && atno[i] == 1 && massno[i] == 3) {
        sb.append('T');
      } else {
        if (massno[i] > 0) {
          sb.append('[');
          sb.append(massno[i]);
        }
        sb.append(PeriodicSystem.getSymbol(atno[i]));
        if (massno[i] > 0) {
          sb.append(']');
        }
      }

      sb.append(" (");
      sb.append(nf.format(PeriodicSystem.getMass(atno[i], massno[i]) * count[i] / mass * 100));
      sb.append("%)");

    }

    return sb.toString();
  }

  String getPolymerFormula() {
    return getPolymerFormula(true, true, 0);
  }

  String getPolymerFormula(boolean indexedIsotopeOnly) {
    return getPolymerFormula(true, indexedIsotopeOnly, 0);
  }

  /**
   * Writes a polymer formula with each repeating unit in parentheses followed by its subscript,
   * and the atoms outside all units last. Each sub-formula comes from a calculator that skips
   * repeating-unit expansion, so undefined units stay as units and are not expanded again.
   */
  String getPolymerFormula(final boolean isotope, final boolean indexedIsotopeOnly, final int precision) {
    if (mol == null) {
      return "";
    }

    if (!initialized) {
      initialize();
    }
    setXStateOnSgroups(polymerSgroups, 2);
    final ElementalAnalysisCalc c = new ElementalAnalysisCalc();
    if (polymerSgroups.isEmpty()) {
      c.setMolecule(mol, filter, true, true);
      return isotope ? c.generateIsotopeFormula(indexedIsotopeOnly) : c.generateFormula(precision);
    } else {
      // Ascending size means an inner unit comes before the unit that encloses it. Each atom is
      // therefore claimed by the smallest polymer sgroup that contains it, and the BitSet keeps it
      // from being counted again in a larger one.
      sortBySize(polymerSgroups);

      int natoms = mol.getAtomCount();
      int psgs = polymerSgroups.size();
      boolean[] cfilter = new boolean[natoms];
      BitSet bs = new BitSet(natoms);

      if (filter == null) {
        bs.set(0, natoms, true);
      } else {
        for (int i = 0; i < filter.length; i++) {
          bs.set(i, filter[i]);
        }
      }
      String[] fs = new String[psgs + 1];

      for (int i = 0; i < psgs; i++) {
        Sgroup s = polymerSgroups.get(i);
        for (int j = 0; j < natoms; j++) {
          cfilter[j] = false;
          if (bs.get(j) && s.indexOf(mol.getAtom(j)) > -1) {
            cfilter[j] = true;
            bs.set(j, false);
          }
        }
        c.setMolecule(mol, cfilter, true, false);
        fs[i] = isotope ? c.generateIsotopeFormula(indexedIsotopeOnly) : c.generateFormula(precision);
      }
      // Atoms claimed by no polymer sgroup go into the last slot, fs[psgs], which is appended
      // after all bracketed units.
      for (int j = 0; j < natoms; j++) {
        cfilter[j] = bs.get(j);
      }
      c.setMolecule(mol, cfilter, true, false);
      fs[fs.length - 1] = isotope ? c.generateIsotopeFormula(indexedIsotopeOnly) : c.generateFormula(precision);

      StringBuilder sb = new StringBuilder();
      sb.append(writeSgroups(fs, polymerSgroups));
      sb.append(fs[fs.length - 1]);
      // XState is set back to 1 only on this branch; the branch with no polymer sgroups returns
      // while it is still 2.
      setXStateOnSgroups(polymerSgroups, 1);
      return sb.toString();
    }
  }


  private void setXStateOnSgroups(Vector<Sgroup> gs, int state) {
    for (Sgroup s : gs) {
      s.setXState(state);
    }
  }

  private String writeSgroups(String[] fs, Vector<Sgroup> gs) {
    BitSet bs = new BitSet(gs.size());
    bs.set(0, gs.size(), true);
    StringBuffer sb = new StringBuffer();

    while (bs.cardinality() > 0) {
      // bs.length() - 1 is the highest remaining index, which is the largest unwritten sgroup. Its
      // descendants sit at lower indices because of the size sort. Every call clears at least idx,
      // so the loop ends.
      sb.append(writeSgroupAndChildren(fs, gs, bs, bs.length() - 1));
    }

    return sb.toString();
  }

  private String writeSgroupAndChildren(String[] fs, Vector<Sgroup> gs, BitSet bs, int idx) {
    // An sgroup with no atoms in its sub-formula is dropped without visiting its children. Any
    // child still set is then written later as a top-level unit.
    if ("".equals(fs[idx])) {
      bs.set(idx, false);
      return "";
    } else {
      StringBuilder sb = new StringBuilder();
      Sgroup g = gs.get(idx);
      sb.append("(");
      for (int j = idx - 1; j >= 0; j--) {
        if (bs.get(j) && gs.get(j).isDescendantOf(g)) {
          sb.append(writeSgroupAndChildren(fs, gs, bs, j));
        }
      }
      sb.append(fs[idx] + ")"  + g.getSubscript());
      bs.set(idx, false);
      return sb.toString();
    }
  }

  /**
   * Bubble sort, so sgroups of equal size keep their original order.
   */
  private void sortBySize(Vector<Sgroup> gs) {
    // ascending order by atom count
    boolean sorted = false;
    while (!sorted) {
      sorted = true;
      for (int i = 0; i < gs.size() - 1; i++) {
        Sgroup gi = gs.get(i);
        Sgroup gi1 = gs.get(i + 1);
        if (gi.getAtomCount() > gi1.getAtomCount()) {
          gs.set(i, gi1);
          gs.set(i + 1, gi);
          sorted = false;
        }
      }
    }
  }

  private Vector<Sgroup> collectPolymerSgroups() {
    Vector<Sgroup> ret = new Vector<Sgroup>();

    if (!mol.isMolecule()) {
      return ret;
    }

    for (Sgroup sgroup : ((Molecule)mol).getSgroupArray()) {
      switch (sgroup.getType()) {
        // repeating unit sgroup type
        case 2:
          hasUndefinedRepeatCountPolymer = true;
          ret.add(sgroup);
          break;
        default:
      }
    }

    return ret;
  }
}
