/*
 * Loads a calculator plug-in by class name, hands it key=value parameters and a molecule parsed
 * from the second argument, runs it, and prints each result type with its first result, or the
 * error message when run fails.
 */
import beldetia.formats.MolImporter;
import beldetia.marvin.plugin.CalculatorPlugin;

import java.util.Properties;

/**
 * Runs a calculator plug-in on a molecule and prints its results.
 * Usage: java -cp ... examples/PluginHost.java PLUGIN_CLASS SMILES [key=value ...]
 */
public class PluginHost {
    public static void main(String[] args) throws Exception {
        CalculatorPlugin plugin = (CalculatorPlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        Properties params = new Properties();
        // Arguments from the third on are split at their first '=', so "a=b=c" sets key a to
        // "b=c".
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        plugin.setParameters(params);
        plugin.setMolecule(MolImporter.importMol(args[1]));
        if (!plugin.run()) {
            System.out.println(plugin.getErrorMessage());
            return;
        }
        // Only result index 0 of each type is printed.
        for (Object type : plugin.getResultTypes()) {
            System.out.println(plugin.getTypeString(type) + ": "
                    + plugin.getResultAsString(type, 0, plugin.getResult(type, 0)));
        }
    }
}
