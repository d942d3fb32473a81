/*
 * Shared static helpers for the modelling code. They test for alignment gaps, measure atom
 * distances and angle differences, and extract per-residue torsion angles. They also strip
 * non-amino-acid groups from a chain, score identity between two aligned strings, write structures
 * as PDB text, pick side-chain rotamers from SideDB and convert three-letter residue codes to
 * one-letter codes. A static initializer loads the protein alphabet tokenizations once, when the
 * class loads, and convert_3code_1code depends on them. The file and chain writers all end in
 * writeStructureToStream, which closes the stream it is given.
 */
package ca.ualberta.cs.homodeller;

import ca.smontgomerie.util.Math.MathExt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.structure.AminoAcid;
import org.biojava.bio.structure.Atom;
import org.biojava.bio.structure.Chain;
import org.biojava.bio.structure.Group;
import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.StructureException;
import org.biojava.bio.structure.StructureImpl;
import org.biojava.bio.structure.io.FileConvert;
import org.biojava.bio.symbol.Alphabet;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.Symbol;

/**
 * Utility methods.
 */
public class HomodellerUtils
{
	private static final Logger logger = Logger.getLogger(HomodellerUtils.class);
    Alphabet alpha_prot = ProteinTools.getAlphabet();
    
    /**
     * Set once by the static block: the "name" tokenization parses three-letter residue names and
     * the "token" tokenization yields one-letter codes.
     */
    private static SymbolTokenization threeLetter = null;
    private static SymbolTokenization oneLetter = null;	

    static
    {
        // create an alphabet and get the token
 	     Alphabet protein = null;
        try
        {
        	protein = ProteinTools.getAlphabet();
        	threeLetter = protein.getTokenization("name");
            oneLetter = protein.getTokenization("token");
        }
        catch(Exception ex)
        {
        	String error = "Could not get alphabet or symbols";
        	logger.error(error, ex);
        	// Throwing here makes class initialization fail, so every later use of HomodellerUtils
        	// in the same JVM fails as well, not just the conversion method.
        	throw new ExceptionInInitializerError(error);
        }
     }
    
    public static boolean isGap(char c)
    {
    	// Both '-' and '~' count as gap characters in aligned sequences.
    	if(c == '-' || c == '~')
    	{
    		return true;
    	}
    	return false;
    }

	public static double getDistance(Atom srcAtom, Atom destAtom)
	{
		double dx = srcAtom.getX() - destAtom.getX();
		double dy = srcAtom.getY() - destAtom.getY();
		double dz = srcAtom.getZ() - destAtom.getZ();

		// Plain Euclidean distance, e.g. (0,0,0) to (3,4,0) gives sqrt(9+16+0) = 5.
		return Math.sqrt(
					MathExt.square(dx) +
					MathExt.square(dy) +
					MathExt.square(dz));
	}
	
	/**
	 * Returns the shorter arc between two angles in degrees, in the range 0 to 180, after wrapping
	 * both into [-180, 180). For example, target 170 and angle -170 differ by 340, so angle
	 * becomes 190 and the result is |170-190| = 20.
	 */
	public static double angleDist(double targetAngle, double angle)
	{
		//Make both angles between -180 and 180 degrees:
		while (targetAngle < -180)
		{
			targetAngle += 360;
		}
		while (targetAngle >= 180)
		{
			targetAngle -= 360;
		}
		while (angle < -180)
		{
			angle += 360;
		}
		while (angle >= 180)
		{
			angle -= 360;
		}
		// Calculate difference beteween both angles depending on which angle is the farthest in the negative direction
		if (targetAngle - angle >= 0)
		{
			if (targetAngle - angle < 180)
			{
				// Difference lies between 0 and 180 degrees, therefore
				// simple difference (targetAngle - angle) is correct
			}
			else
			{
				angle = angle + 360;
			}
		}
		else
		{
			if (targetAngle - angle > -180)
			{
				// Difference lies between -180 and 0 degrees, therefore
				// simple difference (targetAngle - angle) is correct
			}
			else
			{
				targetAngle = targetAngle + 360;
			}
		}
		return Math.abs(targetAngle - angle);
	}


	/**
	 * Keys are 1-based residue positions. Phi and psi stay 360 at the chain ends and become 0 when
	 * the neighbour is an EmptyResidue. Chi stays 999 unless both CB and a gamma atom are found.
	 * Empty residues, and residues whose atom lookup throws, map to Angle.EMPTY.
	 */
	public static TreeMap<Integer, Angle> getAngles(Chain pchain)
	{
		TreeMap<Integer, Angle> res = new TreeMap<Integer, Angle>();
		
		List<Group> groups = pchain.getGroups();
		
		Atom N, CA, C, CB, XG; // xg = CG, SG, OG, ...
		
		N = null;
		for(int i=0; i<groups.size(); i++)
		{
			try { 
				// Reset for each residue so the chi test below never uses CB or gamma atoms left
				// over from an earlier residue.
				CA = C = CB = XG = null;
				
				// Default values are 360, others(omega) are not
				// indicated because always are 180 degrees
				double phi = 360;
				double psi = 360; 
				double chi = 999;
				
				Group g = groups.get(i);
				if (!(g instanceof EmptyResidue))
				{

					N = g.getAtom("N");
					CA = g.getAtom("CA");
					C = g.getAtom("C");

					// Check correctness of triple:
					if (i > 0)
					{
						g = groups.get(i - 1);
						if (g instanceof EmptyResidue)
							phi = 0;
						else
							phi = TorsionUtils
									.torsion(g.getAtom("C"), N, CA, C);
					}
					if (i < groups.size() - 1)
					{
						g = groups.get(i + 1);
						if (g instanceof EmptyResidue)
							psi = 0;
						else
							psi = TorsionUtils
									.torsion(N, CA, C, g.getAtom("N"));
					}

					// check correctness of XG
					g = groups.get(i);
					// XG is the first atom, in the group's atom order, named CG, CG1, SG, OG or
					// OG1.
					if (g.hasAtom("CB"))
					{
						CB = g.getAtom("CB");
						Iterator it = g.getAtoms().iterator();
						while (it.hasNext())
						{
							Atom a = (Atom) it.next();
							if (a.getName().equals("CG")
									|| a.getName().equals("CG1")
									|| a.getName().equals("SG")
									|| a.getName().equals("OG")
									|| a.getName().equals("OG1"))
							{
								XG = a;
								break;
							}
						}
					}

					if (CB != null && XG != null)
						chi = TorsionUtils.torsion(N, CA, CB, XG);
					
					Angle angle = new Angle();
					angle.setPhi(phi);
					angle.setPsi(psi);
					angle.setChi(chi);
					
					// biojava starts counting from 1 on residues in the chain
					res.put(i + 1, angle);  
				}
				else 
				{
					res.put(i + 1, Angle.EMPTY); 
				}
			} 
			catch (StructureException e) 
			{
				// A failure on one residue is logged and recorded as EMPTY, and the loop goes on
				// with the rest of the chain.
				res.put(i + 1, Angle.EMPTY);
				logger.error("Bad PDB structure!", e);
			}
		}
		
		return res;
	}


	/**
	 * Keeps only AminoAcid groups whose amino type is not 'x' and removes every other group. The
	 * groups to drop are collected first, so the list is not changed while the for-each loop walks
	 * it.
	 */
	public static void removeHetatoms(Chain chain)
	{
		List<Group> groups = chain.getGroups();

		List<Group> removeList = new ArrayList<Group>();
		for(Group group : groups)
		{
			if(group instanceof AminoAcid)
			{
				AminoAcid aa = (AminoAcid)group;
				if(!aa.getAminoType().equals('x'))
				{
					continue;
				}
			}
			removeList.add(group);
		}

		for (Group removeGroup : removeList)
		{
			groups.remove(removeGroup);
		}
	}	
	/**
	 *
	 * @param sequence1
	 * @param sequence2
	 * @return The ratio of identical elements between the sequences
	 */
	public static double getSequenceSimilarity(String sequence1, String sequence2)
	{
		// Counts columns where both strings hold the same non-gap character, then divides by the
		// shorter ungapped length. For example, "AC-D" against "ACED" has 3 matches and ungapped
		// lengths 3 and 4, so the result is 3/3 = 1.0. If either string is all gaps, the divisor
		// is 0 and the double division yields NaN or infinity.
		assert sequence1.length() == sequence2.length() : "Can't get similarity of different length sequences";
		double amount = 0.0;
		char[] seq1 = sequence1.toCharArray();
		char[] seq2 = sequence2.toCharArray();
		// get number of bases in each sequence
        int seq1Length = 0;
        int seq2Length = 0;
        for (int i = 0; i < seq1.length; i++)
        {
        	if(seq1[i] == seq2[i] && !isGap(seq1[i]))
        	{
        		amount += 1;
        	}
        	
        	if(!isGap(seq1[i]))
        	{
        		seq1Length++;
        	}
        	if(!isGap(seq2[i]))
        	{
        		seq2Length++;
        	}
        }
      
        // Proportion of the shorter ungapped sequence that matches
        return amount / Math.min(seq1Length, seq2Length);
	}

	/**
	 * Creates any missing parent directories first. A FileNotFoundException is only logged, so the
	 * caller gets no sign that nothing was written.
	 */
	public static void writeStructureToFile(String filepath, Structure structure)
	{
		try
		{
			File f = new File(filepath);
			File dir = f.getParentFile();
			if(dir != null)
			{
				dir.mkdirs();
			}
			
			// write straight to file
			writeStructureToStream(new FileOutputStream(f), structure);
		}
		catch (FileNotFoundException e)
		{
			logger.error("Cannot find file.", e);
		}
	}
	
	/**
	 * Write the structure to the stream.
	 * 
	 * @param out
	 * @param structure
	 */
	public static void writeStructureToStream(OutputStream out, Structure structure)
	{
		// toPDB renders the whole structure as PDB-format text.
		FileConvert converter = new FileConvert(structure);
		String reduced_structure = converter.toPDB();
		PrintWriter pw = new PrintWriter(out);
		pw.print(reduced_structure);
		// Closing the PrintWriter also closes the underlying stream, so callers cannot write to it
		// afterwards, and this includes System.out.
		pw.close();
	}
	
	public static void writeChainToFile(String filepath, Chain chain)
	{
		// Wraps the chain in a new structure holding only that chain so it can use the structure
		// writer.
		Structure structure = new StructureImpl();
		structure.addChain(chain);
		writeStructureToFile(filepath, structure);
	}	
	
	public static void writeChainToStream(OutputStream out, Chain chain)
	{
		StructureImpl s = new StructureImpl();
		s.addChain(chain);

		writeStructureToStream(out, s);
	}
	
	/**
	 * The first pass takes the first rotamer within 60 degrees of mandatoryChi1, counting the
	 * wrap, so 350 against 10 gives d = 340 and |340-360| = 20, which matches. A value of 999
	 * means no chi is required, and the first entry is taken. Failing that, the second pass takes
	 * the rotamer with the smallest plain absolute difference. The result is a clone, so the
	 * caller can change it without touching the SideDB entries.
	 */
	public static SideChain getSideChain( char type, double mandatoryChi1)
	{
		List<SideChain> col = SideDB.getInstance().getSideChains(type);
	
		SideChain n = null;
		for(SideChain sc : col)
		{
			if (mandatoryChi1 == 999) {
				n = sc;
				break;
			}
			double d = Math.abs(mandatoryChi1 - sc.getAngle());
			if (d < 60 || Math.abs(d - 360) < 60)
			{
				n = sc;
				break;
			}
		}
	  
		if (n == null)
		{
			logger.debug("Can't find side chain for residue " + type);
			SideChain candidate = null;
			double min = Double.MAX_VALUE;
			for( SideChain t : col )
			{
				if (mandatoryChi1 == 999)
	    			break;
				double d = Math.abs(mandatoryChi1 - t.getAngle());
				if (d < min)
				{
					min = d;
					candidate = t;
				}
			}
			if (candidate != null)
			n = candidate;
		}
	
		return (SideChain) n.clone();
	}	
	
	/**
	 * Convert a three letter code to a one letter code.
	 * 
	 * @param three_lett_code
	 * @return The 1 letter amino acid.
	 * @throws IllegalSymbolException
	 */
	public static Character convert_3code_1code(String three_lett_code) throws IllegalSymbolException
	{
		// Parses the three-letter name into a BioJava symbol, then renders that symbol with the
		// one-letter tokenization and takes its first character.
		Symbol s = threeLetter.parseToken(three_lett_code);
		String oneLett = oneLetter.tokenizeSymbol(s);
		Character c = oneLett.charAt(0);
		return c;
	}
}
