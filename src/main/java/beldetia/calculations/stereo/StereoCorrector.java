/*
 * Clears wedge bits from bonds and stereo-group types from atoms, but only for 2D molecules; other
 * dimensions return false untouched. removeInvalidWedges reads parities and the ring-bond set
 * once, then tests each wedged bond's start atom by parity and by isSymmetricalNode. That method
 * compares neighbour graph invariants and, on a tie, walks ring bonds outward through
 * locateFacingNodes and stepBranch. Bonds are only recorded during the scan and cleared together
 * by removeWedges.
 */
package beldetia.calculations.stereo;

import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;
import java.util.BitSet;

public class StereoCorrector {
    public static boolean removeInvalidWedges(MoleculeGraph mol) {
        if (mol.getDim() != 2) {
            return false;
        }
        // Ring bonds as a packed bit set read with get by bond index; it and the parities are
        // built once and shared by every symmetry test below.
        long[] ssbondset = mol.getSSSRBondSetInLong();
        int[] parity = getAtomParities(mol);
        BitSet removable = new BitSet();
        boolean hasSingleCentered = mol.isOnlyFirstAtomInStereoCalculation();
        int nbonds = mol.getBondCount();
        for (int i = 0; i < nbonds; ++i) {
            MolBond bond = mol.getBond(i);
            int wedge = bond.getFlags() & MolBond.EITHER;
            if (wedge == 0) continue;
            MolAtom a1 = bond.getAtom1();
            // Only the value with both bits of EITHER set is an either (wavy) bond; up and down
            // wedges are not.
            boolean either = wedge == MolBond.EITHER;
            // An either bond whose start atom has a double bond is always kept.
            if (either && StereoCorrector.hasDoublebond(a1)) continue;
            int idxStart = mol.indexOf(a1);
            int idxEnd = mol.indexOf(bond.getAtom2());
            int par = parity[idxStart];
            boolean isSymm = StereoCorrector.isSymmetricalNode(mol, idxStart, idxEnd, ssbondset, parity);
            // keep the wedge unless the start atom has no parity, is symmetrical, or has parity 3 on an up or down wedge
            if (par != 0 && !isSymm && (par != 3 || either)) continue;
            // When isOnlyFirstAtomInStereoCalculation holds, every candidate is removed; otherwise
            // the wedge survives if its end atom has a parity of its own.
            if (hasSingleCentered) {
                removable.set(i);
                continue;
            }
            if (parity[idxEnd] != 0) continue;
            removable.set(i);
        }
        // Clearing happens only after the scan, so every test above sees the molecule's unchanged
        // flags.
        return StereoCorrector.removeWedges(mol, removable);
    }

    /**
     * Clears the EITHER bits on every listed bond. Returns true only if at least one index was set.
     */
    private static boolean removeWedges(MoleculeGraph mol, BitSet removable) {
        boolean removed = false;
        int i = removable.nextSetBit(0);
        while (i >= 0) {
            removed = true;
            mol.getBond(i).setFlags(0, MolBond.EITHER);
            i = removable.nextSetBit(i + 1);
        }
        return removed;
    }

    /**
     * False at once if the start atom's neighbours all have distinct invariants. Otherwise false
     * if any atom facing it across its rings has parity 1 or 2, and true when none does or no
     * facing atom is found.
     */
    private static boolean isSymmetricalNode(MoleculeGraph mol, int from, int next, long[] ssBondSet, int[] parity) {
        int[] unique = new int[mol.getAtomCount()];
        mol.getGrinv(unique, 3);
        int[][] ctab = mol.getCtab();
        int[] neighbourGrinv = StereoCorrector.getGrinv(ctab[from], unique);
        boolean hasSymmNode = StereoCorrector.hasCommonValues(neighbourGrinv);
        if (!hasSymmNode) {
            return false;
        }
        // Pre-marking 'next' keeps the walk from leaving through the wedged bond's end atom.
        BitSet facing = StereoCorrector.locateFacingNodes(from, next, new BitSet(mol.getAtomCount()), mol, ctab, ssBondSet);
        for (int i = facing.nextSetBit(0); i >= 0; i = facing.nextSetBit(i + 1)) {
            if (parity[i] != 1 && parity[i] != 2) continue;
            return false;
        }
        return true;
    }

    /**
     * Breadth-first walk over ring bonds only, one shell per step, until an atom is reached from
     * two frontier atoms or the frontier empties. In a six-ring 0..5 from 0: shells {1,5}, {2,4},
     * then 3 from both sides gives {3}. In a five-ring the frontier {2,3} has no unmarked
     * neighbour, so the result is empty.
     */
    private static BitSet locateFacingNodes(int from, int next, BitSet marked, MoleculeGraph mol, int[][] ctab, long[] ssbondset) {
        int nnodes = ctab.length;
        BitSet branch = new BitSet(nnodes);
        int[] counter = new int[nnodes];
        BondTable btab = mol.getBondTable();
        marked.set(from);
        branch.set(from);
        marked.set(next);
        while (true) {
            if (StereoCorrector.stepBranch(branch, marked, counter, ctab, btab, ssbondset)) {
                break;
            }
            if (branch.cardinality() > 0) continue;
            break;
        }
        BitSet facing = new BitSet();
        // Counters hold only the last step, since stepBranch zeroes them on each call.
        for (int i = 0; i < counter.length; ++i) {
            if (counter[i] <= 1) continue;
            facing.set(i);
        }
        return facing;
    }

    /**
     * Replaces the frontier with unmarked ring-bond neighbours, marks them visited and counts how
     * many frontier atoms reach each; true if any count exceeds one.
     */
    private static boolean stepBranch(BitSet branch, BitSet marked, int[] counter, int[][] ctab, BondTable btab, long[] ssbondset) {
        Arrays.fill(counter, 0);
        boolean hasSameMarked = false;
        for (int i = branch.nextSetBit(0); i >= 0; i = branch.nextSetBit(i + 1)) {
            for (int to : ctab[i]) {
                if (marked.get(to) || !StereoCorrector.get(btab.getBondIndex(i, to), ssbondset)) continue;
                counter[to]++;
            }
        }
        branch.clear();
        int n = counter.length;
        for (int i = 0; i < n; ++i) {
            int count = counter[i];
            if (count <= 0) continue;
            if (count > 1) {
                hasSameMarked = true;
            }
            marked.set(i);
            branch.set(i);
        }
        return hasSameMarked;
    }

    private static int[] getAtomParities(MoleculeGraph mol) {
        int[] parity = new int[mol.getAtomCount()];
        for (int i = 0; i < parity.length; ++i) {
            parity[i] = mol.getParity(i);
        }
        return parity;
    }

    private static int[] getGrinv(int[] neighbours, int[] grinv) {
        int[] resultGrinvSet = new int[neighbours.length];
        for (int i = 0; i < neighbours.length; ++i) {
            resultGrinvSet[i] = grinv[neighbours[i]];
        }
        return resultGrinvSet;
    }

    /**
     * Pairwise and quadratic; false for zero or one value.
     */
    private static boolean hasCommonValues(int[] values) {
        int n = values.length;
        for (int i = 0; i < n; ++i) {
            int cv = values[i];
            for (int k = i + 1; k < n; ++k) {
                if (cv != values[k]) continue;
                return true;
            }
        }
        return false;
    }

    private static boolean hasDoublebond(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            if (a.getBond(i).getType() != MolBond.DOUBLE) continue;
            return true;
        }
        return false;
    }

    /**
     * Resets atoms that have a group type but no bond carrying any EITHER bit.
     */
    public static boolean removeInvalidEnhancedStereo(MoleculeGraph mol) {
        if (mol.getDim() != 2) {
            return false;
        }
        boolean removed = false;
        int nAtoms = mol.getAtomCount();
        for (int i = 0; i < nAtoms; ++i) {
            MolAtom a = mol.getAtom(i);
            if (a.getStereoGroupType() == 0 || StereoCorrector.hasWedge(a)) continue;
            a.setStereoGroupType(0);
            removed = true;
        }
        return removed;
    }

    private static boolean hasWedge(MolAtom a) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolBond b = a.getBond(i);
            if ((b.getFlags() & MolBond.EITHER) == 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Bits are packed most-significant first: index 65 is bset[1] under mask 1L << 62.
     */
    private static boolean get(int index, long[] bset) {
        return (bset[index / 64] & 1L << 63 - index % 64) != 0L;
    }
}
