package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * Models the backend database of loops. The DB info is read from an external
 * file given by the "loop.db" configuration entry.
 * 
 */
public class LoopDB implements Iterable<Loop> {

	private List<Loop> data = new ArrayList<Loop>();
	
	/**
	 * Created on the first getInstance call and then shared by every caller.
	 */
	private static LoopDB db;
	
	/**
	 * Returns the singleton instance of LoopDB.
	 */
	public static LoopDB getInstance() {
		if (db == null) {
			// Assigned before parsing so the reader adds loops into this same instance. A failed
			// parse still leaves the instance set, and the file is not read again.
			db = new LoopDB();
			String file = getDBFile();
			// The one-argument constructor parses lazily: only headers and file positions are
			// kept, and atoms are read later through fillInLoopInfo.
			LoopDBReader reader = new LoopDBReader(db);
			reader.parseDB(new File(file));
		}
		return db;
	}
	
	private static String getDBFile() {
		return Config.getString("loop.db");
	}

	/**
	 * The size of the DB.
	 */
	public int size() {
		return data.size();
	}
	
	/**
	 * Gets an iterator over the DB.
	 */
	public Iterator<Loop> iterator() {
		return data.iterator();
	}
	
	/**
	 * Clears the DB.
	 */
	public void clear() {
		data.clear();
	}
	
	/**
	 * Gets the i'th entry in the DB.
	 */
	public Loop get(int i) {
		return data.get(i);
	}
	
	/**
	 * Adds an element to the DB.
	 */
	public void addLoop(Loop loop) {
		data.add(loop);
	}
	
	/**
	 * Gets all loops in the DB of the given length.
	 */
	public List<Loop> getLoopsBySize(int size) {
		// A new list is returned, but it holds the DB's own Loop objects, so filling one in also
		// changes the DB entry.
		List<Loop> ret = new ArrayList<Loop>();
		for (Loop l : data) {
			if (l.getLoopLength() == size) {
				ret.add(l);
			}
		}
		return ret;
	}
	
	/**
	 * Fills in information for the given loop by reading from the DB. A
	 * reader over the DB file stores marks in the file corresponding to
	 * the beginning of each loop, and if this loop had its information
	 * elided, it is re-read from the file.
	 */
	public void fillInLoopInfo(Loop loop) {
		try {
			String file = getDBFile();
			LoopDBReader reader = new LoopDBReader(this);
			// Re-reads atoms from the position stored for the loop. An IOException is only
			// printed, and the loop stays uninitialized.
			reader.fillInLoopInfo(new File(file), loop);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
