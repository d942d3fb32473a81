/*
 * Turns a ClustalW alignment file or stream into a BioJava Alignment by driving the SAX parser
 * with a ClustalWAdapter, which collects the rows; the result of the last parse is kept for
 * getAlignment.
 */
package ca.ualberta.proteus.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.program.sax.ClustalWAlignmentSAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a ClustalW .aln alignment into an Alignment whose labels are the row names.
 */
public class ClustalWParser {
	private Alignment alignment;

	public void parse(InputStream in) throws IOException, SAXException {
		ClustalWAlignmentSAXParser parser = new ClustalWAlignmentSAXParser();
		ClustalWAdapter adapter = new ClustalWAdapter();
		parser.setContentHandler(adapter);
		parser.parse(new InputSource(in));
		// Null when the adapter never saw the end of the SequenceAlignment element.
		alignment = adapter.getAlignment();
	}

	public void parse(String path) throws IOException, SAXException {
		InputStream in = new FileInputStream(path);
		try {
			parse(in);
		} finally {
			in.close();
		}
	}

	public Alignment getAlignment() {
		return alignment;
	}
}
