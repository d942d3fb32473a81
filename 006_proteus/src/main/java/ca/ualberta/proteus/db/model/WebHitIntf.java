/*
 * Describes one logged web event: who made it (address, email, remote address, user agent), when
 * it happened, which sequence and job ID it concerns, and whether it was a hit, submission or
 * result.
 */
package ca.ualberta.proteus.db.model;

import java.util.Date;

public interface WebHitIntf {
	String getAddress();
	void setAddress(String address);
	
	String getEmail();
	void setEmail(String email);


	String getRemoteAddr();
	void setRemoteAddr(String remoteAddr);

	
	String getUserAgent();
	void setUserAgent(String userAgent);
	
	
	Type getType();
	void setType(Type type);
	
	
	String getSequence();
	void setSequence(String sequence);

	
	void setDate(Date d);
	Date getDate();
	
	
	void setProteusID(String proteusID);
	String getProteusID();

	enum Type {HIT, SUBMISSION, RESULT};
	
}
