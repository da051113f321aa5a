package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jf.dexlib2.immutable.ImmutableField;
import belnodor.analysis.ReplacementUtils;
import org.jf.dexlib2.iface.Field;

/**
 * Returns a FilteredFieldIterator
 */
final class FilteredFieldIterable implements Iterable {

	private Iterable items;
	
	FilteredFieldIterable(Iterable fields) {
		items = fields;
	}
	
	/**
	 * @see Iterable
	 */
	public final Iterator iterator() {
		
		// The list is rebuilt on every call, so each iterator gets its own copy of the filtered
		// fields.
		List results = new LinkedList();
		for(Field fieldDef : (Iterable<Field>) items) {
			// Fields named SDK_PACKAGE_NAME or TAG, and any field ReplacementUtils excludes, are
			// left out. The rest are rebuilt as ImmutableField with the same attributes.
			if(!fieldDef.getName().equals("SDK_PACKAGE_NAME") && !fieldDef.getName().equals("TAG")) {
				if(ReplacementUtils.isExcluded(fieldDef)) continue;
				results.add(new ImmutableField(fieldDef.getDefiningClass(), fieldDef.getName(), fieldDef.getType(), fieldDef.getAccessFlags(), fieldDef.getInitialValue(), fieldDef.getAnnotations(), null));
			}
		}
		
		
		return new FilteredFieldIterator(this, results);
	}
}
