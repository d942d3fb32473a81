package com.db4o.ext;

import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;

/** Stand-in for db4o's extended container interface. */
public class ExtObjectContainer {
	private final ObjectContainer container;
	private final Configuration configuration;

	public ExtObjectContainer(ObjectContainer container, Configuration configuration) {
		this.container = container;
		this.configuration = configuration;
	}

	/** The stored object's id, 0 when it is not stored. */
	public long getID(Object o) {
		return container.idOf(o);
	}

	public Configuration configure() {
		return configuration;
	}
}
