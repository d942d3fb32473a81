package ca.ualberta.proteus.web;

import ca.ualberta.proteus.db.model.WebHitIntf;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.biojava.bio.seq.Sequence;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Web Hit Counter based on a xml file.
 *
 */
public class XMLWebHitCounter extends WebHitCounter {
	
	/** All hits currently stored in memory */
	private HashMap<Date, WebHit> hits = new HashMap<Date, WebHit>();
	
	/** The xml file to read web access log from */
	private File storageFile;
	
	/** Number of hits logged */
	private int numHits;
	
	/** Number of submissions logged */
	private int submissions;

	/** Used during reading and writing from the xml file. */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");


	/**
	 * Resolves storageDir/webCounter and loads it only on the first call; after that storageFile
	 * is set and the call returns at once. mkdir creates only the last directory level.
	 */
	public void ensureLoaded() {
		if (storageFile == null) {
			File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
			if (!storageDirectory.exists())
				storageDirectory.mkdir();

			storageFile = new File(storageDirectory.getAbsolutePath() + "/webCounter");
			System.out.println("Using webcounter file " + storageFile.getAbsolutePath());
			load();
		}
	}

	/**
	 * Logs a hit (page access) and writes the log file.
	 * For an explanation of format see {@link #logSubmission(HttpServletRequest, Sequence, String, String, boolean) logSubmission}.
	 * @param request
	 */
	@Override
	public void logHit(HttpServletRequest request) {
		// getByName on the address literal followed by getHostName does a reverse lookup. If the
		// lookup throws, the raw address is kept.
		ensureLoaded();
		WebHit newHit = new WebHit();
		newHit.setRemoteAddr(request.getRemoteAddr());
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(newHit.getRemoteAddr());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if(addr != null) {
			newHit.setRemoteAddr(addr.getHostName());
		}
		newHit.setUserAgent(request.getHeader("user-agent"));
		newHit.setType(WebHitIntf.Type.HIT);
		newHit.setAddress(request.getRequestURI());
		addHit(newHit);

		writeLog();
	}

	/**
	 * Hits are keyed by the current time in milliseconds. Two hits in the same millisecond share a
	 * key and the later replaces the earlier, while numHits still counts both.
	 */
	private void addHit(WebHit hit) {
		synchronized(hits) {
			hits.put(new Date(), hit);
			numHits++;
		}
	}

	/**
	 * Logs a submission to server and writes the log file.
	 *
	 * @param request the HttpServletRequest
	 * @param s the sequence of the submission
	 * @param email the email address associated with the submission
	 * @param ID the ID of the submission
	 * @param flush force writing of the stored log
	 *
	 */
	@Override
	public void logSubmission(HttpServletRequest request, Sequence s, String email, String ID, boolean flush) {
		// The file is written on every call whatever flush says.
		ensureLoaded();
		WebHit newHit = new WebHit();
		newHit.setRemoteAddr(request.getRemoteAddr());
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(newHit.getRemoteAddr());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if(addr != null) {
			newHit.setRemoteAddr(addr.getHostName());
		}
		
		newHit.setUserAgent(request.getHeader("user-agent"));
		// s must be non-null.
		newHit.setSequence(s.seqString());
		newHit.setType(WebHitIntf.Type.SUBMISSION);
		newHit.setAddress(request.getRequestURI());
		newHit.setEmail(email);
		newHit.setID(ID);

		hits.put(new Date(), newHit);
		submissions++;
		writeLog();
	}

	/**
	 * Writes the stored log to the xml file.
	 */
	@Override
	public void flush() {
		writeLog();
	}

	/**
	 * Writes all stored hits and submissions to the xml file.
	 */
	public void writeLog() {
		// Rebuilds and rewrites the whole file from memory each time, so the cost grows with the
		// number of records.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			DOMImplementation domImpl = db.getDOMImplementation();
			Document doc = domImpl.createDocument(null, "web_access_log", null);
			Element rootElement = doc.getDocumentElement();

			// The root XML element will have the save date/time
			Date now = new Date();
			Attr nowAttr = doc.createAttribute("updated");
			nowAttr.setValue(now.toString());
			rootElement.getAttributes().setNamedItem(nowAttr);

			// Holds the same lock as load while iterating and writing.
			synchronized(hits) {
				// Add all the records (hits and submissions)
				for(Date time : hits.keySet()) {
					WebHit record = hits.get(time);

					try {
						Element recordElement = doc.createElement("hit");
						recordElement.setAttribute("type", record.getType().toString());
						// Stored at second precision, so after a reload, records from the same
						// second collapse into one key.
						recordElement.setAttribute("time", dateFormat.format(time));
						recordElement.setAttribute("userAgent", record.getUserAgent());
						recordElement.setAttribute("remoteAddr", record.getRemoteAddr());
						recordElement.setAttribute("address", record.getAddress());
						recordElement.setAttribute("email", record.getEmail());
						// String.valueOf turns a null ID into the text "null".
						recordElement.setAttribute("ID", String.valueOf(record.getID()));
						rootElement.appendChild(recordElement);

						if (record.getType() == WebHitIntf.Type.SUBMISSION) {
							Element sequence = doc.createElement("sequence");
							sequence.setTextContent(record.getSequence());
							recordElement.appendChild(sequence);
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				// write to the storage file
				Source source = new DOMSource(doc);
				Result result = new StreamResult(storageFile);
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.transform(source, result);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Loads the log from the storage file, replacing the hits held in memory.
	 */
	public void load() {
		try {
			InputStream in = null;
			try {
				in = new FileInputStream(storageFile);
				System.out.println("Loading web hits... using storage file " + storageFile);
			} catch (FileNotFoundException e) {
				System.out.println("Can't find storage file " + storageFile);
				System.out.println("Making new one...");
			}

			// A missing file leaves memory untouched; the next writeLog creates it.
			if (in == null) {
				return;
			}


			synchronized(hits) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = null;
				// Cleared before parsing, so a parse error leaves the map empty or partly filled.
				hits.clear();

				try {
					builder = factory.newDocumentBuilder();
					Document doc = builder.parse(in);
					Element rootElement = doc.getDocumentElement();

					for(int i=0; i < rootElement.getChildNodes().getLength(); i++) {
						Node node = (Node)rootElement.getChildNodes().item(i);

						// Only children named "hit" are read, which skips whitespace text nodes.
						if (node.getNodeName().equals("hit")) {
							WebHit newHit = new WebHit();
							Date time = null;
							for(int j = 0; j < node.getAttributes().getLength(); j++) {
								Attr attribute = (Attr)node.getAttributes().item(j);

								if (attribute.getName().equals("type"))
								{
									// valueOf throws IllegalArgumentException for an unknown name,
									// and nothing here catches it.
									newHit.setType(WebHitIntf.Type.valueOf(attribute.getValue()));
								}

								if (attribute.getName().equals("time"))
								{
									try {
										// An unparseable time leaves the key null, and all such
										// records share that key.
										time = dateFormat.parse(attribute.getValue());
									} catch (ParseException e) {
										e.printStackTrace();
									}
								}

								if (attribute.getName().equals("userAgent"))
								{
									newHit.setUserAgent(attribute.getValue());
								}

								if (attribute.getName().equals("remoteAddr"))
									newHit.setRemoteAddr(attribute.getValue());

								if (attribute.getName().equals("email"))
									newHit.setEmail(attribute.getValue());

								if (attribute.getName().equals("ID"))
									newHit.setID(attribute.getValue());

								if (attribute.getName().equals("address"))
									newHit.setAddress(attribute.getValue());
							}

							// Counters are added to, not reset. Any type other than HIT counts as
							// a submission and reads its first child as the sequence, matching
							// what writeLog writes.
							if (newHit.getType() == WebHitIntf.Type.HIT) {
								numHits++;
							} else {
								submissions++;
								Node sequenceNode = (Node)node.getChildNodes().item(0);
								newHit.setSequence(sequenceNode.getTextContent());
							}

							hits.put(time, newHit);
						}
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch(SAXException e) {
					e.printStackTrace();
				} finally {
					in.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * @return the number of hits
	 */
	@Override
	public int getNumHits() {
		return numHits;
	}


	/**
	 * @return the number of submissions
	 */
	@Override
	public int getSubmissions() {
		return submissions;
	}


	/**
	 * Returns all logged hits and submissions, keyed by the time they were logged.
	 *
	 * @return the stored log
	 */
	@Override
	public HashMap<Date, WebHit> getHits() {
		// Returns the live map, so callers see later additions.
		return hits;
	}

}
