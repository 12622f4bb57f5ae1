/*
 * Runs SimilarityChecker both as a command-line program, capturing what main prints, and directly
 * through getSimilarityMap and equals. The output starts with "Equals" or "Not equals". On a
 * match, the third printed line gives, under each atom index of the first molecule, the index of
 * the matching atom in the second. It also checks Snapshot.applyBonds, which copies bond types
 * from a preprocessed molecule.
 */
package beldetia.calculations.topology;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class SimilarityCheckerTest
{
  private static String run(String... args) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Output goes to a UTF-8 buffer, and System.out is restored in finally so that a throwing main
    // leaves later tests printing normally.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try
    {
      SimilarityChecker.main(args);
    }
    finally
    {
      System.setOut(old);
    }
    return out.toString("UTF-8");
  }

  @Test
  void mapsPhenolAtomsAcrossAtomOrders() throws Exception
  {
    String[] lines = run("-s", "c1ccccc1O", "-s", "Oc1ccccc1").split("\n");
    assertEquals("Equals. Similarity map:", lines[0]);
    String[] map = lines[2].trim().split(" +");
    // In phenol written both ways, the oxygen (atom 6 of the first) maps to atom 0 of the second,
    // and the ring carbon bearing it (atom 5) maps to atom 1.
    assertEquals("0", map[6]);
    assertEquals("1", map[5]);
  }

  @Test
  void comparesTopologyAndChirality() throws Exception
  {
    assertTrue(run("-s", "C1=CC=CC=C1", "-s", "c1ccccc1").startsWith("Equals"));
    assertEquals("Not equals", run("-s", "CCO", "-s", "COC").trim());
    // Opposite @ marks with the same atom order give mirror images that differ. Reversing both the
    // written order and the mark describes the same centre.
    assertEquals("Not equals", run("-s", "C[C@H](N)O", "-s", "C[C@@H](N)O").trim());
    assertTrue(run("-s", "C[C@H](N)O", "-s", "O[C@@H](N)C").startsWith("Equals"));
  }

  @Test
  void readsFirstMoleculeOfMolfile(@TempDir Path dir) throws Exception
  {
    Path f = dir.resolve("ethanol.mol");
    Files.writeString(f, "\n  test\n\n"
      + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
      + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
      + "    0.8660    0.5000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
      + "    1.7320    0.0000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
      + "  1  2  1  0\n  2  3  1  0\nM  END\n$$$$\n");
    // The file ends with $$$$ and is read through -f; its ethanol matches CCO.
    assertTrue(run("-f", f.toString(), "-s", "CCO").startsWith("Equals"));
  }

  @Test
  void wrongArgumentsPrintUsage() throws Exception
  {
    String usage = "Parameters: -f mol1file/-s mol1string -f mol2file/-s mol2string";
    assertEquals(usage, run().trim());
    assertEquals(usage, run("-x", "CCO", "-s", "CCO").trim());
  }

  @Test
  void keepsColumnsAlignedFromTenAtoms() throws Exception
  {
    String[] lines = run("-s", "CCCCCCCCCCO", "-s", "OCCCCCCCCCC").split("\n");
    assertEquals(lines[1].length(), lines[2].length());
    // With 11 atoms the header line holds a two-digit 10. The map line is padded so that the 0
    // below it, the oxygen's match, lines up under it.
    assertEquals(lines[1].indexOf("10"), lines[2].indexOf(" 0 ") + 1);
  }

  @Test
  void mapsIdenticalFragmentsOntoDifferentAtoms() throws Exception
  {
    int[] map = new SimilarityChecker().getSimilarityMap(MolImporter.importMol("C.C"), MolImporter.importMol("C.C"));
    // The two methanes must map to distinct atoms, so no two atoms share a target.
    assertNotEquals(map[0], map[1]);
  }

  @Test
  void noMappingBetweenDifferentSkeletons() throws Exception
  {
    SimilarityChecker sc = new SimilarityChecker();
    // Different skeletons give a null map rather than a partial one.
    assertNull(sc.getSimilarityMap(MolImporter.importMol("CC(C)C"), MolImporter.importMol("CCCC")));
    assertFalse(sc.equals(MolImporter.importMol("CCO"), MolImporter.importMol("CCN")));
  }

  @Test
  void applyBondsCopiesAromaticTypes() throws Exception
  {
    Molecule kekule = MolImporter.importMol("C1=CC=CC=C1");
    Snapshot aromatic = new Snapshot(new DefaultPreprocessor().preprocess(kekule));
    Molecule result = aromatic.applyBonds(kekule);
    for (int i = 0; i < result.getBondCount(); i++)
    {
      assertEquals(4, result.getBond(i).getType());
    }
    assertNotEquals(4, kekule.getBond(0).getType());
    // applyBonds returns a molecule whose bonds are all aromatic type 4 and leaves the Kekule
    // input as it was. For cyclopentane, which does not match, it returns null.
    assertNull(aromatic.applyBonds(MolImporter.importMol("C1CCCC1")));
  }
}
