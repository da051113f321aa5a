package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

final class ClinitReplacingIterable implements Iterable {
	
	final ClassRewriter owner;
	
	ClinitReplacingIterable(ClassRewriter owner) {
		this.owner = owner;
	}

	/**
	 * Each iterator replaces only <clinit> among the direct methods.
	 */
	@Override
	public Iterator iterator() {
		return new ClinitReplacingIterator(this);
	}
}
