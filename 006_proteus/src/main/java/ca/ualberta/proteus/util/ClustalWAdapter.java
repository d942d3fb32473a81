package ca.ualberta.proteus.util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.biojava.bio.alignment.Alignment;
import org.biojava.bio.alignment.SimpleAlignment;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.symbol.IllegalSymbolException;
import org.biojava.bio.symbol.SymbolList;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an Alignment from the SAX events of the ClustalW alignment parser: every Sequence
 * element gives a gapped protein row under its sequenceName.
 */
public class ClustalWAdapter extends DefaultHandler {
	private final Map<String, SymbolList> rows = new LinkedHashMap<String, SymbolList>();
	private StringBuilder residues;
	private String name;
	private Alignment alignment;

	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals("Sequence")) {
			name = attributes.getValue("sequenceName");
			residues = new StringBuilder();
		}
	}

	public void characters(char[] ch, int start, int length) {
		if (residues != null)
			residues.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		try {
			if (qName.equals("Sequence")) {
				rows.put(name, ProteinTools.createGappedProteinSequence(residues.toString(), name));
				residues = null;
			} else if (qName.equals("SequenceAlignment")) {
				alignment = new SimpleAlignment(rows);
			}
		} catch (IllegalSymbolException e) {
			throw new SAXException(e);
		}
	}

	/** @return the alignment, or null before the whole document was read */
	public Alignment getAlignment() {
		return alignment;
	}
}
