package com.db4o;

import com.db4o.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the db4o object database entry point (db4o is not served by a package registry).
 * Each database file has one store of objects: read from the file when first opened in the JVM,
 * written back to it (as XML, by the served XStream) on every commit and close, and kept in
 * memory, so reopening the file sees the same objects.
 */
public class Db4o {
	private static final Configuration configuration = new Configuration();
	private static final Map<String, List<Object>> stores = new HashMap<String, List<Object>>();

	public static Configuration configure() {
		return configuration;
	}

	public static synchronized ObjectContainer openFile(String path) {
		String key;
		try {
			key = new File(path).getCanonicalPath();
		} catch (IOException e) {
			key = new File(path).getAbsolutePath();
		}
		List<Object> store = stores.get(key);
		if (store == null) {
			store = ObjectContainer.read(new File(key));
			stores.put(key, store);
		}
		return new ObjectContainer(store, new File(key), configuration);
	}
}
