package com.db4o.config;

/** Stand-in for db4o's per-class settings: stored objects are kept by reference, so cascading is implied. */
public class ObjectClass {
	public void cascadeOnUpdate(boolean flag) {
	}

	public void cascadeOnDelete(boolean flag) {
	}
}
