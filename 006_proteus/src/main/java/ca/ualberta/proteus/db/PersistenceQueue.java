package ca.ualberta.proteus.db;

import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The queued runs kept in the object database (DB4OPool, Config key "databaseFile"): each run's
 * settings object is stored as it is, so runs with the same ID stay apart and remove takes out
 * only the run given.
 */
public class PersistenceQueue {

	public synchronized void addToQueue(ProteusImpl proteus) {
		ObjectContainer db = DB4OPool.getDB();
		try {
			db.set(proteus.getSettings());
			db.commit();
		} finally {
			db.close();
		}
	}

	public synchronized void addToQueue(List<ProteusImpl> runs) {
		for (ProteusImpl proteus : runs)
			addToQueue(proteus);
	}

	public synchronized void remove(ProteusImpl proteus) {
		ObjectContainer db = DB4OPool.getDB();
		try {
			db.delete(proteus.getSettings());
			db.commit();
		} finally {
			db.close();
		}
	}

	public synchronized void clear() {
		ObjectContainer db = DB4OPool.getDB();
		try {
			ObjectSet<ProteusSettings> stored = db.get(ProteusSettings.class);
			for (ProteusSettings settings : stored)
				db.delete(settings);
			db.commit();
		} finally {
			db.close();
		}
	}

	/** The queued runs, first queued first, each on its stored settings. */
	public synchronized List<ProteusImpl> recover() {
		ObjectContainer db = DB4OPool.getDB();
		try {
			List<ProteusImpl> runs = new ArrayList<ProteusImpl>();
			ObjectSet<ProteusSettings> stored = db.get(ProteusSettings.class);
			for (ProteusSettings settings : stored)
				runs.add(new ProteusImpl(settings));
			return runs;
		} finally {
			db.close();
		}
	}
}
