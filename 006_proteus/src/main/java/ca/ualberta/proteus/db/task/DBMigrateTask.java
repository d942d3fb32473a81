/*
 * Command-line task that migrates the database schema through SQLManager, then prints how many web
 * hit rows there are; an SQLException from either step ends the run.
 */
package ca.ualberta.proteus.db.task;

import ca.ualberta.proteus.db.SQLManager;
import ca.ualberta.proteus.db.model.WebHitEntity;

import java.sql.SQLException;

public class DBMigrateTask {
	public static void main(String[] args) throws SQLException {
		SQLManager.migrate();
		System.out.println("The database has been migrated.");
		
		int entities = SQLManager.getEntityManager().count(WebHitEntity.class);
		System.out.printf("There are %d hits in the DB", entities);		
	}
}
