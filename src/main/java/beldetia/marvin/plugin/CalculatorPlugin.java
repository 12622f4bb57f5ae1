package beldetia.marvin.plugin;

import beldetia.license.Licensable;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Base of the calculator plug-ins. A host sets the parameters and the molecule, calls
 * {@link #run()} and reads the results by type.
 */
public abstract class CalculatorPlugin implements Licensable {
    protected String licenseEnvironment;
    private Molecule displayMolecule;
    private Molecule calcMolecule;
    /** Decimals used by {@link #format(Double)}; -1 means unset. */
    private int precision = -1;
    private boolean fixedPrecision = false;

    /**
     * Sets the input molecule: keeps a copy for display, standardizes a second copy, keeps only its
     * largest fragment unless the plug-in handles multi-fragment molecules, and passes it to
     * {@link #setInputMolecule(Molecule)}.
     */
    public void setMolecule(Molecule mol) throws PluginException {
        displayMolecule = mol.cloneMolecule();
        Molecule calc = mol.cloneMolecule();
        standardize(calc);
        if (!handlesMultiFragmentMolecules()) {
            keepLargestFragment(calc);
        }
        calcMolecule = calc;
        setInputMolecule(calc);
    }

    /** Removes every atom outside the fragment with the most atoms (the first one on a tie). */
    private static void keepLargestFragment(Molecule mol) {
        int[] ids = mol.getFragIds(1);
        int[] sizes = new int[ids.length];
        for (int id : ids) {
            sizes[id]++;
        }
        int largest = 0;
        for (int id = 1; id < sizes.length; id++) {
            if (sizes[id] > sizes[largest]) {
                largest = id;
            }
        }
        List<MolAtom> others = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] != largest) {
                others.add(mol.getAtom(i));
            }
        }
        for (MolAtom atom : others) {
            mol.removeAtom(atom);
        }
    }

    public Molecule getCalcMolecule() {
        return calcMolecule;
    }

    public Molecule getDisplayMolecule() {
        return displayMolecule;
    }

    /**
     * Throws a PluginException unless {@code type} is one of {@code range}.
     */
    protected void checkType(String type, String[] range) throws PluginException {
        for (String t : range) {
            if (t.equals(type)) {
                return;
            }
        }
        throw new PluginException("Invalid type: " + type);
    }

    /**
     * Sets the maximum number of decimals of {@link #format(Double)}; null leaves it unset.
     */
    public void setDoublePrecision(String precision) {
        if (precision == null) {
            setDoublePrecision(-1, false);
        } else {
            setDoublePrecision(Integer.parseInt(precision), false);
        }
    }

    /**
     * Sets the number of decimals of {@link #format(Double)}: at most {@code precision}, or exactly
     * that many when {@code fixed}; a negative value leaves it unset.
     */
    public void setDoublePrecision(int precision, boolean fixed) {
        this.precision = precision;
        this.fixedPrecision = fixed;
    }

    /**
     * Formats a value with the current precision, or as the plain value when it is unset.
     */
    protected String format(Double value) {
        if (precision < 0) {
            return value.toString();
        }
        NumberFormat nf = NumberFormat.getInstance();
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(precision);
        if (fixedPrecision) {
            nf.setMinimumFractionDigits(precision);
        }
        return nf.format(value);
    }

    /**
     * Throws a LicenseException unless the product is licensed.
     */
    protected void checkLicense() {
        LicenseHandler.getInstance().checkLicense(getProductName(), licenseEnvironment);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
    }

    public void setLicenseEnvironment(String environment) {
        licenseEnvironment = environment;
    }

    protected String getQueryMoleculeErrorMessage(Molecule mol) {
        return "Calculation result is not defined for query molecules.";
    }

    /** True if the molecule has a pseudo (named) atom. */
    protected boolean containsPseudoAtom(Molecule mol) {
        return hasAtom(mol, MolAtom.PSEUDO);
    }

    /** True if the molecule has an R-group atom. */
    protected boolean isRgrouped(Molecule mol) {
        return hasAtom(mol, MolAtom.RGROUP);
    }

    private static boolean hasAtom(Molecule mol, int atno) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).getAtno() == atno) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the message of the last failed {@link #run()}, "" if none
     */
    public String getErrorMessage() {
        return "";
    }

    public abstract void setParameters(Properties params) throws PluginException;

    /**
     * Throws a PluginException with a message if the plug-in cannot calculate for the molecule.
     */
    public abstract void checkMolecule(Molecule mol) throws PluginException;

    /** Receives the standardized calculation molecule. */
    protected abstract void setInputMolecule(Molecule mol) throws PluginException;

    /**
     * Runs the calculation.
     *
     * @return false if it failed; {@link #getErrorMessage()} then tells why
     */
    public abstract boolean run() throws PluginException;

    public abstract Object[] getResultTypes();

    public abstract String getTypeString(Object type);

    public abstract Object getResult(Object type, int index) throws PluginException;

    public abstract String getResultAsString(Object type, int index, Object result) throws PluginException;

    /** @return the display molecule with the results set as properties */
    public abstract Molecule getResultMolecule() throws PluginException;

    public abstract String getProductName();

    /** Brings the calculation molecule to the form the plug-in expects. */
    public abstract void standardize(Molecule mol);

    public abstract boolean handlesMultiFragmentMolecules();
}
