/*
 * Checks Config instances bound to a named XML file: values that refer to other keys or to system
 * properties, a round trip through writeConfig, and lookups of absent keys.
 */
package ca.ualberta.proteus.program.transsec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void valuesExpandOtherKeysAndSystemProperties() throws Exception {
		File file = new File(tmp.getRoot(), "test.xml");
		Config config = Config.getConfig("expansion", file.getPath());
		config.setStringValue("data", "${user.dir}/data");
		config.setStringValue("seqsee_db", "${data}/seqsee.db");
		// A placeholder that names neither a key nor a system property.
		config.setStringValue("unknown", "${no.such.key}/x");
		config.writeConfig();
		// Writing the file clears the changed flag.
		assertFalse(config.isChanged());

		// A second instance on the same file reads the written values: seqsee_db expands through
		// data to user.dir, and the unknown placeholder is kept as written.
		Config reread = Config.getConfig("expansion again", file.getPath());
		assertEquals(System.getProperty("user.dir") + "/data/seqsee.db", reread.getStringValue("seqsee_db"));
		assertEquals("${no.such.key}/x", reread.getStringValue("unknown"));
	}

	@Test
	public void missingKeyIsAnError() {
		Config config = Config.getConfig("missing", new File(tmp.getRoot(), "none.xml").getPath());
		// For an absent key the two-argument lookup returns its default, and a boolean lookup
		// returns false.
		assertEquals("fallback", config.getStringValue("email", "fallback"));
		assertFalse(config.getBooleanValue("testing"));
		try {
			config.getStringValue("email");
			fail();
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
