/*
 * Lets for-each loops walk a raw method list; each iterator() call builds a new
 * MethodListIterator.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.List;

final class MethodListIterable implements Iterable {
	
	private final List methods;
	
	MethodListIterable(List methods) {
		this.methods = methods;
	}

	@Override
	public Iterator iterator() {
		return new MethodListIterator(this, methods);
	}
}
