/*
 * Yields a class's direct methods unchanged except <clinit>, which is rebuilt with the same
 * signature and annotations but a body from ClassRewriter.createStaticInitializer. A class without
 * <clinit> passes through untouched, since no initializer is added.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;

import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.iface.Method;

final class ClinitReplacingIterator implements Iterator {
	
	private Iterator methodIterator;
	private ClinitReplacingIterable owner = null;
	
	ClinitReplacingIterator(ClinitReplacingIterable owner) {
		this.owner = owner;
		// Each iterator starts from the original class's methods, so repeated passes see the same
		// input.
		methodIterator = owner.owner.classDef.getDirectMethods().iterator();
	}

	public boolean hasNext() {
		
		return methodIterator.hasNext();
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next() {
		
		Method method = (Method)methodIterator.next();
		
		if(method.getName().equals("<clinit>")) {
			// A new initializer body is built on each call. The method keeps its own access
			// flags.
			return new ImmutableMethod(owner.owner.classDef.getType(), method.getName(), method.getParameters(), method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null, ClassRewriter.createStaticInitializer());
		}
		
		return method;
	}
}
