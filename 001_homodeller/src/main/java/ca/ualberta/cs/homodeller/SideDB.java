/*
 * Holds side chains in one shared instance that is built lazily. The first getInstance call reads
 * the file path under the config key "side.db" and fills the instance through SideDBReader. Later
 * calls return that same object.
 */
package ca.ualberta.cs.homodeller;

import ca.ualberta.cs.util.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 
 * This class is a collection of side chains loaded from a single database file.
 * 
 */
public class SideDB implements Iterable<SideChain> {

	private List<SideChain> data = new ArrayList<SideChain>();
	private static SideDB db;
	
	public static SideDB getInstance() {
		if (db == null) {
			db = new SideDB();
			String dbPath = Config.getString("side.db");
			SideDBReader sideDBParser = new SideDBReader(db);
			sideDBParser.parseDB(new File(dbPath));
		}
		return db;
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public Iterator<SideChain> iterator() {
		return data.iterator();
	}

	public void clear() {
		data.clear();
	}


	public SideChain get(int index) {
		return data.get(index);
	}

	public void addLoop(SideChain sideChain) {
		data.add(sideChain);
	}

	/**
	 * Scans every entry in order and collects those whose amino type equals the char, with the
	 * char boxed to a Character. The result is a new list, empty when nothing matches.
	 */
	public List<SideChain> getSideChains(char aminoType) {
		List<SideChain> sideChains = new ArrayList<SideChain>();
		for (SideChain sc : this) {
			if (sc.getAminoType().equals(aminoType)) {
				sideChains.add(sc);
			}
		}
		return sideChains;
	}

}
