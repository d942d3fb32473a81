/*
 * Relieves clashes between each residue's carbonyl O and the next residue's backbone N, in every
 * chain. When the two are closer than N_O_MAX_DISTANCE, O is first moved along a direction from
 * the midpoint of CA and the next N through C. If they are still too close, O is replaced by the O
 * of a side-chain template superimposed on that residue.
 */
package ca.ualberta.cs.homodeller;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;

/**
 *  correcting steric hinderances, check (i.e. skip) termini
 * 
 */

public class BumpChecker {
	private static final Logger logger = Logger.getLogger(BumpChecker.class);
	
	private static final double N_O_MAX_DISTANCE = 2.2;
	
	private Map<Integer, Angle> chiAngles;
	
	public BumpChecker(Map<Integer, Angle> chiAngles) {
		this.chiAngles = chiAngles;
	}
	
	public void process(Structure newStruc) {
		for (int i = 0; i < newStruc.size(); i++) {
			List<Group> groups = newStruc.getChain(i).getGroups();
			// Stops at size - 1 so each pair (j, j + 1) exists; g2 is the earlier residue
			// supplying O, C and CA, and g1 the later one supplying N.
			for (int j = 0; j < groups.size() - 1; j++) {
				Group g1 = groups.get(j + 1);				
				Group g2 = groups.get(j);
				
				try {
					Atom N = g1.getAtom("N");
					Atom O = g2.getAtom("O");
					Atom C1 = g2.getAtom("C");
					Atom CA = g2.getAtom("CA");					
					
					double dist = HomodellerUtils.getDistance(N, O);					
					if (dist < N_O_MAX_DISTANCE) {
						//Move O onto the line from the CA-N midpoint through C, keeping the C-O bond length
						double d1 = HomodellerUtils.getDistance(C1, O);
						double[] ca = CA.getCoords();
						double[] n = N.getCoords();
						double[] c = C1.getCoords();
						
						//Center, p
						double[] p = new double[] { (ca[0] + n[0]) / 2, (ca[1] + n[1]) / 2, (ca[2] + n[2]) / 2 };
						double[] u = new double[] { c[0] - p[0], c[1] - p[1], c[2] - p[2] };
						double l = Superpose.normalize(u);
						// u is scaled by the C-O distance d1 divided by the value that normalize
						// returns, and O is then written as C plus u.
						double alpha = d1 / l;						
						u[0] *= alpha;
						u[1] *= alpha;
						u[2] *= alpha;
						
						double[] newO = O.getCoords();
						newO[0] = c[0] + u[0];
						newO[1] = c[1] + u[1];
						newO[2] = c[2] + u[2];
						
						//Check new dist between N and O
						dist = HomodellerUtils.getDistance(N, O);
						if (dist < N_O_MAX_DISTANCE) {
							// The chi angle is looked up by group index j, and 999 is passed to
							// getSideChain when there is no entry.
							Angle angle = chiAngles.get(j);
							double chi = 999;
							if (angle != null) chi = angle.getChi();
							SideChain sc = HomodellerUtils.getSideChain(((AminoAcid) g2).getAminoType(), chi);
							LoopUtil.superImposeResidue(g2, sc); 
							O.setCoords(sc.getAtom("O").getCoords());
						}						
					}
				} catch (StructureException e) {
					logger.error("Error", e);
				}				
			}
		}
	}
}
