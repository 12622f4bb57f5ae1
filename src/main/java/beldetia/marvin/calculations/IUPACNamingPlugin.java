/*
 * Produces IUPAC preferred and traditional names for a molecule by exporting it through the "name"
 * export module with option strings "name:i" or "name:t". setParameters selects the requested
 * types and turns on the matching generation flags, and run computes the flagged names and caches
 * them. The getters return a cached name when one exists, and otherwise export it again.
 * getResultMolecule checks the license and then writes each requested name onto the display
 * molecule under its display label.
 */
package beldetia.marvin.calculations;

import beldetia.formats.MFileFormatUtil;
import beldetia.license.Licensable;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class IUPACNamingPlugin extends CalculatorPlugin {

    private static String[] TYPE_RANGE = new String[] { "preferred", "traditional" };
    private Object[] resultTypes = new Object[] { "preferred" };
    private Molecule molecule;
    private String preferredName = null;
    private String traditionalName = null;
    private boolean generatePreferred = false;
    private boolean generateTraditional = false;
    private boolean single = false;

    public void setParameters(Properties param) throws PluginException {
        single = "true".equalsIgnoreCase(param.getProperty("single"));
        // The default of "preferred" means types is never null here, so resultTypes is rebuilt on
        // every call.
        String types = param.getProperty("type", "preferred");
        if (types != null) {
            StringTokenizer st = new StringTokenizer(types, ",");
            resultTypes = new Object[st.countTokens()];
            int pos = 0;
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                checkType(token, TYPE_RANGE);
                resultTypes[pos++] = token;
            }
        }
        // This loop only ever sets flags to true; turning one off needs the public setters.
        for (int i = 0; i < resultTypes.length; i++) {
            if (resultTypes[i].equals("preferred"))
                setGeneratePreferredIUPACName(true);
            if (resultTypes[i].equals("traditional"))
                setGenerateTraditionalIUPACName(true);
        }

    }
    
    public boolean handlesMultiFragmentMolecules() {
        return !single;
    }

    /**
     * No validation is done, so any molecule is accepted.
     */
    @Override
    public void checkMolecule(Molecule in) {
    }

    protected void setInputMolecule(Molecule in) throws PluginException {
        this.molecule = in;
    }

    public void setGeneratePreferredIUPACName(boolean generate) {
        generatePreferred = generate;
    }

    public void setGenerateTraditionalIUPACName(boolean generate) {
        generateTraditional = generate;
    }

    public boolean run() throws PluginException {
        // The caches are cleared first so that the getters export the current molecule instead of
        // returning names from an earlier run.
        preferredName = null;
        traditionalName = null;
        if (generatePreferred)
            preferredName = getPreferredIUPACName();
        if (generateTraditional)
            traditionalName = getTraditionalName();
        return true;
    }

    public String getPreferredIUPACName() throws PluginException {
        if (preferredName != null)
            return preferredName;
        try {
            return exportName("name:i");
        } catch (MolExportException ex) {
            throw new PluginException(ex);
        }
    }

    public String getTraditionalName() throws PluginException {
        if (traditionalName != null)
            return traditionalName;
        try {
            return exportName("name:t");
        } catch (MolExportException ex) {
            throw new PluginException(ex);
        }
    }

    private String exportName(String options) throws MolExportException {
        MolExportModule out;
        try {
            // A failure to create the module becomes an unchecked RuntimeException carrying only
            // the message, while failures in open or convert propagate as MolExportException and
            // callers wrap them in PluginException.
            out = MFileFormatUtil.createExportModule("name");
        } catch (MolExportException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        out.open(options);
        // Only modules implementing Licensable receive the license environment.
        if (out instanceof Licensable)
            ((Licensable) out).setLicenseEnvironment(licenseEnvironment);
        // Surrounding whitespace in the exported text is trimmed.
        return ((String) out.convert(molecule)).trim();
    }

    public Object[] getResultTypes() {
        return resultTypes;
    }

    public String getTypeString(Object type) {
        String val = type.toString().toLowerCase();
        if (val.equals("preferred"))
            return "Preferred IUPAC Name";
        else if (val.equals("traditional"))
            return "Traditional Name";
        else
            return type.toString();
    }

    public boolean canRepeat() {
        return false;
    }

    /**
     * The comparison is case-sensitive, and any type other than exactly "traditional" yields the
     * preferred name.
     */
    public Object getResult(Object type, int atom) throws PluginException {
        if (type.equals("traditional"))
            return getTraditionalName();
        return getPreferredIUPACName();
    }
    
    public String getResultAsString(Object type, int atom, Object result) throws PluginException {
        // The result argument is ignored and the name is fetched again, from the cache after run.
        if (type.equals("traditional"))
            return getTraditionalName();
        return getPreferredIUPACName();
    }
    
    public Molecule getResultMolecule() throws PluginException {
        Molecule out = getDisplayMolecule();
        // The license is checked before any name is computed.
        checkLicense();
        for (int i = 0; i < resultTypes.length; i++) {
            // Properties are keyed by display label, such as "Preferred IUPAC Name", and a type
            // matching neither name stops the loop with an exception.
            if (resultTypes[i].equals("traditional")) {
                out.setProperty(getTypeString(resultTypes[i]), getTraditionalName());
            } else if (resultTypes[i].equals("preferred")) {
                out.setProperty(getTypeString(resultTypes[i]), getPreferredIUPACName());
            } else {
                throw new PluginException("Unknown type: " + resultTypes[i]); 
            }
        }
        return out;
    }

    public String getProductName() {
        return "Structure to Name Plugin";
    }

    public void standardize(Molecule mol) {
    }

    @Override
    public void setLicenseEnvironment(String environment) {
        super.setLicenseEnvironment(environment);
    }

}
