/*
 * Checks that Config expands ${name} placeholders in stored values, first from a JVM system
 * property, then from another key of the same Config.
 */
package ca.ualberta.proteus.program.transsec.test;

import ca.ualberta.proteus.program.transsec.Config;

import junit.framework.TestCase;

public class ConfigTest extends TestCase {

	public void test1() {
		Config config = Config.getConfig();
		config.setStringValue("test", "${java.io.tmpdir}");
		String value = config.getStringValue("test");
		assertEquals(System.getProperty("java.io.tmpdir"), value);
	}
	
	public void test2() {
		final String TEST_RESULT = "BLAHBLAJH";
		Config config = Config.getConfig();
		config.setStringValue("test", "BLAHBLAJH");
		// The value of test2 names key test, so reading it should give BLAHBLAJH. Reading test
		// afterwards checks that test still holds its own literal value.
		config.setStringValue("test2", "${test}");
		String value = config.getStringValue("test2");
		assertEquals(TEST_RESULT, value);
		value = config.getStringValue("test");
		assertEquals(TEST_RESULT, value);
	}
	
}
