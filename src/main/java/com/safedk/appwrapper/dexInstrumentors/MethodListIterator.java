/*
 * An index-based iterator over a prepared method list; removal is unsupported.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a list of methods.
 */
final class MethodListIterator implements Iterator {

	private List items;
	private int position;
	
	MethodListIterator(MethodListIterable parent, List methods) {
		this.items = methods;
		position = 0;
	}
	
	public final void remove() {
		throw new UnsupportedOperationException();
	}
	
	public final boolean hasNext() {
		return position < items.size();
	}
	
	public final Object next() {
		// Returns elements in list order, advancing position by one after each read.
		return items.get(position++);
	}
}
