/*
 * Lazily computes and caches stereo facts about one molecule, which setMolecule must supply first
 * because every query reads it and the arrays it sizes. Asymmetry and chiral-center flags come
 * from Parity on the first count or list request and are kept as bits in atomFlags. The connection
 * table and graph invariant are cached under the 'initialized' bits. R/S and E/Z descriptors are
 * read straight from the molecule's stereo codes, and the static getEnantiomer builds a mirrored
 * copy.
 */
package beldetia.calculations.stereo;

import beldetia.core.calculations.Parity;
import beldetia.core.calculations.stereo.StereoUtil;
import beldetia.core.util.BondTable;
import beldetia.struc.CTransform3D;
import beldetia.struc.MoleculeGraph;

/**
 * Caches stereo data for one molecule. 'initialized' records which caches are filled, and
 * 'atomFlags' holds the per-atom flags under the same mask bits.
 */
public class Stereochemistry {
	private MoleculeGraph mol;
	private int[] atomFlags;
	private BondTable btab;
	private int initialized=0;
	private static final int GRAPHINVARIANTMASK=0x2;
	private static final int ATOMTABLEMASK=0x4;
	private static final int CHIRALCENTERMASK=0x8;
	private static final int ASYMMETRYMASK=0x10;
	/**
	 * Parity values; getEnantiomer swaps these two and keeps any other parity unchanged.
	 */
	public static final int ODD=1;
	public static final int EVEN=2;
	private int[][] ctab;
	private int[] graphInvariant;
	
	public Stereochemistry() {
	}

	public MoleculeGraph getMolecule() {
		return mol;
	}
	/**
	 * The queries dereference mol, atomFlags and btab, which are set only here. All caches are reset,
	 * so results from a previous molecule are dropped.
	 */
	public void setMolecule(MoleculeGraph mol) {
		this.mol=mol;
		atomFlags=new int[mol.getAtomCount()];
		this.btab=mol.getBondTable();
		initialized=0;
	}
	public int asymmetricAtomCount() {
		// Flags are computed once per molecule; later calls only recount them.
		if ((initialized&ASYMMETRYMASK)==0) findAsymmetricAtoms();
		int result=0;
		for (int i=0;i<atomFlags.length;i++) 
			if ((atomFlags[i]&ASYMMETRYMASK)==ASYMMETRYMASK) result++;
		return result;
	}
	public int[] asymmetricAtoms() {
		int count=asymmetricAtomCount(); 
		// Null, not an empty array, when nothing is flagged; indices come back ascending.
		if (count==0) return null;
		int[] result=new int[count];
		count=0;
		for (int i=0;i<atomFlags.length;i++) 
			if ((atomFlags[i]&ASYMMETRYMASK)==ASYMMETRYMASK) {
				result[count++]=i;
			}
		return result;		
	}
	
	private int[][] atomTable() {
		if ((initialized&ATOMTABLEMASK)==0) {
			ctab=mol.getCtab();
			initialized|=ATOMTABLEMASK;
		}
		return ctab;
	}
	public int chiralCenterCount() {
		if ((initialized&CHIRALCENTERMASK)==0) findChiralCenters();
		int result=0;
		for (int i=0;i<atomFlags.length;i++) {			
			if ((atomFlags[i]&CHIRALCENTERMASK)==CHIRALCENTERMASK) result++;
		}
		return result;
	}
	public int[] chiralCenters() {
		int count=chiralCenterCount(); 
		if (count==0) return null;
		int[] result=new int[count];
		count=0;
		for (int i=0;i<atomFlags.length;i++) 
			if ((atomFlags[i]&CHIRALCENTERMASK)==CHIRALCENTERMASK) {
				result[count++]=i;
			}
		return result;		
	}
	private void findAsymmetricAtoms() {
		boolean[] asymmetric=Parity.asymmetricAtoms(mol);
		if (asymmetric!=null)
			for (int i=0;i<asymmetric.length;i++) {			
				if (asymmetric[i]) {
					atomFlags[i]|=ASYMMETRYMASK;
				}
			}
		initialized|=ASYMMETRYMASK;
	}
	private void findChiralCenters() {
		boolean[] chiral=Parity.chiralAtoms(mol);
		if (chiral!=null)
			for (int i=0;i<chiral.length;i++) {			
				if (chiral[i]) {
					atomFlags[i]|=CHIRALCENTERMASK;
				}
			}
		initialized|=CHIRALCENTERMASK;
	}	
	public int[] graphInvariant() {
		if ((initialized&GRAPHINVARIANTMASK)==0) {
			// Sized by atom count through atomFlags and filled by calcDehydrogenizedGrinv.
			graphInvariant=new int[atomFlags.length];
			mol.calcDehydrogenizedGrinv(graphInvariant);
			initialized|=GRAPHINVARIANTMASK;
		}
		return graphInvariant;
	}
	/**
	 * Judged from the connection table alone, apart from the Parity flags. It needs three or four
	 * neighbours, an implicit hydrogen when there are three, at least three left after discounting
	 * hydrogens with mass number 0, and pairwise distinct invariants. Example: four neighbours
	 * including two such hydrogens count down 4, 3, 2 and fail.
	 */
	public boolean isAsymmetricAtom(int i) {
		// Called to fill the ctab field read below.
		atomTable();
		int c=ctab[i].length;
		if (c<3 || c>4) return false;
		if (c==3 && mol.getAtom(i).getImplicitHcount()==0) return false;
		for (int j=0;j<ctab[i].length;j++) {
			if (mol.getAtom(ctab[i][j]).getAtno()==1 &&
			    mol.getAtom(ctab[i][j]).getMassno()==0) c--;
			if (c<3) return false;
		}
		graphInvariant();
		for (int j=0;j<ctab[i].length;j++) 
			for (int k=j+1;k<ctab[i].length;k++) {
				if (graphInvariant[ctab[i][j]]==graphInvariant[ctab[i][k]]) return false;
			}
		return true;		
	}
	/**
	 * Relies on atomFlags being sized by setMolecule.
	 */
	public boolean isChiral() {
		// Codes 8 and 16 are those stereo(i) reports as R and S.
		for (int i = 0; i < atomFlags.length; i++) {
			int c=mol.getChirality(i);
			if (c==8 || c==16) return true;
		}
		return false;
	}	
	public boolean isChiralCenter(int i) {
		return mol.getParity(i)!=0;
	}
	public String stereo(int i) {
		int c=mol.getChirality(i);
		switch (c) {
			case 8:return "R";
			case 16:return "S";
			default : return "";
		}
	}
	public String stereo(int i,int j) {
		// getBondIndex gives -1 for unbonded atoms, yielding an empty descriptor.
		if (btab.getBondIndex(i,j)==-1) return "";
		int c=mol.getStereo2(mol.getBond(btab.getBondIndex(i,j)));
		switch (c) {
			case 64:return "E";
			case 128:return "Z";
			default : return "";
		}		
	}
	public int stereoDoubleBondCount() {
		int count=0;
		// Only pairs with i<j are visited, so each bond is seen once; the scan is quadratic in
		// atom count.
		for (int i=0;i<btab.getAtomCount();i++)
			for (int j=i+1;j<btab.getAtomCount();j++)
				if (btab.getBondIndex(i,j)!=-1) 
					{
						int c = mol.getStereo2(mol.getBond(btab.getBondIndex(i, j)));
						if (c==128 || c==64) count++;
					}
		return count;
	}
    /**
     * Works on the clone. In 0D it swaps ODD and EVEN parities. In 2D and 3D it applies an
     * identity transform with m00=-1, negating x to mirror the structure. Any other dimension
     * throws.
     */
    public static <T extends MoleculeGraph> T getEnantiomer(T mol) {
        int dim = mol.getDim();
        T enantiomer = (T) mol.clone();
        int natoms = enantiomer.getAtomCount();
        if (dim == 0) {
            int[] parity = new int[natoms];
            for (int i = 0; i < natoms; ++i) {
                int par = enantiomer.getParity(i);
                parity[i] = par == ODD ? EVEN : (par == EVEN ? ODD : par);
            }
            enantiomer.setParity(parity);
        } else if (dim == 2 || dim == 3) {
            CTransform3D t = new CTransform3D();
            t.setIdentity();
            t.m00 = -1.0;
            enantiomer.transform(t);
        } else {
            throw new RuntimeException("Not suppported dimension for enantiomer generation");
        }
        return enantiomer;
    }
    public static int[] getPossibleAtomCenteredStereoAtoms(MoleculeGraph mg) {
        return StereoUtil.getPossibleAtomCenteredStereoAtoms(mg);
    }
    public static int[] getPossibleAtomCenteredStereoAtomsWithNoParity(MoleculeGraph mg) {
        return StereoUtil.getPossibleAtomCenteredStereoAtomsWithNoParity(mg);
    }
}
