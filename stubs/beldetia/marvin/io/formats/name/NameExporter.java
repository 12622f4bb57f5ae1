/*
 * Stand-in for the "name" export module: no served package turns a structure into an IUPAC name.
 * It names what it can work out from the structure itself, the unbranched acyclic alkanes methane
 * to icosane, and refuses anything else.
 */
package beldetia.marvin.io.formats.name;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Names unbranched acyclic alkanes; the preferred ("name:i") and traditional ("name:t") names are
 * the same for these.
 */
public class NameExporter extends MolExportModule {
    private static final String[] STEMS = {"meth", "eth", "prop", "but", "pent", "hex", "hept", "oct",
        "non", "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec", "heptadec",
        "octadec", "nonadec", "icos"};

    @Override
    public void open(String options) {
    }

    @Override
    public Object convert(Molecule mol) throws MolExportException {
        int carbons = 0;
        MolAtom end = null;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtno() == 1 && a.getMassno() == 0 && a.getCharge() == 0 && a.getBondCount() == 1
                    && a.getBond(0).getType() == MolBond.SINGLE
                    && a.getBond(0).getOtherAtom(a).getAtno() == 6) {
                continue; // an explicit hydrogen on a carbon
            }
            if (a.getAtno() != 6 || a.getCharge() != 0 || a.getMassno() != 0) {
                throw unnamed();
            }
            carbons++;
            int carbonNeighbours = 0;
            int hydrogens = a.getImplicitHcount();
            for (int j = 0; j < a.getBondCount(); j++) {
                MolBond b = a.getBond(j);
                if (b.getType() != MolBond.SINGLE) {
                    throw unnamed();
                }
                if (b.getOtherAtom(a).getAtno() == 6) {
                    carbonNeighbours++;
                } else {
                    hydrogens++;
                }
            }
            if (carbonNeighbours > 2 || carbonNeighbours + hydrogens != 4) {
                throw unnamed();
            }
            if (carbonNeighbours < 2) {
                end = a;
            }
        }
        if (end == null || carbons > STEMS.length || chainLength(end) != carbons) {
            throw unnamed(); // no carbon, too long, or a ring or further fragment besides the chain
        }
        return STEMS[carbons - 1] + "ane";
    }

    /** Number of carbons reached by walking the chain from an end carbon. */
    private static int chainLength(MolAtom end) {
        int length = 1;
        MolAtom previous = null;
        MolAtom current = end;
        while (true) {
            MolAtom next = null;
            for (int j = 0; j < current.getBondCount(); j++) {
                MolAtom other = current.getBond(j).getOtherAtom(current);
                if (other.getAtno() == 6 && other != previous) {
                    next = other;
                }
            }
            if (next == null) {
                return length;
            }
            previous = current;
            current = next;
            length++;
        }
    }

    private static MolExportException unnamed() {
        return new MolExportException("No name can be generated for this structure");
    }
}
