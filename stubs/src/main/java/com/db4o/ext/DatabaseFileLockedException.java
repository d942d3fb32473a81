package com.db4o.ext;

/** Stand-in for db4o's exception for a database file held by another process. */
public class DatabaseFileLockedException extends RuntimeException {
	public DatabaseFileLockedException(String message) {
		super(message);
	}
}
