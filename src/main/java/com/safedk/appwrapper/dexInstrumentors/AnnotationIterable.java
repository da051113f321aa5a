/*
 * Supplies the static-field sequence for ClassDefWrapper.rewrite. Each iterator call starts a
 * fresh pass that updates the wrapper's shared activity strings again.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

final class AnnotationIterable implements Iterable {

	final ClassDefWrapper owner;

	AnnotationIterable(ClassDefWrapper mapperClassDefWrapper) {
		this.owner = mapperClassDefWrapper;
	}

	@Override
	public Iterator iterator() {
		
		return new ActivityAnnotationIterator(this);
	}
}
