package ca.ualberta.proteus.util.db;

import ca.ualberta.proteus.program.transsec.Config;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connections to the SQL prediction database named by the Config keys "predictionDB.uri",
 * "predictionDB.username" and "predictionDB.password".
 */
public class DBUtils
{
	/**
	 * @throws IllegalStateException when the database cannot be reached
	 */
	public static Connection getConnection()
	{
		Config config = Config.getConfig();
		try
		{
			return DriverManager.getConnection(config.getStringValue("predictionDB.uri"),
					config.getStringValue("predictionDB.username", ""),
					config.getStringValue("predictionDB.password", ""));
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("Cannot connect to the prediction database: " + e.getMessage(), e);
		}
	}
}
