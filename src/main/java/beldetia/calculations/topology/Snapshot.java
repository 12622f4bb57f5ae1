package beldetia.calculations.topology;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Atom codes are sorted by frequency, then value. The connection table is built in that sorted
 * index space and used to test topological equivalence.
 */
public class Snapshot implements Cloneable
{
  final long[] atoms;
  /**
   * connectionTable[i][j] = {sorted index of the j-th neighbour of sorted atom i, bond
   * descriptor}.
   */
  final int[][][] connectionTable;
  /**
   * indices: new<->old 
   */
  final int[] order;
  final AtomDescriptor atomDescriptor;
  final BondDescriptor bondDescriptor;
  
  public Snapshot(MoleculeGraph mg)
  {
    this(mg, new DefaultAtomDescriptor(), new DefaultBondDescriptor());
  }

  public Snapshot(MoleculeGraph mg, AtomDescriptor atomDescriptor, BondDescriptor bondDescriptor)
  {
    this.atomDescriptor = atomDescriptor;
    this.bondDescriptor = bondDescriptor;
    // A null graph gives an empty snapshot. getAtomMapping returns null for two empty snapshots,
    // so they never compare equal.
    if(mg == null)
    {
      atoms = new long[0];
      connectionTable = new int[0][][];
      order = new int[0];
    }
    else
    {
      connectionTable = new int[mg.getAtomCount()][][];
      long[] atomIds = new long[mg.getAtomCount()];
      for(int i = 0; i<atomIds.length; i++)
      {
        atomIds[i] = atomDescriptor.getDescriptor(mg.getAtom(i));
      }
      // After this, order[sortedIndex] is the original atom index.
      long[][] sorted = sort(atomIds);
      atoms = sorted[0];
      long[] o = sorted[1];
      order = new int[o.length];
      for(int i = 0; i<o.length; i++)
      {
        order[i] = (int)(o[i]);
      }
      for(int i = 0; i<atoms.length; i++)
      {
        MolAtom ma = mg.getAtom(order[i]);
        connectionTable[i] = new int[ma.getBondCount()][];
        for(int j = 0; j<ma.getBondCount(); j++)
        {
          MolBond mb = ma.getBond(j);
          // Every original index occurs in order, so a neighbour inside mg is always found. The
          // linear search makes construction quadratic in atom count.
          connectionTable[i][j] = new int[]{findIndexOf(mg.indexOf(mb.getOtherAtom(ma)),order),bondDescriptor.getDescriptor(mb)};
        }
      }
    }
  }
  
  /**
   * 
   * @param atomIndex original atom index to look for
   * @param inputOrder an array containing already ordered atom indices only 
   * @return the position of atomIndex in inputOrder, -1 if not found
   */
  private int findIndexOf(int atomIndex, int[] inputOrder)
  {
    for(int i = 0; i < inputOrder.length;i++)
    {
      if(atomIndex == inputOrder[i]) return i;
    }
    return -1;
  }
  
  /**
   * 
   * @param a array of codes, whose order must be changed
   * @return an array of two rows. The first row contains the codes in 'a', but sorted.
   * The second row contains the indices of these codes in 'a'.
   */
  private long[][] sort(long[] a)
  {
    List<long[]> l = new ArrayList<long[]>();
    for(int i = 0; i<a.length; i++)
    {
      // Row layout is {code, original index, occurrence count}.
      l.add(new long[]{a[i],i,0});
    }
    //calculating number of occurence of each atom code
    Map<Long,Integer> occurrences = new HashMap<Long,Integer>();
    for(long[] row: l)
    {
      Integer o = occurrences.get(row[0]);
      if(o == null) occurrences.put(row[0], 1);
      else occurrences.put(row[0], o+1);
    }
    for(long[] row: l)
    {
      row[2] = occurrences.get(row[0]);
    }
    //sorting: 1., by the number of occurences ascending; 2., the atom code ascending
    Collections.sort(l, new Comparator<long[]>()
    {
      // Rarest codes come first, so getAtomMapping starts from atoms with the fewest candidates.
      // Collections.sort is stable, so equal codes keep input order. Example: codes 5,7,5 sort to
      // 7,5,5 with indices 1,0,2. Equal code multisets always give identical atoms arrays.
      public int compare(long[] o1, long[] o2)
      {
        int result = ((Long)o1[2]).compareTo(o2[2]);
        if(result == 0) result = ((Long)o1[0]).compareTo(o2[0]);
        return result;
      }
    });
    //converting from the list to array
    long[][] result = new long[2][];
    result[0] = new long[l.size()];
    result[1] = new long[l.size()];
    for(int i = 0; i<l.size(); i++)
    {
      result[0][i] = l.get(i)[0];
      result[1][i] = l.get(i)[1];
    }
    return result;
  }
  
  @Override
  public boolean equals(Object t)
  {
    if(!(t instanceof Snapshot)) return false;
    return Mapper.getAtomMapping(this, (Snapshot)t) != null;
  }
  
  @Override
  public int hashCode()
  {
    // Equal snapshots have identical atoms arrays, so this stays consistent with equals.
    int result = 0;
    for(int i = 0; i<atoms.length; i++)
    {
      result *= 13;
      // The long is narrowed into the int sum; overflow wraps.
      result += atoms[i];
    }
    return result;
  }
  
  @Override
  public String toString()
  {
    StringBuilder result = new StringBuilder();
    for(int i = 0; i<atoms.length; i++)
    {
      result.append(atoms[i]+" ");
    }
    result.append('\n');
    for(int i = 0; i<connectionTable.length; i++)
    {
      result.append(i+": ");
      for(int j = 0; j<connectionTable[i].length; j++)
      {
        for(int k = 0; k<connectionTable[i][j].length; k++)
        {
          result.append(connectionTable[i][j][k]+" ");
        }
        result.append(' ');
      }
      result.append('\n');
    }
    return result.toString();
  }
  
  /**
   * Returns the internal array; changes to it alter this snapshot.
   */
  public long[] getAtoms(){return atoms;}
  
  public int[][][] getConnectionTable(){return connectionTable;}
  
  public int[] getOriginalMapping(int[] mapping)
  {
    int[] result = new int[mapping.length];
    for(int i = 0; i<result.length; i++)
    {
      // -1 (unmapped) stays -1; other entries go from sorted index to original index.
      result[i] = mapping[i]>-1?order[mapping[i]]:-1;
    }
    return result;
  }
  
  public int getOriginal(int newIndex)
  {
    return newIndex<0?-1:order[newIndex];
  }
  
  protected int indexOf(int oldIndex)
  {
    for(int i = 0; i<order.length; i++)
    {
      if(order[i] == oldIndex) return i;
    }
    return -1;
  }
  
  @Override
  public Snapshot clone()
  {
    try
    {
      // Shallow copy: the clone shares the atoms, connectionTable and order arrays.
      return (Snapshot)super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      ex.printStackTrace();
      return null;
    }
  }

  /**
   * Applies bond types in the snapshot on the molecule in the parameter. Molecules
   * must have the same atom set and bond connections. Explicit hydrogens of the copy are
   * converted to implicit ones first.
   * @param mol Provides the original atom and bond arrays of the snapshot (skeleton) 
   * @return The copy of "mol" changed according to the official snapshot configuration.
   * Original coordinates and atom map ids maintained. No stereochemistry is changed.
   * null is returned if:
   * -atom counts of the molecule and the snapshot differs<br>
   * -at least one atom of the snapshot found which has no connection to the 
   * atom with the same original index in the molecule.
   */
  public Molecule applyBonds(Molecule mol)
  {
    Molecule m = mol.cloneMoleculeWithDocument();
    Hydrogenize.convertExplicitHToImplicit(m, 8191);
    // Atom count is compared after the hydrogen conversion of the copy.
    if(getAtoms().length != m.getAtomCount())
    {
      System.err.println("Topological failure");
      return null;
    }
    Molecule result = m.cloneMoleculeWithDocument();
    for (int i = 0; i < connectionTable.length; i++)
    {
      // Each bond is visited from both ends and receives the same type twice.
      MolAtom a = result.getAtom(getOriginal(i));
      for (int j = 0; j < connectionTable[i].length; j++)
      {
        int type = connectionTable[i][j][1];
        MolAtom neighbour = result.getAtom(getOriginal(connectionTable[i][j][0]));
        MolBond b = a.getBondTo(neighbour);
        if (b == null)
        {
          System.err.println("Topological failure");
          // Atom maps 1 and 2 mark the unbonded pair in the SMILES printed below.
          a.setAtomMap(1);
          neighbour.setAtomMap(2);
          System.err.println(result.toFormat("smiles"));
          return null;
        }
        else
        {
          b.setType(type);
        }
      }
    }
    return result;
  }
  
  /**
   * This class implements a mapping between two snapshots. The public method getAtomMapping 
   * serves the necessary results for the comparison of two molecules. (Molecule matching is based on their 
   * topological data, so every change in skeleton must be saved in snapshot and every change in a molecule
   * which can effect in a change of snapshot must be notified to snapshot.)
   */
  public static class Mapper
  {
    private final Snapshot sn1;
    private final Snapshot sn2;
    /**
     * Indexed by sn1 sorted index; holds the sn2 sorted index, or -1.
     */
    private int[] mapping;
    private final int atom1, atom2;

    protected Mapper(Snapshot sn1, Snapshot sn2, int[] mapping, int atom1, int atom2)
    {
      this.sn1 = sn1;
      this.sn2 = sn2;
      this.mapping = mapping;
      this.atom1 = atom1;
      this.atom2 = atom2;
    }
    
    /**
     * Public method for getting an atom map between two molecules whose snapshots are the parameters.
     * @param sn1 Snapshot of the first molecule
     * @param sn2 Snapshot of the second molecule
     * @return the atom map in original atom indices, null if no mapping found
     */
    public static int[] getAtomMapping(Snapshot sn1, Snapshot sn2)
    {
      // Requires identical sorted code arrays, that is, equal atom counts and equal code
      // multisets.
      if(!atomListsFit(sn1, sn2)) return null;
      int ind1 = 0;
      int ind2 = 0;
      int[] best = new int[sn1.getAtoms().length];
      int found = 0;
      Mapper bestMapper = null;
      int[] mapping = new int[sn1.getAtoms().length];
      Arrays.fill(mapping, -1);
      while((ind1 > -1))
      {
        found = 0;
        // Candidates for ind1 start at the first sn2 atom with the same code. They stop at the
        // first different code, since equal codes are contiguous after sorting, or at the first
        // candidate whose connections fit.
        for(int i = ind2; (i<sn2.getAtoms().length)&&(found == 0)&&(sn1.getAtoms()[ind1] == sn2.getAtoms()[i]); i++)
        {          
          int[] newMapping = new int[mapping.length];
          System.arraycopy(mapping, 0, newMapping, 0, mapping.length);
          bestMapper = new Mapper(sn1, sn2, newMapping, ind1, i);
          // Each try works on a copy, so a failed candidate leaves mapping untouched. A candidate
          // already mapped from another fragment is skipped.
          found = bestMapper.canBeAtomPair(ind1, i, mapping) && bestMapper.connectionsFit() ? 1 : 0;
          if(found == 1)
          {
            mapping = newMapping;
          }
        }
        if(found == 0)
        {
          // No candidate fits, so the search ends and null is returned. Seeds kept earlier are not
          // revisited.
          ind1 = -1;
        }
        else 
        {
          if(bestMapper != null) mapping = bestMapper.mapping;
          // connectionsFit maps everything reachable by bonds from the seed, so the next unmapped
          // atom lies in another connected fragment.
          ind1 = getFirstUnused(mapping);
          ind2 = ind1 > -1 ? getFirstIndexOf(sn2.getAtoms(), sn1.getAtoms()[ind1]) : -1;
        }
      }
      if((found == 1) && (bestMapper != null))
      {
        // Sorted-index pairs are translated back to original indices. Example: sn1 order {2,0,1},
        // mapping[0]=1 and sn2 order {0,2,1} give result[2]=2.
        int[] match1 = new int[sn1.getAtoms().length];
        int[] match2 = new int[sn2.getAtoms().length];
        for(int i = 0; i<match1.length; i++) match1[i] = i;
        match1 = sn1.getOriginalMapping(match1);
        match2 = sn2.getOriginalMapping(bestMapper.mapping);
        int[] result = new int[match1.length];
        for(int i = 0; i<result.length; i++)
        {
          result[match1[i]] = match2[i];
        }
        return result;
      }
      return null;
    }
    
    /**
     * 
     * @param a an atom mapping
     * @return the index of the first unmapped (-1) entry, -1 if every entry is mapped
     */
    private static int getFirstUnused(int[] a)
    {
      for(int i = 0; i<a.length; i++)
      {
        if(a[i] == -1) return i;
      }
      return -1;
    }

    private static int getFirstIndexOf(long[] where, long what)
    {
      for (int i = 0; i < where.length; i++)
      {
        if(where[i] == what) return i;
      }
      return -1;
    }
    
    private static boolean atomListsFit(Snapshot sn1, Snapshot sn2)
    {
      if(sn1.getAtoms().length != sn2.getAtoms().length) return false;
      boolean result = true;
      for(int i = 0; (i<sn1.getAtoms().length)&&result; i++)
      {
        result &= (sn1.getAtoms()[i] == sn2.getAtoms()[i]);
      }
      return result;
    }
    
    /**
     * Checks if two atoms can belong to each other according the atom sequence and 
     * the given mapping between atoms. Two atoms can belong to each other if
     * -have the same atom code (ie. element, charge, implicit h count, chirality, bond counts) and
     * -no atoms of other index without mapping exists which already mapped to the same atom
     * @param i1 index of the first atom
     * @param i2 index of the second atom
     * @param mapping already existing mapping between first and second atom-set
     * @return true if the two atoms can be paired
     */
    protected boolean canBeAtomPair(int i1, int i2, int[] mapping)
    {
      // A pre-mapped i1 accepts only its existing partner. That lets connectionsFit close rings
      // back onto visited atoms.
      if(sn1.getAtoms()[i1] != sn2.getAtoms()[i2]) return false;
      if(mapping[i1] > -1)
      {
        return mapping[i1] == i2; //one atom must belong to only one atom of another molecule
      }
      boolean result = false;
      for(int i = 0; (i<mapping.length)&&!result; i++)
      {
        result = mapping[i] == i2; //already mapped atoms in another representation cannot belong anymore
      }
      return !result;
    }
    
    private boolean connectionsFit()
    {
      // An atom already mapped fits only its existing partner; this also ends the recursion on
      // rings.
      if(mapping[atom1]>-1) return mapping[atom1] == atom2;
      // Marked before recursing, so neighbours see atom1 as taken.
      mapping[atom1] = atom2;
      int[][] table1 = sn1.getConnectionTable()[atom1];
      int[][] table2 = sn2.getConnectionTable()[atom2];
      int[] newMapping = new int[mapping.length];
      System.arraycopy(mapping, 0, newMapping, 0, newMapping.length);
      // Each bond of atom1 takes the first bond of atom2 with the same descriptor whose neighbour
      // pair fits recursively. Earlier choices are not reconsidered if a later bond finds nothing.
      for(int i = 0; i<table1.length; i++)
      {
        boolean found = false;
        for(int j = 0; (j<table2.length)&&!found; j++)
        {        
          if(table1[i][1] == table2[j][1])
          {
            if(canBeAtomPair(table1[i][0], table2[j][0], newMapping))
            {
              Mapper m = new Mapper(sn1, sn2, newMapping, table1[i][0], table2[j][0]);
              // Recursion depth can reach the atom count.
              found = m.connectionsFit();
              if(found)
              {
                // A success is committed to mapping, so later rollbacks keep it.
                System.arraycopy(newMapping, 0, mapping, 0, mapping.length);
              }
            }            
            // A failed try restores newMapping from mapping, discarding partial assignments made
            // by the recursion.
            if(!found) System.arraycopy(mapping, 0, newMapping, 0, mapping.length);
          }
        }
        if(!found)
        {
          // Mapping may be partly filled here; callers discard that copy on failure.
          return false;
        }
      }
      System.arraycopy(newMapping, 0, mapping, 0, mapping.length);      
      return true;
    }
  }
}
