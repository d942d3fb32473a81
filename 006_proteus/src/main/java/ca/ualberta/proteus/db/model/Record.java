/*
 * Stores hit and submission counters as an ActiveObjects entity; both columns start at zero.
 */
package ca.ualberta.proteus.db.model;

import net.java.ao.Entity;
import net.java.ao.schema.Default;

public interface Record extends Entity {
	@Default("0")
	public int getNumHits();
	public void setNumHits(int i);

	@Default("0")
	public int getNumSubmissions();
	public void setNumSubmissions(int i);
}
