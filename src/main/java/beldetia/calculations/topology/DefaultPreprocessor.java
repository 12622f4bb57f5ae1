/*
 * Returns a clone of the molecule with its document, aromatized with setting 1 before snapshot
 * comparison.
 */
package beldetia.calculations.topology;

import beldetia.struc.Molecule;

public class DefaultPreprocessor implements Preprocessor<Molecule>
{

  public Molecule preprocess(Molecule target)
  {
    Molecule result = target.cloneMoleculeWithDocument();
    // basic aromatization
    result.aromatize(1);
    return result;
  }
  
}
