package ca.ualberta.proteus.db;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.util.Consts;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;

/**
 * Opens the object database file named by the Config key "databaseFile". Callers close the
 * container when done.
 */
public class DB4OPool {
	public static ObjectContainer getDB() {
		return Db4o.openFile(Config.getConfig().getStringValue(Consts.DATABASE_FILE));
	}
}
