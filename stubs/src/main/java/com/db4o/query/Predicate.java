package com.db4o.query;

/** Stand-in for db4o's native query: match() picks the objects of its parameter type. */
public abstract class Predicate<T> {
	public abstract boolean match(T candidate);
}
