/*
 * Checks that DB4OWebHitCounter counts logged hits, that clear resets the count to zero, and that
 * a second counter built later sees the same stored hits and the same cleared state.
 */
package ca.ualberta.proteus.web.test;

import ca.ualberta.proteus.program.transsec.Config;
import ca.ualberta.proteus.web.DB4OWebHitCounter;
import ca.ualberta.proteus.web.WebHitCounter;

import junit.framework.TestCase;

public class DB4OWebHitTest extends TestCase {

   public void test() {
      // The file setting is made before any counter is constructed.
      Config.getConfig().setStringValue("databaseFile", "test.db4o");
      
      DB4OWebHitCounter counter = new DB4OWebHitCounter();
      counter.clear();
      assertEquals(0, counter.getNumHits());
      
      WebHitCounter.WebHit hit = new WebHitCounter.WebHit();
      hit.setSequence("ABC");
      hit.setUserAgent("TEST");
      
      counter.logHit(hit);

      assertEquals(1, counter.getNumHits());

      counter.clear();
      
      assertEquals(0, counter.getNumHits());

      counter.logHit(hit);
      counter.logHit(hit);
      // The same bean logged three times counts as three separate hits.
      counter.logHit(hit);

      assertEquals(3, counter.getNumHits());
      assertEquals(3, counter.getHits().size());

      DB4OWebHitCounter counter2 = new DB4OWebHitCounter();
      assertEquals(3, counter2.getNumHits());
      assertEquals(3, counter2.getHits().size());

      counter.clear();
      
      // A new counter built after clear confirms that the reset was stored, not just held in
      // memory.
      counter2 = new DB4OWebHitCounter();
      assertEquals(0, counter2.getNumHits());
   }
}
