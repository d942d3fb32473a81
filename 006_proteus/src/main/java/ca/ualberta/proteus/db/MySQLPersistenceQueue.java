/*
 * Keeps queued runs as rows of ProteusSettingsEntity through the shared entity manager from
 * SQLManager. addToQueue copies a run's settings into a new row keyed by the run's ID, remove
 * deletes rows by that ID, clear empties the table, and recover rebuilds a run from each row. Each
 * SQLException is passed to SQLManager.handleSQLException and is not rethrown, so a failed call is
 * logged and the caller goes on.
 */
package ca.ualberta.proteus.db;

import ca.ualberta.proteus.db.model.ProteusSettingsEntity;
import ca.ualberta.proteus.program.ProteusImpl;
import ca.ualberta.proteus.program.ProteusSettings;
import ca.ualberta.proteus.db.model.ProteusSettingsIntf;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;

/**
 * The queued runs kept in the SQL database (SQLManager), one ProteusSettingsEntity row per run,
 * keyed by the run's ID.
 */
public class MySQLPersistenceQueue {

	public void addToQueue(ProteusImpl proteus) {
		ProteusSettingsIntf settings = proteus.getSettings();
		try {
			// The ID is given when the row is created; the other fields are set afterwards and
			// written together by save().
			ProteusSettingsEntity row = SQLManager.getEntityManager().create(ProteusSettingsEntity.class,
					new DBParam("iD", settings.getID()));
			row.setSequence(settings.getSequence());
			row.setSequenceStr(settings.getSequenceStr());
			row.setTesting(settings.isTesting());
			row.setMethod(settings.getMethod());
			row.setRunEnergyMinimization(settings.isRunEnergyMinimization());
			row.setRunHomodeller(settings.isRunHomodeller());
			row.setTemplateID(settings.getTemplateID());
			row.setEvaluating(settings.isEvaluating());
			row.setOrganism(settings.getOrganism());
			row.setRunSecondaryStructure(settings.isRunSecondaryStructure());
			row.setRunOnlyTM(settings.isRunOnlyTM());
			row.setIdentityThreshold(settings.getIdentityThreshold());
			row.setStructure(settings.getStructure());
			row.save();
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
		}
	}

	public void remove(ProteusImpl proteus) {
		try {
			// find returns every row with that ID, and all of them are deleted.
			SQLManager.getEntityManager().delete(SQLManager.getEntityManager().find(ProteusSettingsEntity.class,
					"iD = ?", proteus.getSettings().getID()));
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
		}
	}

	public void clear() {
		try {
			SQLManager.getEntityManager().deleteAll(ProteusSettingsEntity.class);
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
		}
	}

	public List<ProteusImpl> recover() {
		List<ProteusImpl> runs = new ArrayList<ProteusImpl>();
		try {
			// Each row becomes a new run on settings built from it; on a SQLException the list
			// gathered so far is returned.
			for (ProteusSettingsEntity row : SQLManager.getEntityManager().find(ProteusSettingsEntity.class))
				runs.add(new ProteusImpl(new ProteusSettings(row)));
		} catch (SQLException e) {
			SQLManager.handleSQLException(e);
		}
		return runs;
	}
}
