/*
 * Stores named query sequences and per-method predictions in two SQL tables, reaching the database
 * through connections from DBUtils. getInstance creates both tables once, before the single
 * instance exists, and the static addSequence and get(String) call it before anything else. Each
 * operation opens its own connection, binds every parameter as a string in order, and closes the
 * connection in finally. SQL failures surface as IllegalStateException. A prediction is keyed by
 * its residue string and method name, and add replaces one by deleting it and then inserting the
 * new one.
 */
package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.sequence.ScoreAnnotatedSequence;
import ca.ualberta.proteus.sequence.StructureAnnotatedSequence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.biojava.bio.seq.ProteinTools;
import org.biojava.bio.seq.Sequence;

/**
 * The prediction database in SQL (see DBUtils): table sequence_record holds named query
 * sequences, table prediction each method's prediction for a residue string, its structure and
 * one confidence digit per residue.
 */
public class SQLPredictionDB implements PredictionDB
{
	/**
	 * Assigned only after createTables returns, so if table creation throws, this stays null and
	 * the next call tries again.
	 */
	private static SQLPredictionDB instance;

	private SQLPredictionDB()
	{
	}

	/**
	 * Synchronized so that only one thread runs table creation and assigns the instance.
	 */
	public static synchronized SQLPredictionDB getInstance()
	{
		if (instance == null)
		{
			createTables();
			instance = new SQLPredictionDB();
		}
		return instance;
	}

	private static void createTables()
	{
		Connection c = DBUtils.getConnection();
		try
		{
			Statement s = c.createStatement();
			// name is the primary key, so inserting a name that already exists fails; this is why
			// addSequence deletes before it inserts.
			s.executeUpdate("CREATE TABLE IF NOT EXISTS sequence_record (name VARCHAR(255) PRIMARY KEY, "
					+ "residues MEDIUMTEXT NOT NULL)");
			// This table has no key. At most one row per residues and method exists only because
			// add deletes before it inserts.
			s.executeUpdate("CREATE TABLE IF NOT EXISTS prediction (residues MEDIUMTEXT NOT NULL, "
					+ "method VARCHAR(32) NOT NULL, name VARCHAR(255), structure MEDIUMTEXT NOT NULL, "
					+ "score MEDIUMTEXT NOT NULL)");
			s.close();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			close(c);
		}
	}

	/** Stores the sequence under its name, replacing a sequence of the same name. */
	public static void addSequence(Sequence sequence)
	{
		getInstance();
		// Without this delete, the insert below would fail on the primary key for any name already
		// stored.
		update("DELETE FROM sequence_record WHERE name = ?", sequence.getName());
		update("INSERT INTO sequence_record (name, residues) VALUES (?, ?)", sequence.getName(), sequence.seqString());
	}

	/** @return the sequence stored under the name, or null */
	public static Sequence get(String name)
	{
		getInstance();
		Connection c = DBUtils.getConnection();
		try
		{
			PreparedStatement s = c.prepareStatement("SELECT residues FROM sequence_record WHERE name = ?");
			s.setString(1, name);
			ResultSet r = s.executeQuery();
			// name is the primary key, so at most one row matches. The sequence is built from the
			// stored residues and given the name that was looked up.
			return r.next() ? ProteinTools.createProteinSequence(r.getString(1), name) : null;
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			close(c);
		}
	}

	public boolean contains(Sequence s)
	{
		// True if any method has a prediction for these residues.
		return count("SELECT COUNT(*) FROM prediction WHERE residues = ?", s.seqString()) > 0;
	}

	public boolean contains(Sequence s, String methodName)
	{
		return count("SELECT COUNT(*) FROM prediction WHERE residues = ? AND method = ?", s.seqString(),
				methodName) > 0;
	}

	public ScoreAnnotatedSequence get(Sequence s, String methodName)
	{
		Connection c = DBUtils.getConnection();
		try
		{
			PreparedStatement st = c.prepareStatement(
					"SELECT name, structure, score FROM prediction WHERE residues = ? AND method = ?");
			st.setString(1, s.seqString());
			st.setString(2, methodName);
			ResultSet r = st.executeQuery();
			// Only the first row is read; add keeps at most one row per residues and method.
			if (!r.next())
				return null;
			// The residues come from the query sequence. Structure, name and score come from
			// columns 2, 1 and 3 of the select.
			return new ScoreAnnotatedSequence(s.seqString(), r.getString(2), r.getString(1), r.getString(3));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			close(c);
		}
	}

	/** Replaces the method's stored prediction; a null prediction only removes it. */
	public void add(Sequence querySequence, String methodName, ScoreAnnotatedSequence prediction)
	{
		// The delete runs even when prediction is null, which is how a null prediction removes the
		// stored one.
		update("DELETE FROM prediction WHERE residues = ? AND method = ?", querySequence.seqString(), methodName);
		if (prediction != null)
			update("INSERT INTO prediction (residues, method, name, structure, score) VALUES (?, ?, ?, ?, ?)",
					querySequence.seqString(), methodName, prediction.getName(),
					prediction.getStructureAnnotation().seqString(), prediction.getScoresAsStr());
	}

	public void remove(StructureAnnotatedSequence sequence, String methodName)
	{
		update("DELETE FROM prediction WHERE residues = ? AND method = ?", sequence.seqString(), methodName);
	}

	/**
	 * Values bind to parameters 1 to n in order, so ("MKV", "psipred") fills the first and second
	 * ?. COUNT(*) always yields exactly one row, so the result of next() is not checked.
	 */
	private static int count(String sql, String... values)
	{
		Connection c = DBUtils.getConnection();
		try
		{
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				s.setString(i + 1, values[i]);
			ResultSet r = s.executeQuery();
			r.next();
			return r.getInt(1);
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			close(c);
		}
	}

	private static void update(String sql, String... values)
	{
		Connection c = DBUtils.getConnection();
		try
		{
			PreparedStatement s = c.prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				s.setString(i + 1, values[i]);
			// The number of affected rows is ignored, so deleting a row that is not there is no
			// error.
			s.executeUpdate();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
		finally
		{
			close(c);
		}
	}

	/**
	 * A failure to close is swallowed so that it cannot replace the method's result or the
	 * exception already being thrown.
	 */
	private static void close(Connection c)
	{
		try
		{
			c.close();
		}
		catch (SQLException e)
		{
			// nothing more to release
		}
	}
}
