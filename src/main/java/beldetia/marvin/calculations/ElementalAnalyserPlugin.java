/*
 * Computes elemental-analysis results for a molecule, such as average and exact mass, formulas,
 * percentage compositions and atom counts, by delegating to one ElementalAnalysisCalc that lives
 * as long as the plugin. setParameters reads the requested result types and numeric options into
 * fields, and setInputMolecule or setMolecule loads the calculator. getResult dispatches on the
 * type name to a getter, and getResultAsString formats masses using a precision taken from the
 * calculator when none was given. getResultMolecule sends every configured type through getResult
 * and then getResultAsString, and stores each string as a property of the display molecule. run
 * only validates the molecule and keeps the rejection message for getErrorMessage.
 */
package beldetia.marvin.calculations;

import beldetia.core.calculations.ElementalAnalysisCalc;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class ElementalAnalyserPlugin extends CalculatorPlugin
{
	/**
	 * Type names accepted by checkType in setParameters; getResult also accepts spaced spellings
	 * such as "isotope formula", which are not in this list.
	 */
	private static String[] TYPE_RANGE = new String[] {"mass", "exactmass", "formula", "isotopeformula",
		"dotdisconnectedformula", "dotdisconnectedisotopeformula", "composition",
		"isotopecomposition", "atomcount"};
    /**
     * Default result types, used until setParameters finds a "type" property, which then replaces
     * this array as a whole.
     */
    private Object[] resultTypes =
		new Object[] {"mass", "exactmass", "formula", "composition"};
	private ElementalAnalysisCalc calculator;
	/**
	 * -1 means no precision was given: compositions then use 2 decimals and masses use the
	 * calculator's own precision when formatted.
	 */
	private int precision = -1;
	/**
	 * A value of 0 or less makes getResult call formula() without a digits argument.
	 */
	private int digits = 0;
	/**
	 * -1 makes the "atomcount" result count every atom; it is set from "z" or "atno".
	 */
	private int atomicNumber = -1;
	/**
	 * -1 counts all isotopes of the element; it is only consulted when atomicNumber is set.
	 */
	private int massNumber = -1;
	private boolean isotopeSymbols = true;
	private boolean single = false;
    private String errorMessage = "";

    public ElementalAnalyserPlugin() {
		calculator = new ElementalAnalysisCalc();
    }

	public void setMolecule(String molecule)
		throws IllegalArgumentException
	{
		calculator.setMolecule(molecule);
	}

    public String getProductName() {
		return "Free Plugin";
	}

	public void setParameters(Properties param)
		throws PluginException
	{
		this.single = "true".equalsIgnoreCase(param.getProperty("single"));
		// Numeric options go back to their defaults on every call, so a value from an earlier call
		// does not survive when its property is absent.
		precision = -1;
		atomicNumber = -1;
		massNumber = -1;
		digits = 0;

		String types = param.getProperty("type");
		if (types != null) {
			StringTokenizer st = new StringTokenizer(types, ",");
			// The array is sized to the token count, and each token is passed to checkType against
			// TYPE_RANGE before it is stored.
			resultTypes = new Object[st.countTokens()];
			int pos = 0;
			while (st.hasMoreTokens()) {
				String token = st.nextToken();
				// A space-separated "exact mass" is normalised so that it matches TYPE_RANGE; for
				// example "mass,exact mass" becomes {"mass", "exactmass"}.
				if (token.equalsIgnoreCase("exact mass")) token = "exactmass";
				checkType(token, TYPE_RANGE);
				resultTypes[pos++] = token;
			}
		}

		String p = param.getProperty("precision");
		// Integer.parseInt throws NumberFormatException on non-numeric text.
		if (p != null)
			precision = Integer.parseInt(p);
		// Runs even when the property is absent, passing the raw string, possibly null, to the
		// base class.
		setDoublePrecision(p);
		p = param.getProperty("digits");
		if (p != null)
			digits = Integer.parseInt(p);
		p = param.getProperty("z");
		if (p != null)
			atomicNumber = Integer.parseInt(p);
		// "atno" is read after "z", so it wins when both are given; "massno" likewise overrides
		// "m".
		p = param.getProperty("atno");
		if (p != null)
			atomicNumber = Integer.parseInt(p);
		p = param.getProperty("m");
		if (p != null)
			massNumber = Integer.parseInt(p);
		p = param.getProperty("massno");
		if (p != null)
			massNumber = Integer.parseInt(p);
		// Isotope symbols are on when neither key is present; otherwise they are on only if a
		// present key is "true", ignoring case. For example symbolD=false alone gives false.
		isotopeSymbols = (param.getProperty("symbolD") == null &&
			param.getProperty("symbold") == null) ||
			(param.getProperty("symbolD") != null &&
			"true".equalsIgnoreCase(param.getProperty("symbolD"))) ||
			(param.getProperty("symbold") != null &&
			"true".equalsIgnoreCase(param.getProperty("symbold")));
	}

	public boolean handlesMultiFragmentMolecules()
	{
		return !single;
	}

	@Override
	public void checkMolecule(Molecule in)
		throws PluginException
	{
		// The checks run in this order, so a molecule failing several reports only the first
		// message.
		if (in.isQuery()) {
			throw new PluginException(getQueryMoleculeErrorMessage(in));
		}
		if (containsPseudoAtom(in)) {
			throw new PluginException("Calculation result is not defined for molecules with pseudo atoms.");
		}
		if (in.isReaction()) {
			throw new PluginException("Calculation result is not defined for reactions.");
		}
		if (isRgrouped(in)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}		
	}

	protected void setInputMolecule(Molecule in)
		throws PluginException
	{
		calculator.setMolecule(in);
	}

	public double getMass() {
		return calculator.mass();
	}

	public double getExactMass() {
		return calculator.exactMass();
	}

	public String getFormula() {
	    return calculator.formula();
    }

	public String getFormula(int digits) {
	    return calculator.formula(digits);
    }

    public String getIsotopeFormula() {
	    return calculator.isotopeFormula();
    }

	public String getIsotopeFormula(boolean isotopeSymbols) {
	    return calculator.isotopeFormula(isotopeSymbols);
    }

	public String getDotDisconnectedFormula() {
	    return calculator.dotDisconnectedFormula();
    }

	public String getDotDisconnectedIsotopeFormula() {
	    return calculator.dotDisconnectedIsotopeFormula();
    }

	public String getDotDisconnectedIsotopeFormula(boolean isotopeSymbols) {
	    return calculator.dotDisconnectedIsotopeFormula(isotopeSymbols);
    }

	public String getComposition() {
	    // For example, precision -1 calls composition(2) and precision 4 calls composition(4).
	    int precision = (this.precision >= 0 ? this.precision : 2);
	    return calculator.composition(precision);
    }

	public String getIsotopeComposition() {
	    int precision = (this.precision >= 0 ? this.precision : 2);
		return calculator.isotopeComposition(precision);
    }

	public String getIsotopeComposition(boolean isotopeSymbols) {
	    int precision = (this.precision >= 0 ? this.precision : 2);
		return calculator.isotopeComposition(precision, isotopeSymbols);
    }

	public int getAllAtomCount() {
		return calculator.atomCount();
	}

	public int getAtomCount(int atno) {
		return calculator.atomCount(atno);
	}

	public int getAtomCount(int atno, int m) {
		return calculator.atomCount(atno, m);
	}

	public Object getResult(Object type, int index)
		throws PluginException
	{
		String typeString = type.toString();
		if (typeString.equalsIgnoreCase("mass")) {
			return new Double(getMass());
		} else if (typeString.equalsIgnoreCase("exactmass")) {
			return new Double(getExactMass());
		} else if (typeString.equalsIgnoreCase("formula")) {
			if (digits > 0)
				return getFormula(digits);
			else
				return getFormula();
		} else if (typeString.equalsIgnoreCase("isotopeformula") ||
				typeString.equalsIgnoreCase("isotope formula")) {
			return getIsotopeFormula(isotopeSymbols);
		} else if (typeString.equalsIgnoreCase("dotdisconnectedformula") ||
				typeString.equalsIgnoreCase("dot-disconnected formula")) {
			return getDotDisconnectedFormula();
		} else if (typeString.equalsIgnoreCase("dotdisconnectedisotopeformula") ||
				typeString.equalsIgnoreCase("dot-disconnected isotope formula")) {
			return getDotDisconnectedIsotopeFormula(isotopeSymbols);
		} else if (typeString.equalsIgnoreCase("composition")) {
			return getComposition();
		} else if (typeString.equalsIgnoreCase("isotopecomposition") ||
				typeString.equalsIgnoreCase("isotope composition")) {
			return getIsotopeComposition(isotopeSymbols);
		} else if (typeString.equalsIgnoreCase("atomcount") ||
				typeString.equalsIgnoreCase("atom count")) {
			// With no atomic number all atoms are counted; with both numbers set, for example z=6
			// and m=13, atomCount(6, 13) is used; with only an atomic number, atomCount(atno) is
			// used.
			if (atomicNumber < 0) {
				return new Integer(getAllAtomCount());
			} else if (massNumber >= 0) {
				return new Integer(getAtomCount(atomicNumber, massNumber));
			} else {
				return new Integer(getAtomCount(atomicNumber));
			}
		} else {
			throw new PluginException("Unknown type: " + type);
		}
	}


	/**
	 * The type argument is not consulted, so the result is always an atom count. "6.13" parses to
	 * atno 6 and m 13, and "6" gives atno 6.
	 */
	public Object getResult(Object type, String param)
		throws PluginException
	{
		int atno = -1;
		int m = -1;
		if (param != null) {
			try {
				int p = param.indexOf(".");
				if (p != -1) {
					m = Integer.parseInt(param.substring(p + 1));
					atno = Integer.parseInt(param.substring(0, p));
				} else {
					atno = Integer.parseInt(param);
				}
			} catch(NumberFormatException nfe) {
				throw new PluginException("Argument string is invalid: " + param);
			}
		}
		// Zero or negative parsed values fall back: atno <= 0 counts all atoms, and m <= 0 counts
		// every isotope of the element.
		if (atno > 0) {
			if (m > 0) {
				return new Integer(calculator.atomCount(atno, m));
			} else {
				return new Integer(calculator.atomCount(atno));
			}
		} else {
			return new Integer(calculator.atomCount());
		}
	}

	public String getResultAsString(Object type, int atom, Object result)
		throws PluginException
	{
		String typeString = type.toString();
		if (typeString.equalsIgnoreCase("mass")) {
			int mxprec = -1;
			// mxprec stays -1 when a precision was configured, so the trailing space is added only
			// when the calculator supplies precision 3.
			if (precision == -1) {
				mxprec = calculator.massPrecision();
				setDoublePrecision(mxprec, true);
			}
			String retStr = format((Double) result);
			// a mass precision of 3 gets a trailing space
			if(mxprec==3) retStr+=" ";
			return retStr;
		} else if (typeString.equalsIgnoreCase("exactmass") ||
				typeString.equalsIgnoreCase("exact mass")) {
			if (precision == -1) {
				setDoublePrecision(calculator.exactMassPrecision(), true);
			}
			return format((Double) result);
		} else {
			// Every other type is shown through the result's toString.
			return result.toString();
		}
	}

	public int getResultCount(Object type) {
		return 1;
	}

	public int getResultDomain(Object type) {
		return 2;
	}

	public Object[] getResultTypes() {
		return resultTypes;
	}

	/**
	 * Maps a type name, ignoring case, to a display label; an unknown type comes back lowercased.
	 */
	public String getTypeString(Object type)
	{
		String val = type.toString().toLowerCase();
		if (val.equals("mass"))
		{
			return "Mass";
		}
		else
		if (val.equals("exactmass"))
		{
			return "Exact mass";
		}
		else
		if (val.equals("formula"))
		{
			return "Formula";
		}
		else
		if (val.equals("isotopeformula"))
		{
			return "Isotope formula";
		}
		else
		if (val.equals("dotdisconnectedformula"))
		{
			return "Dot-disconnected formula";
		}
		else if (val.equals("dotdisconnectedisotopeformula"))
		{
			return "Dot-disconnected isotope formula";
		}
		else if (val.equals("composition"))
		{
			return "Composition";
		}
		else if (val.equals("isotopecomposition"))
		{
			return "Isotope composition";
		}
		else if (val.equals("atomcount"))
		{
			// With atomicNumber and massNumber set, this reads "Atom count (<symbol>)
			// (m=<massNumber>)". Without an atomic number the mass number is not shown, since
			// getResult then counts all atoms.
			String ret = "Atom count";
			if (atomicNumber != -1) {
				ret = ret + " (" + MolAtom.symbolOf(atomicNumber) + ")";
			}
			if (atomicNumber != -1 && massNumber != -1) {
				ret = ret + " (m=" + massNumber + ")";
			}
			return ret;
		}
		else
			return val;
	}

    public boolean run()
        throws PluginException
    {
        // A null molecule skips validation, returns true and leaves errorMessage unchanged.
        Molecule mol = getCalcMolecule();
        if(mol!=null) {
            try {
                checkMolecule(mol);
                // Clearing the message on success stops a previous failure from being reported for
                // this molecule.
                errorMessage = "";
            }
            catch(PluginException ex) {
                errorMessage = ex.getMessage();
                return false;
            }
        }
        return true;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void standardize(Molecule mol)
    {
    }

	public Molecule getResultMolecule()
		throws PluginException
	{
		Molecule out = getDisplayMolecule();
		// Index 0 is passed because getResultCount reports one result per type; the property key
		// is the raw type string, not the getTypeString label.
		for (int i = 0; i < resultTypes.length; i++) {
			Object type = resultTypes[i];
			Object result = getResult(type, 0);
			out.setProperty(type.toString(), getResultAsString(type, 0, result));
		}
		return out;
	}
}
