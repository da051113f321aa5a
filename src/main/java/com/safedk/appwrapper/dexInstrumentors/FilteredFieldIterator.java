package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over a list of fields.
 */
final class FilteredFieldIterator implements Iterator {
	
	private List items;
	private int position = 0;

	/**
	 * The parent is not stored. Iteration walks the results list by index and never modifies it.
	 */
	FilteredFieldIterator(FilteredFieldIterable parent, List results) {
		super();
		items = results;
	}

	/**
	 * @see Iterator
	 */
	public final boolean hasNext() {
		return position < items.size();
	}

	/**
	 * @see Iterator
	 */
	public final void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * @see Iterator
	 */
	public final Object next() {
		return items.get(position++);
	}
}
