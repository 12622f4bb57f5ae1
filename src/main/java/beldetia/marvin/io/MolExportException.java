package beldetia.marvin.io;

/**
 * Thrown when a molecule cannot be written in the requested format.
 */
public class MolExportException extends Exception {
    public MolExportException(String message) {
        super(message);
    }
}
