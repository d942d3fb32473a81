/*
 * Round-trips a two-model NMR structure, wrapped in ProteusStructureImpl, through Java
 * serialization in memory. The copy must keep both models, the chain name and the sequence of the
 * second model's chain.
 */
package ca.ualberta.cs.homodeller;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.biojava.bio.structure.Structure;
import org.biojava.bio.structure.io.PDBFileReader;
import org.junit.Test;

/**
 * A structure serialized and read back, as a stored result keeps its model and template.
 */
public class ProteusStructureImplTest {

	@Test
	public void serializedStructureKeepsItsChainsAndModels() throws Exception {
		Structure nmr = new PDBFileReader().getStructure("data/pdb/9NMR.pdb");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(new ProteusStructureImpl(nmr));
		out.close();
		Structure copy = (Structure) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(2, copy.nrModels());
		// getChain(1, 0) is the first chain of the second model, so this checks that models beyond
		// the first survive serialization.
		assertEquals("A", copy.getChain(1, 0).getName());
		assertEquals(nmr.getChain(1, 0).getSequence(), copy.getChain(1, 0).getSequence());
	}
}
