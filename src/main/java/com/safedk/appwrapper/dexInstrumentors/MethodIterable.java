/*
 * Supplies the direct-method sequence for ClassDefWrapper.rewrite, with each pass a fresh
 * ClinitRewritingIterator over the wrapper's class.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

final class MethodIterable implements Iterable {
	
	final ClassDefWrapper owner;
	
	MethodIterable(ClassDefWrapper owner) {
		this.owner = owner;
	}

	@Override
	public Iterator iterator() {
		return new ClinitRewritingIterator(this);
	}
}
