/*
 * Records web hits and submissions as database entities through SQLManager's entity manager, and
 * keeps running totals in one shared Record row that the constructor loads or creates. The
 * request-based logging methods build a WebHit from the servlet request, keeping the host name
 * when the address lookup succeeds, and pass it to addHit. addHit persists the hit and bumps the
 * hit total. Submissions also bump the submission total. Query methods look up entities by
 * proteusID, type or email, copy them into WebHit beans and key them by date. Changes to the
 * shared record are synchronized on this instance.
 */
package ca.ualberta.proteus.web.db;

import ca.ualberta.proteus.db.SQLManager;
import ca.ualberta.proteus.db.model.Record;
import ca.ualberta.proteus.db.model.WebHitEntity;
import ca.ualberta.proteus.db.model.WebHitIntf;
import ca.ualberta.proteus.web.WebHitCounter;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.log4j.Logger;
import org.biojava.bio.seq.Sequence;

public class SQLWebHitCounter extends WebHitCounter {

	private Logger logger = Logger.getLogger(SQLWebHitCounter.class);
	private Record record;

	public SQLWebHitCounter() {
		load();
	}

	private void load() {
		try {
			Record[] records = SQLManager.getEntityManager().find(Record.class);
			// This check runs only when the JVM has assertions enabled; otherwise, with several
			// rows, the first one is used.
			assert records.length <= 1 : "There should be 0 or 1 records in the database, " + records.length + " found";
			if (records.length > 0) {
				record = records[0];
			}
			// With an empty table a fresh row is created, so later counting has a record to
			// update.
			if (record == null) {
				record = SQLManager.getEntityManager().create(Record.class);
			}
		} catch (SQLException e) {
			// On a database error the exception goes to SQLManager's handler and is printed, and
			// record keeps whatever it held so far.
			SQLManager.handleSQLException(e);
			e.printStackTrace();
		}
	}

	@Override
	/** Log a hit and assume the type is HIT. */
	public void logHit(HttpServletRequest request) {
		WebHit webHit = new WebHit();
		webHit.setRemoteAddr(request.getRemoteAddr());

		InetAddress addr = null;
		try {
			// An IP literal parses without a name lookup, so this throws only for text that is not
			// a valid address.
			addr = InetAddress.getByName(webHit.getRemoteAddr());
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		if (addr != null) {
			// getHostName does a reverse lookup and falls back to the address text, so remoteAddr
			// always ends up holding a readable value.
			webHit.setRemoteAddr(addr.getHostName());
		}
		// The header is null when the client sends no user agent.
		webHit.setUserAgent(request.getHeader("user-agent"));
		webHit.setType(WebHitIntf.Type.HIT);
		webHit.setAddress(request.getRequestURI());
		// hits are keyed by their date, as the submissions are
		webHit.setDate(new Date());
		
		addHit(webHit);
	}

	/**
	 * This stores the given bean as it is, with no request parsing. It returns the created entity
	 * so callers such as tests can delete it later.
	 */
	public WebHitEntity logHit(WebHit hit) {
		return addHit(hit);
	}
	
	/**
	 * Synchronized so concurrent callers cannot lose an increment of the shared record. Every call
	 * counts as a hit, so submissions are included in numHits.
	 */
	private synchronized WebHitEntity addHit(WebHit webHit) {
		WebHitEntity webHitEntity = SQLManager.getEntityManager().create(WebHitEntity.class, webHit);

		record.setNumHits(record.getNumHits() + 1);
		record.save();
		return webHitEntity;
	}

	@Override
	public void flush() {
		// We never cache anything, so no flushing required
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

		if (addr != null) {
			webHit.setRemoteAddr(addr.getHostName());
		}
		webHit.setUserAgent(request.getHeader("user-agent"));
		// The sequence must be non-null because its residues are stored as a string.
		webHit.setSequence(sequence.seqString());
		webHit.setType(WebHitIntf.Type.SUBMISSION);
		webHit.setAddress(request.getRequestURI());
		webHit.setEmail(email);
		webHit.setProteusID(ID);
		webHit.setDate(new Date());
		
		addHit(webHit);

		// This runs after addHit has released the lock, so a submission raises numHits and then
		// numSubmissions in two separate saves.
		synchronized (this) {
			record.setNumSubmissions(record.getNumSubmissions() + 1);
			record.save();
		}
	}


	@Override
	public int getNumHits() {
		// Totals are read from the Record object held in memory, not re-queried.
		return record.getNumHits();
	}

	@Override
	public int getSubmissions() {
		return record.getNumSubmissions();
	}

	/** Get the hit that has the specified Proteus ID */
	public WebHit getHit(int proteusID) {
		try {
			WebHitEntity[] entities = SQLManager.getEntityManager().find(WebHitEntity.class, "proteusID = ?", proteusID);
			// Both zero matches and duplicate matches give null.
			if (entities.length != 1) {
				// No hit found with that ID or something is wrong with the ID
				return null;
			}
			return convertHit(entities[0]);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	@Override
	public HashMap<Date, WebHit> getHits() {
		// A null type means no filter, so every hit entity is returned.
		return getHits(null);
	}

	public HashMap<Date, WebHit> getHits(WebHitIntf.Type type) {
		try {
			WebHitEntity[] entities;
			if (type == null ) {
				entities = SQLManager.getEntityManager().find(WebHitEntity.class);
			} else {
				entities = SQLManager.getEntityManager().find(WebHitEntity.class, "type = ?", type);
			}
			HashMap<Date, WebHit> map = new HashMap<Date, WebHit>();
			for (WebHitEntity e : entities) {
				WebHit h = convertHit(e);
				// Entries are keyed by date, so two hits with the same Date leave only the later
				// one in the map.
				map.put(e.getDate(), h);
			}
			return map;
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
			e.printStackTrace();
		}
		// A database error gives null rather than an empty map.
		return null;
	}

	private WebHit convertHit(WebHitEntity e) {
		WebHit h = new WebHit();
		try {
			// copyProperties copies every readable entity property that has a matching writable
			// property on the bean. If it fails, the partly filled bean is still returned.
			BeanUtils.copyProperties(h, e);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (InvocationTargetException e1) {
			e1.printStackTrace();
		}
		return h;
	}

	public void clear() {
		try {
			// Only hit entities are removed; the totals in record keep their values.
			SQLManager.getEntityManager().deleteAll(WebHitEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public HashMap<Date, WebHit> getSubmissionsByEmail(String email) {
		try {
			// Only submission-type entities whose email matches are returned.
			WebHitEntity[] entities = SQLManager.getEntityManager().find(WebHitEntity.class, "type = ? and email = ?",
					WebHitIntf.Type.SUBMISSION, email);
			HashMap<Date, WebHit> map = new HashMap<Date, WebHit>();
			for (WebHitEntity e : entities) {
				WebHit h = convertHit(e);
				map.put(e.getDate(), h);
			}
			return map;
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
			e.printStackTrace();
		}
		return null;
	}
}
