package beldetia.marvin.io;

import beldetia.struc.Molecule;

/**
 * Writes molecules in one output format.
 */
public abstract class MolExportModule {
    /**
     * Prepares the module for writing.
     *
     * @param options the format name with its options, such as "name:i"
     */
    public abstract void open(String options);

    /**
     * Converts a molecule to the output format.
     *
     * @param mol the molecule
     * @return the text of the molecule in the format
     * @throws MolExportException if the molecule cannot be written in the format
     */
    public abstract Object convert(Molecule mol) throws MolExportException;
}
