/*
 * Exercises SQLWebHitCounter against the configured database. Each test logs a hit through
 * logHit(WebHit), checks that a query sees it, then deletes the returned entity. Sizes are
 * compared against counts taken before the test, so rows already present do not matter. The hit
 * total in the Record row still grows and is never reduced.
 */
package ca.ualberta.proteus.web.db.test;

import ca.ualberta.proteus.db.model.WebHitEntity;
import ca.ualberta.proteus.db.model.WebHitIntf;
import ca.ualberta.proteus.web.WebHitCounter;
import ca.ualberta.proteus.web.db.SQLWebHitCounter;

import java.sql.SQLException;
import java.util.Date;

import junit.framework.TestCase;

import net.java.ao.RawEntity;

public class SQLWebHitCounterTest extends TestCase {

	public void test1() throws SQLException {
		SQLWebHitCounter webHitCounter = new SQLWebHitCounter();
		int beforeSize = webHitCounter.getHits().size();
		WebHitCounter.WebHit hit = new WebHitCounter.WebHit();
		hit.setAddress("127.0.0.1");
		hit.setDate(new Date());
		WebHitEntity entity = webHitCounter.logHit(hit);
		assertEquals(beforeSize + 1, webHitCounter.getHits().size());

		// Deleting the entity directly removes the row, but it does not touch the counter's
		// numHits.
		entity.getEntityManager().delete(new RawEntity[] { entity });
		assertEquals(beforeSize, webHitCounter.getHits().size());
	}

	public void test2() throws SQLException {
		SQLWebHitCounter webHitCounter = new SQLWebHitCounter();
		// The RESULT filter keeps the count independent of other hit types.
		int beforeSize = webHitCounter.getHits(WebHitIntf.Type.RESULT).size();
		WebHitCounter.WebHit hit = new WebHitCounter.WebHit();
		hit.setAddress("127.0.0.1");
		hit.setDate(new Date());
		hit.setType(WebHitIntf.Type.RESULT);
		WebHitEntity entity = webHitCounter.logHit(hit);
		assertEquals(beforeSize + 1, webHitCounter.getHits(WebHitIntf.Type.RESULT).size());

		entity.getEntityManager().delete(new RawEntity[] { entity });
		assertEquals(beforeSize, webHitCounter.getHits(WebHitIntf.Type.RESULT).size());
	}

	public void testSingle() throws SQLException {
		SQLWebHitCounter webHitCounter = new SQLWebHitCounter();
		WebHitCounter.WebHit hit = new WebHitCounter.WebHit();
		hit.setAddress("127.0.0.1");
		hit.setDate(new Date());
		hit.setType(WebHitIntf.Type.RESULT);
		// getHit looks up the Proteus ID; a negative one is no job's
		int proteusID = -(int) (System.currentTimeMillis() % 1000000000);
		// The value is stored as text. For example, a clock reading ending in 123456789 gives
		// -123456789, which fits in an int.
		hit.setProteusID("" + proteusID);
		WebHitEntity entity = webHitCounter.logHit(hit);
		// getHit returns a bean only if exactly one entity has this proteusID.
		assertEquals(proteusID, Integer.valueOf(webHitCounter.getHit(proteusID).getID()).intValue());

		entity.getEntityManager().delete(new RawEntity[] { entity });
	}

}
