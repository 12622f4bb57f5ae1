package beldetia.struc;

import org.openscience.cdk.config.Elements;
import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

/**
 * Element data: standard atomic weights from the table shipped beside this class, isotope masses,
 * abundances and covalent radii from CDK.
 */
public final class PeriodicSystem {
  /**
   * Precision of a whole-number isotope mass, such as 12C: it is exact and so sets no limit below
   * the other entries' precisions.
   */
  private static final int EXACT_PRECISION = 12;
  private static final int ELEMENT_COUNT = 119;
  private static final String[] WEIGHTS = new String[ELEMENT_COUNT];
  private static final Isotopes ISOTOPES;

  static {
    try (BufferedReader r = new BufferedReader(new InputStreamReader(
        PeriodicSystem.class.getResourceAsStream("atomic-weights.txt"), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        if (!line.startsWith("#")) {
          String[] f = line.trim().split("\\s+");
          WEIGHTS[Integer.parseInt(f[0])] = f[2];
        }
      }
      ISOTOPES = Isotopes.getInstance();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  private PeriodicSystem() {
  }

  /**
   * @return one more than the highest atomic number
   */
  public static int getElementCount() {
    return ELEMENT_COUNT;
  }

  /**
   * @return the atomic number of the symbol, -1 if it names no element
   */
  public static int getAtomicNumber(String symbol) {
    Elements e = Elements.ofString(symbol);
    return e.number() > 0 && e.symbol().equals(symbol) ? e.number() : -1;
  }

  public static String getSymbol(int atno) {
    return atno > 0 && atno < ELEMENT_COUNT ? Elements.ofNumber(atno).symbol() : "";
  }

  /**
   * @param massno the mass number, 0 for the standard atomic weight
   * @return the mass, NaN where none is known
   */
  public static double getMass(int atno, int massno) {
    String m = massString(atno, massno);
    return m == null ? Double.NaN : Double.parseDouble(m);
  }

  /**
   * @return the number of decimals of the tabulated mass
   */
  public static int getMassPrecision(int atno, int massno) {
    String m = massString(atno, massno);
    if (m == null) {
      return 0;
    }
    int scale = new BigDecimal(m).scale();
    return massno > 0 && scale <= 0 ? EXACT_PRECISION : Math.max(scale, 0);
  }

  /**
   * @return the mass number of the most abundant natural isotope, -1 if there is none
   */
  public static int getMostFrequentNaturalIsotope(int atno) {
    IIsotope i = atno > 0 && atno < ELEMENT_COUNT ? ISOTOPES.getMajorIsotope(atno) : null;
    if (i == null || i.getNaturalAbundance() == null || i.getNaturalAbundance() <= 0) {
      return -1;
    }
    return i.getMassNumber();
  }

  public static double getCovalentRadius(int atno) {
    Double r = Elements.ofNumber(atno).covalentRadius();
    return r == null ? 0 : r;
  }

  private static String massString(int atno, int massno) {
    if (atno <= 0 || atno >= ELEMENT_COUNT) {
      return null;
    }
    if (massno == 0) {
      return WEIGHTS[atno];
    }
    IIsotope i = ISOTOPES.getIsotope(getSymbol(atno), massno);
    return i == null || i.getExactMass() == null ? null : BigDecimal.valueOf(i.getExactMass())
        .stripTrailingZeros().toPlainString();
  }
}
