package ca.ualberta.cs.pdb;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.biojava.utils.io.UncompressInputStream;

/**
 *         Used for downloading PDB files from the Internet.
 */

public class PDBFileDownloader {
	/**
	 * The FTP download location for PDB files.
	 */
	static final String PDBFTPUrl = "ftp://ftp.rcsb.org/pub/pdb/data/structures/divided/pdb/%s/pdb%s.ent.Z";
	/**
	 * The HTTP download location for PDB files.
	 */
	static final String PDBHTTPUrl = "http://www.rcsb.org/pdb/cgi/export.cgi/%s.pdb?job=download;pdbId=%s;format=PDB;pre=1&compression=None";

	/**
	 * The RCSB PDB Website link.
	 */
	static final String RCSB_PDB_Link = "http://www.rcsb.org/pdb/navbarsearch.do?newSearch=yes&isAuthorSearch=no&radioset=All&inputQuickSearch=%s&image.x=0&image.y=0&image=Search";
	static final String PDBHEADER = "http://www.rcsb.org/pdb/files/%s.pdb?headerOnly=YES";

	private static Logger logger = Logger.getLogger(PDBFileDownloader.class);

	/**
	 * Downloads a PDB file from the RCSB PDB's FTP site and returns the
	 * corresponding decompressed InputStream.
	 * 
	 * @param pdbFileName
	 *            - 4 letter PDB identifier (ex. 1JJ3). Not file.
	 * @return InputStream - The corresponding PDB file
	 * @throws IOException
	 *             if PDB file can't be downloaded
	 */
	public static InputStream downloadPDBFile(String pdbFileName)
			throws IOException {
		if (pdbFileName.length() != 4)
			throw new IllegalArgumentException(
					"PDB Identifier must be 4-letter format");
		// The FTP tree is divided by the middle two characters of the id. For "1JJ3", substring(1,
		// 3) gives "jj", so the path ends in /pdb/jj/pdb1jj3.ent.Z.
		String url = String.format(PDBFTPUrl, pdbFileName.toLowerCase()
				.substring(1, 3), pdbFileName.toLowerCase());
		URL _url = new URL(url);
		URLConnection urlc = _url.openConnection();
		// process response
		InputStream is = urlc.getInputStream();
		// The remote file is stored compressed (.Z), so the raw stream is wrapped before it is
		// returned. The caller owns the returned stream and closes it.
		UncompressInputStream gzip = new UncompressInputStream(is);
		return gzip;
	}

	/**
	 * Returns the title from a PDB entry's header, or "" when the request fails or no title is
	 * found. Throws IllegalArgumentException unless the id has exactly 4 characters.
	 */
	public static String getSequenceNameFromID(String ID) {
		if (ID.length() != 4)
			throw new IllegalArgumentException(
					"PDB Identifier must be 4-letter format");
		String url = String.format(PDBHEADER, ID);

		HttpClient httpClient = new HttpClient();

		InputStream responseBodyAsStream = null;
		HttpMethod method = new GetMethod(url);
		try {
			logger.debug("Sending request for " + url);
			int httpresult = httpClient.executeMethod(method);

			// Statuses other than 200 and 404 are only reported, and the body is still read.
			if (httpresult != 200) {
				System.err.println("Method failed: " + method.getStatusLine());
			}
			// FileNotFoundException is an IOException, so it is caught below, the stream stays
			// null and the method returns "".
			if (httpresult == 404)
				throw new FileNotFoundException("Error downloading file from PDB " + ID);
			responseBodyAsStream = method.getResponseBodyAsStream();
		} catch (NullPointerException e) {
			e.printStackTrace();
			System.err
					.println("Error was handled, couldn't download PDB file");

		} catch (HttpException e) {
			System.err.println("Fatal protocol violation: " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println("Fatal transport error: " + e.getMessage());
		}

		try {
			if(responseBodyAsStream == null)
				return "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					responseBodyAsStream));

			String line = null;
			
			// the TITLE record wins; otherwise the COMPND record seen before SEQRES
			String title = null;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("TITLE")) {
					reader.close();
					// This keeps characters 5 to 69 of the record, or up to the end of a shorter
					// line.
					return line.substring(5, Math.min(70, line.length())).trim();
				} else if (line.startsWith("COMPND"))
					title = line.substring(5, Math.min(70, line.length())).trim();
				else if (line.startsWith("SEQRES")) {
					// Each COMPND line overwrites title, so the last COMPND line before the first
					// SEQRES is returned.
					if (title != null) {
						reader.close();
						return title;
					}
				}
			}

			// This is reached when there is no TITLE line and no SEQRES line follows a COMPND
			// line.
			return "";

		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} catch (NullPointerException e) {
			e.printStackTrace();
			return "";
		} finally {
			method.releaseConnection();
		}

	}

}
