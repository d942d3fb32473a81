package ca.ualberta.proteus.web;

import ca.ualberta.proteus.db.model.WebHitIntf;
import ca.ualberta.proteus.web.db.SQLWebHitCounter;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.biojava.bio.seq.Sequence;

/**
 * The log of the web app's page hits and submissions, with their totals.
 */
public abstract class WebHitCounter {

	private static WebHitCounter instance;

	/** The counter the web app logs to: the SQL one. */
	public static synchronized WebHitCounter getInstance() {
		if (instance == null)
			instance = new SQLWebHitCounter();
		return instance;
	}

	/** Logs a hit of the page the request asked for. */
	public abstract void logHit(HttpServletRequest request);

	/** Logs a submission and writes the log at once. */
	public void logSubmission(HttpServletRequest request, Sequence sequence, String email, String ID) {
		logSubmission(request, sequence, email, ID, true);
	}

	/**
	 * @param flush write the log now; otherwise it is written by flush()
	 */
	public abstract void logSubmission(HttpServletRequest request, Sequence sequence, String email, String ID,
			boolean flush);

	/** Writes what was logged without flushing. */
	public abstract void flush();

	public abstract int getNumHits();

	public abstract int getSubmissions();

	/** The logged hits and submissions by the time they were logged. */
	public abstract HashMap<Date, WebHit> getHits();

	/**
	 * One logged hit or submission. Its ID is the Proteus job ID (the proteusID property).
	 */
	public static class WebHit implements WebHitIntf, Serializable {
		private static final long serialVersionUID = 1L;

		private String address;
		private String email;
		private String remoteAddr;
		private String userAgent;
		private Type type = Type.HIT;
		private String sequence;
		private Date date;
		private String proteusID;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getRemoteAddr() {
			return remoteAddr;
		}

		public void setRemoteAddr(String remoteAddr) {
			this.remoteAddr = remoteAddr;
		}

		public String getUserAgent() {
			return userAgent;
		}

		public void setUserAgent(String userAgent) {
			this.userAgent = userAgent;
		}

		public Type getType() {
			return type;
		}

		public void setType(Type type) {
			this.type = type;
		}

		public String getSequence() {
			return sequence;
		}

		public void setSequence(String sequence) {
			this.sequence = sequence;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public String getProteusID() {
			return proteusID;
		}

		public void setProteusID(String proteusID) {
			this.proteusID = proteusID;
		}

		public String getID() {
			return proteusID;
		}

		public void setID(String id) {
			this.proteusID = id;
		}
	}
}
