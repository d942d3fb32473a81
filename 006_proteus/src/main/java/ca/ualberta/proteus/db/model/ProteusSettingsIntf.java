/*
 * Maps the persistable job settings onto the database table named queue.
 */
package ca.ualberta.proteus.db.model;

import net.java.ao.schema.Table;

@Table("queue")
public interface ProteusSettingsIntf extends PersistableProteusSettings {
}
