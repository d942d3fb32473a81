package ca.ualberta.proteus.db;

import ca.ualberta.proteus.db.model.WebHitIntf;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

/**
 * The ActiveObjects entity manager of the web app's database, with entities made from a hit and
 * deletion of a whole table's entities.
 */
public class ProteusEntityManager extends EntityManager {

	public ProteusEntityManager(String uri, String username, String password) {
		super(uri, username, password);
	}

	/**
	 * Creates an entity with the hit's values that are set. The web app logs a hit before it
	 * stores the run's result, so a refusal of the database is logged and gives null.
	 */
	public <T extends RawEntity<K>, K> T create(Class<T> type, WebHitIntf hit) {
		Map<String, Object> values = new HashMap<String, Object>();
		put(values, "address", hit.getAddress());
		put(values, "email", hit.getEmail());
		put(values, "remoteAddr", hit.getRemoteAddr());
		put(values, "userAgent", hit.getUserAgent());
		put(values, "type", hit.getType());
		put(values, "sequence", hit.getSequence());
		put(values, "date", hit.getDate());
		put(values, "proteusID", hit.getProteusID());
		try {
			return create(type, values);
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
			return null;
		}
	}

	private static void put(Map<String, Object> values, String field, Object value) {
		if (value != null)
			values.put(field, value);
	}

	/** Deletes every entity of the type. */
	public <T extends RawEntity<K>, K> void deleteAll(Class<T> type) throws SQLException {
		delete(find(type));
	}
}
