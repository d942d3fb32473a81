package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Predicate;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a db4o object container: stores objects by identity in the file's store (see
 * Db4o), writes the store to the file on commit and close when it set or deleted objects, and
 * answers query-by-example, class extent and native (Predicate) queries.
 */
public class ObjectContainer {
	private final List<Object> store;
	private final File file;
	private final Configuration configuration;
	/** Whether set or delete ran since the store was last written. */
	private boolean changed;

	ObjectContainer(List<Object> store, File file, Configuration configuration) {
		this.store = store;
		this.file = file;
		this.configuration = configuration;
	}

	private static XStream xml() {
		XStream xstream = new XStream();
		xstream.addPermission(AnyTypePermission.ANY);
		return xstream;
	}

	/** The objects stored in the file; none when it is missing or empty. */
	static List<Object> read(File file) {
		if (!file.exists() || file.length() == 0)
			return new ArrayList<Object>();
		try {
			InputStream in = new FileInputStream(file);
			try {
				return (List<Object>) xml().fromXML(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file, e);
		}
	}

	/** Stores the object, or updates it when this very object is stored already. */
	public void set(Object o) {
		if (o == null)
			return;
		synchronized (store) {
			if (indexOf(o) < 0)
				store.add(o);
			changed = true;
		}
	}

	public void delete(Object o) {
		synchronized (store) {
			int i = indexOf(o);
			if (i >= 0)
				store.remove(i);
			changed = true;
		}
	}

	/**
	 * Query by example: a Class gives all its stored instances; another object gives the stored
	 * objects of its class whose fields equal the template's non-null, non-zero fields. A member
	 * object other than a plain value (of java.*, an enum or an array) constrains by its own such
	 * fields, and an empty collection or map constrains nothing.
	 */
	public <T> ObjectSet<T> get(Object template) {
		List<T> found = new ArrayList<T>();
		synchronized (store) {
			for (Object o : store) {
				if (template instanceof Class ? ((Class<?>) template).isInstance(o)
						: template.getClass().isInstance(o) && matches(template, o))
					found.add((T) o);
			}
		}
		return new ObjectSet<T>(found);
	}

	/** Native query: the stored objects of the predicate's match parameter type that it accepts. */
	public <T> ObjectSet<T> query(Predicate<T> predicate) {
		Class<?> extent = Object.class;
		for (Method m : predicate.getClass().getMethods())
			if (m.getName().equals("match") && m.getParameterTypes().length == 1
					&& m.getParameterTypes()[0] != Object.class)
				extent = m.getParameterTypes()[0];
		List<T> found = new ArrayList<T>();
		synchronized (store) {
			for (Object o : store)
				if (extent.isInstance(o) && predicate.match((T) o))
					found.add((T) o);
		}
		return new ObjectSet<T>(found);
	}

	public void commit() {
		synchronized (store) {
			if (!changed)
				return;
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					xml().toXML(new ArrayList<Object>(store), out);
				} finally {
					out.close();
				}
				changed = false;
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write " + file, e);
			}
		}
	}

	public boolean close() {
		commit();
		return true;
	}

	public ExtObjectContainer ext() {
		return new ExtObjectContainer(this, configuration);
	}

	/** 1-based position in the store, 0 when the object is not stored. */
	public long idOf(Object o) {
		synchronized (store) {
			return indexOf(o) + 1;
		}
	}

	private int indexOf(Object o) {
		for (int i = 0; i < store.size(); i++)
			if (store.get(i) == o)
				return i;
		return -1;
	}

	private static boolean matches(Object template, Object candidate) {
		for (Class<?> c = template.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					Object value = f.get(template);
					if (value == null || (value instanceof Number && ((Number) value).doubleValue() == 0)
							|| Boolean.FALSE.equals(value) || (value instanceof Collection && ((Collection<?>) value).isEmpty())
							|| (value instanceof Map && ((Map<?, ?>) value).isEmpty()))
						continue;
					Object other = f.get(candidate);
					if (value.getClass().getName().startsWith("java.") || value.getClass().isEnum()
							|| value.getClass().isArray() ? !value.equals(other)
							: !value.getClass().isInstance(other) || !matches(value, other))
						return false;
				} catch (Exception e) {
					// fields that cannot be read do not constrain the query
				}
			}
		}
		return true;
	}
}
