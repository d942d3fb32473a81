/*
 * Counts page hits and sequence submissions and persists them as a single Record in a DB4O
 * database. The constructor loads the stored record, or starts an empty one. Each logged event is
 * added to the in-memory map, keyed by the time it was logged. writeLog copies that map and the
 * counters into the stored record and commits. Hits are written at once, while submissions may
 * wait for flush.
 */
package ca.ualberta.proteus.web;

import ca.ualberta.proteus.db.DB4OPool;
import ca.ualberta.proteus.db.model.WebHitIntf;

import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.ext.DatabaseFileLockedException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;

public class DB4OWebHitCounter extends WebHitCounter {

	private Logger logger = Logger.getLogger(DB4OWebHitCounter.class);
	
	// persist to DB4O
	@SuppressWarnings("unused")
	static class Record {
		public Record() {
		}

		private HashMap<Date, WebHit> hits = new HashMap<Date, WebHit>();
		private int numHits;
		private int submissions;	
	}
	
	private Record record;
	
	public DB4OWebHitCounter() {
		load();
	}
	
	@Override
	public void logHit(HttpServletRequest request) {
		WebHit webHit = new WebHit();
		webHit.setRemoteAddr(request.getRemoteAddr());
		InetAddress addr = null;
		try {
			// When the remote address resolves, the stored address becomes a host name; on
			// UnknownHostException the raw address is kept.
			addr = InetAddress.getByName(webHit.getRemoteAddr());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if(addr != null)
		webHit.setRemoteAddr(addr.getHostName());
		webHit.setUserAgent(request.getHeader("user-agent"));
		webHit.setType(WebHitIntf.Type.HIT);
		webHit.setAddress(request.getRequestURI());
		
		addHit(webHit);
		writeLog();
	}
	
	public void logHit(WebHit hit) {
		addHit(hit);
		writeLog();
	}
	
	private void addHit(WebHit webHit){
		// Each hit is keyed by the moment it is added, and numHits is raised once per call.
		record.hits.put(new Date(), webHit);
		record.numHits++;
		System.out.println("Total hits: " + record.numHits);
	}
	
	@Override
	public void flush(){
		writeLog();
	}

	@Override
	public void logSubmission(HttpServletRequest request, Sequence sequence, String email, String ID, boolean flush) {
		WebHit webHit = new WebHit();
		webHit.setRemoteAddr(request.getRemoteAddr());
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(webHit.getRemoteAddr());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		if(addr != null)
		webHit.setRemoteAddr(addr.getHostName());
		webHit.setUserAgent(request.getHeader("user-agent"));
		webHit.setSequence(sequence.seqString());
		webHit.setType(WebHitIntf.Type.SUBMISSION);
		webHit.setAddress(request.getRequestURI());
		webHit.setEmail(email);
		webHit.setID(ID);
		
		Date key = new Date();
		
		// An entry already under this millisecond would be overwritten by put, so after a 50 ms
		// pause the key is taken again from the clock.
		if(record.hits.containsKey(key)) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			System.err.println("WARN: Attempted to log to the same date key " + key);
			key = new Date();
		}
		
		record.hits.put(key, webHit);
		record.submissions++;
		
		// Callers logging several submissions pass false and call flush once afterwards, as the
		// batch handler in MultipleSubmissionHandler does.
		if(flush)
			writeLog();
	}
	
	
	private void writeLog(){
		ObjectContainer db = null;
		// DB4OPool.getDB throws DatabaseFileLockedException while the file is held elsewhere. The
		// loop retries once a second, with no limit, until it gets a container.
		while(db == null) {
			try {
				db = DB4OPool.getDB();
			} catch (DatabaseFileLockedException e) {
				logger.debug(e.getMessage());
				try {
					logger.debug("Waiting for DB4O to be ready...");
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		try {
			// At most one Record is expected. An existing one is reused so the counters are
			// written into it, and a new Record is made only when none is stored.
			ObjectSet<Object> records = db.get(Record.class);
			assert records.size() <= 1 : "There should be 0 or 1 records in the database, " + records.size() + " found";
			Record record = null;
			if(records.size() > 0) {
				record = (Record) records.get(0);
			}
			if(record == null) {
				record = new Record();
			}
			if(record != null && record.hits == null) {
				record.hits = new HashMap<Date, WebHit>();
			}
			record.hits = this.record.hits;
			record.submissions = this.record.submissions;
			record.numHits = this.record.numHits;
			db.set(record);
			db.set(record.hits);
			db.commit();
		}
		finally {
			db.close();
		}
		
	}
	
	private void load(){
		ObjectContainer db = null;
		while(db == null) {
			try {
				db = DB4OPool.getDB();
			} catch (DatabaseFileLockedException e) {
				logger.debug(e.getMessage());
				try {
					logger.debug("Waiting for DB4O...");
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if(db != null) {
			try {
				ObjectSet<Object> records = db.get(Record.class);
				assert records.size() <= 1 : "There should be 0 or 1 records in the database, " + records.size() + " found";
				if(records.size() > 0) {
					record = (Record) records.get(0);
					if(record != null && record.hits == null) {
						record.hits = new HashMap<Date, WebHit>();
					}
				}
				// With nothing stored, counting starts from zero with an empty map.
				if(record == null) {
					record = new Record();
				}
			} finally {
				db.close();
			}
		}

	}

	@Override
	public int getNumHits() {
		return record.numHits;
	}

	
	@Override
	public int getSubmissions() {
		return record.submissions;
	}
	
	@Override
	public HashMap<Date, WebHit> getHits(){
		return record.hits;
	}
	
	public void clear() {
		ObjectContainer db = DB4OPool.getDB();
		try {
			ObjectSet<Object> records = db.get(Record.class);
			assert records.size() <= 1 : "There should be 0 or 1 records in the database, " + records.size() + " found";
			Record record = null;
			if(records.size() > 0) {
				record = (Record) records.get(0);				
			}
			db.delete(record);
		} finally {
			db.close();
		}
		// Once the stored record is deleted, the in-memory counters restart from zero, and the
		// next write stores a fresh Record.
		this.record = new Record();
	}
}
