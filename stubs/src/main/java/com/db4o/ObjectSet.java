package com.db4o;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** Stand-in for a db4o result set: a list that can also be walked with hasNext/next. */
public class ObjectSet<T> extends ArrayList<T> implements Iterator<T> {
	private int position = 0;

	ObjectSet(Collection<T> found) {
		super(found);
	}

	public boolean hasNext() {
		return position < size();
	}

	public T next() {
		return get(position++);
	}
}
