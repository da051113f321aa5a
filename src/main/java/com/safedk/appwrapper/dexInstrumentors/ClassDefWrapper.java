/*
 * Holds one class definition plus the activity strings captured from its static fields. rewrite
 * produces a copy whose static fields and direct methods come from lazy iterables bound to this
 * wrapper, and those iterables share activityNames and filteredActivities through it.
 */
package com.safedk.appwrapper.dexInstrumentors;

import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.iface.ClassDef;

public final class ClassDefWrapper {
	
	ClassDef classDef;
	String activityNames;
	String filteredActivities;
	
	ClassDefWrapper(ClassDef classDef) {
		this.classDef = classDef;
	}
	
	final ClassDef rewrite() {
		ClassDef mapperClassDef = new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(), classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(), new AnnotationIterable(this), classDef.getInstanceFields(), new MethodIterable(this), classDef.getVirtualMethods());
		return mapperClassDef;
	}
}
