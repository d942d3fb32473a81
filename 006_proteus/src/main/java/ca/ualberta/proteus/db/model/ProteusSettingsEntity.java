/*
 * Combines an ActiveObjects entity keyed by a String with the queue settings.
 */
package ca.ualberta.proteus.db.model;

import net.java.ao.RawEntity;

public interface ProteusSettingsEntity 
	extends RawEntity<String>, ProteusSettingsIntf 
{
}
