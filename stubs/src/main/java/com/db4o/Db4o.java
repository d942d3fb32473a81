package com.db4o;

import com.db4o.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the db4o object database entry point (db4o is not served by a package registry).
 * Objects stored through a container live in memory for the life of the JVM, one store per
 * database file path, so closing and reopening the same file sees the same objects.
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
			store = new ArrayList<Object>();
			stores.put(key, store);
		}
		return new ObjectContainer(store, configuration);
	}
}
