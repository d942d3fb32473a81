/*
 * Runs CreateDatabase.checkDatabases as a JUnit test, which passes when that call returns without
 * throwing.
 */
package ca.ualberta.proteus.util.db.test;

import ca.ualberta.proteus.util.db.CreateDatabase;

import java.io.IOException;

import junit.framework.TestCase;

import org.biojava.bio.BioException;

public class CreateDatabaseTest extends TestCase {

	public void testVerify() throws IOException, BioException {
		CreateDatabase.checkDatabases();
	}
}
