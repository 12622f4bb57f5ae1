package beldetia.calculations.topology;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.IOException;

public class SimilarityChecker
{
  
  public static void main(String[] args) throws MolFormatException, IOException
  {
    Molecule m1 = null;
    Molecule m2 = null;
    // Exactly two flag/value pairs are expected. An unknown flag leaves that molecule null, and
    // the usage text is printed again below.
    if(args.length != 4) 
    {
      System.out.println("Parameters: -f mol1file/-s mol1string -f mol2file/-s mol2string");
    }
    else
    {
      if(args[0].equalsIgnoreCase("-f"))
      {
        // Only the first molecule of the file is read.
        MolImporter mi = new MolImporter(args[1]);
        m1 = mi.read();
        mi.close();
      }
      else if(args[0].equalsIgnoreCase("-s"))
      {
        m1 = MolImporter.importMol(args[1]);       
      }
      if(args[2].equalsIgnoreCase("-f"))
      {
        MolImporter mi = new MolImporter(args[3]);
        m2 = mi.read();
        mi.close();
      }
      else if(args[2].equalsIgnoreCase("-s"))
      {
        m2 = MolImporter.importMol(args[3]);         
      }
      if((m1 == null)||(m2 == null))
      {
        System.out.println("Parameters: -f mol1file/-s mol1string -f mol2file/-s mol2string");
      }
      else
      {
        SimilarityChecker sc = new SimilarityChecker();
        int[] map = sc.getSimilarityMap(m1, m2);
        if(map == null)
        {
          System.out.println("Not equals");
        }
        else
        {
          System.out.println("Equals. Similarity map:");
          for(int i = 0; i<map.length; i++)
          {
            System.out.print(i+" ");
            // Pads short numbers so the index row and the map row stay aligned.
            if(i<10) System.out.print(" ");
          }
          System.out.println();
          for(int i = 0; i<map.length; i++)
          {
            System.out.print(map[i]+" ");
            // Unmapped entries are -1, two characters wide, and are not padded.
            if((map[i]>-1)&&(map[i]<10)) System.out.print(" ");
          }
          System.out.println();
        }
      }
    }
  }

  private final Preprocessor<Molecule> preprocessor;
  
  /**
   * Constructor. Sets a preprocessor for this class. 
   * @param p A preprocessor which preprocess a molecule to the checker. 
   */
  public SimilarityChecker(Preprocessor<Molecule> p){preprocessor = p;}  
  
  /**
   * Constructor. Default preprocessor is used: aromatization with basic settings. 
   */
  public SimilarityChecker(){this(new DefaultPreprocessor());}
  
  /**
   * Checks the molecule equivalence. Molecules are equivalent if they have the same topology
   * (the same elemental and tautomeric system). 
   * Preprocessing is applied to original molecules.  
   * @param m1 A molecule.
   * @param m2 Another molecule.
   * @return true if the topologically important data of two molecules are equals. 
   */
  public boolean equals(Molecule m1, Molecule m2)
  {
    // This overloads rather than overrides Object.equals. The molecules count as equivalent when a
    // full atom mapping exists between their snapshots.
    return (new Snapshot(preprocessor.preprocess(m1))).equals(new Snapshot(preprocessor.preprocess(m2)));
  }
  
  /**
   * Returns a map which indicates the correspondence between atom indices of the given molecules.<br>
   * Example: SMILES fragment cc: If first atom is considered which in m1 is 0, the index in m2 
   * 1 is returned in the map. Index -1 is returned if no atom correspondence found.                           
   * Preprocessing is applied to molecule clones, not to original molecules.  
   * Getting <code>null</code> instead of an atom map means the molecules are not equivalent.                    
   * @param m1 A molecule.
   * @param m2 Another molecule.
   * @return the similarity map if the equivalent atoms found, otherwise <code>null</code>
   */
  public int[] getSimilarityMap(Molecule m1, Molecule m2)
  {
    // The result is indexed by m1's original atom index and holds m2's original atom index, or -1.
    return Snapshot.Mapper.getAtomMapping(
      new Snapshot(preprocessor.preprocess(m1)),
      new Snapshot(preprocessor.preprocess(m2)));
  }
  
}
