package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;

/**
 * Finds the modules of the molecule file formats.
 */
public final class MFileFormatUtil {
    private MFileFormatUtil() {
    }

    /**
     * Creates the export module of a format.
     *
     * @param format the format name, such as "name"
     * @return a new export module
     * @throws MolExportException if the format is unknown or its module cannot be created
     */
    public static MolExportModule createExportModule(String format) throws MolExportException {
        String className;
        if ("name".equalsIgnoreCase(format)) {
            className = "beldetia.marvin.io.formats.name.NameExporter";
        } else {
            throw new MolExportException("Unknown export format: " + format);
        }
        try {
            return (MolExportModule) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new MolExportException("Cannot create the " + format + " export module: " + ex);
        }
    }
}
