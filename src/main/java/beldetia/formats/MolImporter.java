package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads molecules from SMILES, CXSMILES and reaction SMILES (one a line), or from MDL molfile and
 * SD text.
 */
public class MolImporter {
  private List<String> records;
  private int next = 0;

  /**
   * @param file the path of the file to read
   */
  public MolImporter(String file) throws IOException {
    String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    records = new ArrayList<String>();
    if (text.contains("M  END")) {
      for (String record : text.split("(?m)^\\$\\$\\$\\$\\r?\\n?")) {
        if (record.contains("M  END")) {
          records.add(record);
        }
      }
    } else {
      for (String line : text.split("\\r?\\n")) {
        if (!line.trim().isEmpty()) {
          records.add(line);
        }
      }
    }
  }

  /**
   * @return the next molecule, null at the end
   */
  public Molecule read() throws MolFormatException {
    return next < records.size() ? importMol(records.get(next++)) : null;
  }

  public void close() {
    records = new ArrayList<String>();
  }

  /**
   * @param s SMILES, CXSMILES, reaction SMILES or molfile text
   */
  public static Molecule importMol(String s) throws MolFormatException {
    try {
      return Molecule.parse(s);
    } catch (IllegalArgumentException ex) {
      throw new MolFormatException(ex.getMessage(), ex);
    }
  }
}
