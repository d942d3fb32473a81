package ca.ualberta.cs.pdb;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class PDBFileLoader {
	private static Logger logger = Logger.getLogger(PDBFileLoader.class);
	/**
	 * Finds the PDB file with the given name on the system's hard drives or
	 * download it from RCSB website if it exists. Returns the resulting
	 * InputStream. Returns null if PDB name is not found.
	 * 
	 * @param PDBFileName
	 *            File name of PDB file to load
	 * @param searchDirectories
	 *            A list of directories to search
	 * @return InputStream to the PDB file or null if PDB name not found
	 */
	public static InputStream getPDBFile(String PDBFileName,
			File[] searchDirectories) {
		// Only the first four characters are used for the ".pdb" fallback name, the download and
		// the cache file.
		if (PDBFileName.length() != 4 && PDBFileName.length() != 5)
			throw new IllegalArgumentException(
					"PDB file name must be 4 or 5 characters");
		// look for file on disk
		InputStream in = null;
		// search directories for file
		for (File f : searchDirectories) {
			try {
				String path = f.getPath();
				// The separator is added so that path plus name forms a child of the directory.
				if (!path.endsWith("/"))
					path += "/";

				// Names are tried in this order: exact name, name plus ".pdb", then the first four
				// characters plus ".pdb". The first directory holding any of them wins.
				File theFile = new File(path + PDBFileName);
				if (!theFile.exists())
					theFile = new File(path + PDBFileName + ".pdb");

				if (!theFile.exists())
					theFile = new File(path + PDBFileName.substring(0, 4)
							+ ".pdb");

				if (theFile.exists()) {
					in = new FileInputStream(theFile);
					break;
				}
			} catch (FileNotFoundException e) {
				// do nothing
			}
			if (in != null)
				break;

		}

		// look for file on the classpath
		if (in == null)
			in = PDBFileLoader.class.getResourceAsStream("/" + PDBFileName);
		if (in == null)
			in = PDBFileLoader.class.getResourceAsStream(PDBFileName);
		if (in == null)
			in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream(PDBFileName);
		if (in == null)
			in = Thread.currentThread().getContextClassLoader()
					.getResourceAsStream("/" + PDBFileName);

		// attempt to download it from the Internet
		if (in == null) {
			try {
				String PDBID = PDBFileName.substring(0, 4);
				logger.debug("Downloading file " + PDBID);

				try {
					in = PDBFileDownloader.downloadPDBFile(PDBID);
				} catch (IOException e) {
					logger.error(e);
					// A failed download returns null at once, so nothing is cached.
					return null;
				}

				// write to cache
				if (in != null && searchDirectories.length > 0) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(in));

					if (!searchDirectories[0].exists())
						searchDirectories[0].mkdirs();

					String fileName = searchDirectories[0].getAbsolutePath()
							+ "/" + PDBFileName.substring(0, 4) + ".pdb";
					PrintWriter writer = new PrintWriter(fileName);

					try {
						String line;
						while ((line = reader.readLine()) != null)
							writer.println(line);
					} catch (IOException e) {
						writer.close();
						new File(fileName).delete();
						throw e;
					} finally {
						reader.close();
						writer.close();
					}

					// reopen in stream
					in = new FileInputStream(fileName);
				}

			} catch (IOException e) {
				e.printStackTrace();
				in = null;
			}

		}

		if (in == null)
			logger.debug("Can't download PDB File " + PDBFileName);
		return in;
	}// getPDBFile

}
