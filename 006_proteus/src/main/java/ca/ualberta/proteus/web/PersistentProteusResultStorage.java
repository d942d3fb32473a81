/*
 * Saves a run's catalog as one Java-serialized file, named by its ID, in a storage directory, and
 * reads it back. restore retries for a while when the file is missing or unreadable.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.logging.RuntimeCatalog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistentProteusResultStorage {
	
	public static void store(String ID, RuntimeCatalog proteus, File storageDirectory) throws IOException, ClassNotFoundException {
		// An existing file for the same ID is overwritten.
		File f = new File(storageDirectory, ID);
		try (FileOutputStream fos = new FileOutputStream(f);
				ObjectOutputStream out = new ObjectOutputStream(fos)) {
			out.writeObject(proteus);
		}
	}

	public static RuntimeCatalog restore(
			String sessionID, 			
			File storageDirectory) throws IOException, ClassNotFoundException {
		
		if(storageDirectory == null)
			throw new FileNotFoundException("Storage directory is null!");
		
		// only read files that lie directly inside the storage directory
		File target = new File(storageDirectory, sessionID);
		// The ID is resolved against the directory and accepted only if its canonical parent is
		// that directory; an ID such as "../x" or "a/b" returns null.
		if(!storageDirectory.getCanonicalFile().equals(target.getCanonicalFile().getParentFile()))
			return null;
		
		int tries = 0;
		// Up to five attempts, two seconds apart, give a missing or unreadable file about ten
		// seconds before null is returned.
		while(tries++ < 5) {
			File f = new File(storageDirectory, sessionID);
			if(!f.exists()) { 
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			try {
				try (FileInputStream fos = new FileInputStream(f);
						ObjectInputStream in = new ObjectInputStream(fos)) {
					return (RuntimeCatalog) in.readObject();
				}
			} catch (IOException e) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				System.err.println(e);
			}
		}
		return null;	
	}
}
