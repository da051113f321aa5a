/*
 * Walks a class's static fields. On a field named INTERSTITIAL_ACTIVITIES or
 * INTERNAL_BROWSER_ACTIVITIES, it records the field's string value and a filtered copy on the
 * shared ClassDefWrapper. ClinitRewritingIterator later reads both values to patch the static
 * initializer, so the static fields must be iterated before the direct methods.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.Set;

import belnodor.sdk.AppInfo;
import belnodor.codec.Codec;
import org.jf.dexlib2.immutable.ImmutableField;
import org.jf.dexlib2.iface.Field;
import org.jf.dexlib2.iface.value.StringEncodedValue;
import org.jf.dexlib2.immutable.value.ImmutableStringEncodedValue;

final class ActivityAnnotationIterator implements Iterator {
	
	private Iterator elementIterator;
	private AnnotationIterable owner;
	
	ActivityAnnotationIterator(AnnotationIterable annotationIterable) {
		this.owner = annotationIterable;
		this.elementIterator = this.owner.owner.classDef.getStaticFields().iterator();
	}
	
	public boolean hasNext() {
		return elementIterator.hasNext();
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}
	
	public Object next() {
		Field fieldDef = (Field)elementIterator.next();
		if(fieldDef.getName().equals("INTERSTITIAL_ACTIVITIES") || fieldDef.getName().equals("INTERNAL_BROWSER_ACTIVITIES")) {
			owner.owner.activityNames = ((StringEncodedValue)fieldDef.getInitialValue()).getValue();
			// Keeps only the names found in AppInfo's package set, in their original order, joined
			// with '|'. For example, from "a|b|c" with packages {a, c}, matching becomes "a|c". An
			// empty result is still encoded and stored.
			String[] activities = new String(Codec.decode(owner.owner.activityNames)).split("\\|");
			AppInfo app = AppInfo.getInstance();
			Set<String> packages = app.getPackageNames();
			String matching = "";
			for(String activity : activities) {
				if(packages.contains(activity)) {
					matching += matching.length() > 0 ? "|" : "";
					matching += activity;
				}
			}
			owner.owner.filteredActivities = Codec.encode(matching.getBytes());
			// When another field follows, the matched field itself is not returned; that next
			// field is returned without being checked. Only a matched last field is rebuilt, with
			// a fixed string as its initial value.
			if(elementIterator.hasNext()) {
				return elementIterator.next();
			} else {
				return new ImmutableField(fieldDef.getDefiningClass(), fieldDef.getName(), fieldDef.getType(), fieldDef.getAccessFlags(), new ImmutableStringEncodedValue("I7JUup1alyc4DiAZpNENEcgLiNs5Rui4cFX8rBzjNL71nDriFpxKotOzfrBbTqXkSgayEWingsGOT1ayKM9nUy2Pg3UTHpkMJ1Os"), fieldDef.getAnnotations(), null);
			}
		}
		return fieldDef;
	}
}
