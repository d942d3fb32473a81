/*
 * Joins each label's rows across ClustalW blocks, in first-seen order, and reports them as one
 * Sequence element per label.
 */
package org.biojava.bio.program.sax;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Stand-in for the old BioJava SAX parser of ClustalW .aln files (not in the served BioJava).
 * It reads the interleaved blocks and reports the alignment as
 * &lt;SequenceAlignment&gt;&lt;Sequence sequenceName="label"&gt;gapped row&lt;/Sequence&gt;...
 */
public class ClustalWAlignmentSAXParser implements XMLReader {
	private ContentHandler contentHandler;
	private final Map<String, Boolean> features = new LinkedHashMap<String, Boolean>();

	public void parse(InputSource input) throws IOException, SAXException {
		BufferedReader in = input.getCharacterStream() != null ? new BufferedReader(input.getCharacterStream())
				: new BufferedReader(new InputStreamReader(input.getByteStream()));
		String line = in.readLine();
		if (line == null || !line.startsWith("CLUSTAL"))
			throw new SAXException("Not a ClustalW alignment");
		Map<String, StringBuilder> rows = new LinkedHashMap<String, StringBuilder>();
		while ((line = in.readLine()) != null) {
			// blank lines separate blocks, lines starting with a space mark conservation
			if (line.trim().length() == 0 || Character.isWhitespace(line.charAt(0)))
				continue;
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 2)
				throw new SAXException("Bad alignment line: " + line);
			if (!rows.containsKey(fields[0]))
				rows.put(fields[0], new StringBuilder());
			rows.get(fields[0]).append(fields[1]);
		}
		contentHandler.startDocument();
		contentHandler.startElement("", "SequenceAlignment", "SequenceAlignment", new AttributesImpl());
		for (Map.Entry<String, StringBuilder> row : rows.entrySet()) {
			AttributesImpl attributes = new AttributesImpl();
			attributes.addAttribute("", "sequenceName", "sequenceName", "CDATA", row.getKey());
			contentHandler.startElement("", "Sequence", "Sequence", attributes);
			char[] residues = row.getValue().toString().toCharArray();
			contentHandler.characters(residues, 0, residues.length);
			contentHandler.endElement("", "Sequence", "Sequence");
		}
		contentHandler.endElement("", "SequenceAlignment", "SequenceAlignment");
		contentHandler.endDocument();
	}

	/**
	 * The system ID is opened as a file path here, where SAX takes a URI.
	 */
	public void parse(String systemId) throws IOException, SAXException {
		parse(new InputSource(new java.io.FileInputStream(systemId)));
	}

	public boolean getFeature(String name) {
		return Boolean.TRUE.equals(features.get(name));
	}

	public void setFeature(String name, boolean value) {
		features.put(name, value);
	}

	/**
	 * Any property gives null here, where SAX throws SAXNotRecognizedException for an unknown one.
	 */
	public Object getProperty(String name) {
		return null;
	}

	public void setProperty(String name, Object value) {
	}

	public void setEntityResolver(EntityResolver resolver) {
	}

	public EntityResolver getEntityResolver() {
		return null;
	}

	public void setDTDHandler(DTDHandler handler) {
	}

	public DTDHandler getDTDHandler() {
		return null;
	}

	public void setContentHandler(ContentHandler handler) {
		contentHandler = handler;
	}

	public ContentHandler getContentHandler() {
		return contentHandler;
	}

	public void setErrorHandler(ErrorHandler handler) {
	}

	public ErrorHandler getErrorHandler() {
		return null;
	}
}
