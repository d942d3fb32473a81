package ca.ualberta.proteus.logging;

import ca.ualberta.proteus.util.Consts;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The record of one prediction run: its results, stored by name, and its messages and steps. It
 * is Serializable so that runs can be stored and restored; results that cannot be serialized
 * (such as BioJava alignments) are left out of the stored form.
 */
public class RuntimeCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final transient Logger log4j = Logger.getLogger(RuntimeCatalog.class);

	private Map<String, Object> objects = new HashMap<String, Object>();
	private final StringBuffer logBuffer = new StringBuffer();
	private final StringBuffer errorBuffer = new StringBuffer();
	private final Map<Consts.Steps, Date> steps = new LinkedHashMap<Consts.Steps, Date>();
	private final Date startTime = new Date();
	private Date endTime;

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		Map<String, Object> all = objects;
		objects = new HashMap<String, Object>();
		for (Map.Entry<String, Object> e : all.entrySet()) {
			try {
				new ObjectOutputStream(OutputStream.nullOutputStream()).writeObject(e.getValue());
				objects.put(e.getKey(), e.getValue());
			} catch (IOException notSerializable) {
				log4j.debug("Not stored: " + e.getKey() + " (" + notSerializable + ")");
			}
		}
		try {
			out.defaultWriteObject();
		} finally {
			objects = all;
		}
	}

	/** Stores a result under a name; null values are kept too. */
	public synchronized void logObject(String key, Object o) {
		objects.put(key, o);
	}

	/** The result stored under the name, or null. */
	public synchronized Object getLogObject(String key) {
		return objects.get(key);
	}

	public void log(String message) {
		log4j.info(message);
		logBuffer.append(message).append('\n');
	}

	public void debug(String message) {
		log4j.debug(message);
	}

	public void warn(String message) {
		log4j.warn(message);
		logBuffer.append(message).append('\n');
	}

	public void error(String message) {
		log4j.error(message);
		errorBuffer.append(message).append('\n');
	}

	/** Records that a step of the pipeline is done, and when. */
	public synchronized void stepComplete(Consts.Steps step) {
		steps.put(step, new Date());
		log(step + " complete.");
	}

	public synchronized boolean isStepComplete(Consts.Steps step) {
		return steps.containsKey(step);
	}

	/** Marks the end of the run; the time it took is stored under Consts.TIME_ELAPSED, in ms. */
	public synchronized void finish() {
		endTime = new Date();
		objects.put(Consts.TIME_ELAPSED, endTime.getTime() - startTime.getTime());
	}

	public boolean isFinished() {
		return endTime != null;
	}

	public StringBuffer getLogBuffer() {
		return logBuffer;
	}

	public StringBuffer getErrorBuffer() {
		return errorBuffer;
	}
}
