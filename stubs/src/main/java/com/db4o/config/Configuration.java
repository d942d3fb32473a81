package com.db4o.config;

/** Stand-in for db4o's configuration; the in-memory store has nothing to tune, so settings are kept only. */
public class Configuration {
	public void optimizeNativeQueries(boolean flag) {
	}

	public void lockDatabaseFile(boolean flag) {
	}

	public void detectSchemaChanges(boolean flag) {
	}

	public void messageLevel(int level) {
	}

	public ObjectClass objectClass(Object clazz) {
		return new ObjectClass();
	}
}
