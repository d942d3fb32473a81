/*
 * Makes the web hit fields an ActiveObjects entity with a generated ID.
 */
package ca.ualberta.proteus.db.model;

import net.java.ao.Entity;

public interface WebHitEntity extends Entity, WebHitIntf {

	

}
