package ca.ualberta.proteus.db;

import ca.ualberta.proteus.db.model.ProteusSettingsEntity;
import ca.ualberta.proteus.db.model.Record;
import ca.ualberta.proteus.db.model.WebHitEntity;
import ca.ualberta.proteus.program.transsec.Config;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import net.java.ao.EntityManager;
import net.java.ao.types.DatabaseType;
import net.java.ao.types.TypeManager;

import org.apache.log4j.Logger;
import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * The web app's SQL database (Config keys "db.uri", "db.username", "db.password"), through
 * ActiveObjects: the hit log, its totals and the queue of runs.
 */
public class SQLManager {
	private static Logger logger = Logger.getLogger(SQLManager.class);
	private static ProteusEntityManager manager;

	public static synchronized ProteusEntityManager getEntityManager() {
		if (manager == null) {
			// a run's query and uploaded template are columns too
			TypeManager.getInstance().addType(new SequenceType());
			TypeManager.getInstance().addType(new FileType());
			Config config = Config.getConfig();
			manager = new ProteusEntityManager(config.getStringValue("db.uri"), config.getStringValue("db.username"),
					config.getStringValue("db.password", ""));
		}
		return manager;
	}

	/**
	 * Creates or updates the tables of all entities. They go in one migration, since
	 * ActiveObjects drops the tables that a migration does not name.
	 */
	public static void migrate() throws SQLException {
		getEntityManager().migrate(WebHitEntity.class, Record.class, ProteusSettingsEntity.class);
	}

	/** Logs the exception and the ones chained to it. */
	public static void handleSQLException(SQLException e) {
		for (SQLException next = e; next != null; next = next.getNextException())
			logger.error("SQL state " + next.getSQLState() + ": " + next.getMessage(), next);
	}

	/** A sequence as "name" and residues on two lines of a text column. */
	static class SequenceType extends DatabaseType<Sequence> {
		SequenceType() {
			super(Types.LONGVARCHAR, -1, Sequence.class);
		}

		public String getDefaultName() {
			return "TEXT";
		}

		public void putToDatabase(int index, PreparedStatement statement, Sequence value) throws SQLException {
			statement.setString(index, value.getName() + "\n" + value.seqString());
		}

		public Sequence pullFromDatabase(EntityManager manager, ResultSet results, Class<? extends Sequence> type,
				String field) throws SQLException {
			return (Sequence) defaultParseValue(results.getString(field));
		}

		public Object defaultParseValue(String value) {
			if (value == null)
				return null;
			int newline = value.indexOf('\n');
			try {
				return ProteinTools.createProteinSequence(value.substring(newline + 1), value.substring(0, newline));
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}
	}

	/** A file as its path. */
	static class FileType extends DatabaseType<File> {
		FileType() {
			super(Types.VARCHAR, 255, File.class);
		}

		public String getDefaultName() {
			return "VARCHAR";
		}

		public void putToDatabase(int index, PreparedStatement statement, File value) throws SQLException {
			statement.setString(index, value.getPath());
		}

		public File pullFromDatabase(EntityManager manager, ResultSet results, Class<? extends File> type, String field)
				throws SQLException {
			return (File) defaultParseValue(results.getString(field));
		}

		public Object defaultParseValue(String value) {
			return value == null ? null : new File(value);
		}
	}
}
