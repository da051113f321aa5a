/*
 * Rebuilds a class so that its static initializer is swapped for generated code that fills the
 * SdksMapping TreeMap fields from ClassNameMapper's SDK data. rewrite copies everything except the
 * direct methods, which ClinitReplacingIterable supplies. createStaticInitializer emits the map
 * setup, one put per mapping entry, and a void return.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Set;

import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.SdkInfo;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;

final class ClassRewriter {
	
	ClassDef classDef;
	
	ClassRewriter(ClassDef classDef) {
		this.classDef = classDef;
	}
	
	final ClassDef rewrite() {
		ClassDef mapperClassDef = new ImmutableClassDef(classDef.getType(), classDef.getAccessFlags(), classDef.getSuperclass(), classDef.getInterfaces(), classDef.getSourceFile(), classDef.getAnnotations(), classDef.getStaticFields(), classDef.getInstanceFields(), new ClinitReplacingIterable(this), classDef.getVirtualMethods());
		return mapperClassDef;
	}

	static MethodImplementation createStaticInitializer() {
	
		CodeBuilder builder = new CodeBuilder(null);
		ImmutableFieldReference sdkPackageToName = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageToName", "Ljava/util/TreeMap;");
		ImmutableFieldReference sdkPackageToUUID = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageToUUID", "Ljava/util/TreeMap;");
		ImmutableFieldReference sdkPackages = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackages", "Ljava/util/TreeMap;");
		ImmutableFieldReference sdkPackageUUIDToVersion = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkPackageUUIDToVersion", "Ljava/util/TreeMap;");
		ImmutableFieldReference sdkAdaptersUUID = new ImmutableFieldReference("Lcom/safedk/android/utils/SdksMapping;", "sdkAdaptersUUID", "Ljava/util/TreeMap;");

		// All five map fields are emitted before any put that targets them.
		builder.emitTreeMapField(0, 1, sdkPackageToName);
		builder.emitTreeMapField(0, 1, sdkPackageToUUID);
		builder.emitTreeMapField(0, 1, sdkPackages);
		builder.emitTreeMapField(0, 1, sdkPackageUUIDToVersion);
		builder.emitTreeMapField(0, 1, sdkAdaptersUUID);
		
		ClassNameMapper mapper = ClassNameMapper.getInstance();
		
		for(String sdkPackage : (ArrayList<String>) mapper.getSdkNames()) {
			SdkInfo sdkInfo = mapper.getSdkInfo(sdkPackage);
			// SDKs that are disabled, hidden or invalid get no entries in any map.
			if(sdkInfo.isEnabled() && sdkInfo.isVisible() && sdkInfo.isValid()) {
				//sdkPackageToName
				builder.emitMapPut(sdkPackageToName, sdkPackage, sdkInfo.getName());
				//sdkPackages
				for(String subpackage : (Set<String>) sdkInfo.getPackages()) {
					// Each subpackage maps back to its SDK package, and the SDK package is later
					// mapped to itself. For SDK package p with packages {p.ads}, sdkPackages gets
					// p.ads→p and p→p.
					builder.emitMapPut(sdkPackages, subpackage, sdkPackage);
				}
				//sdkPackageToUUID
				builder.emitMapPut(sdkPackageToUUID, sdkPackage, sdkInfo.getUuid());
				//sdkPackages
				builder.emitMapPut(sdkPackages, sdkPackage, sdkPackage);
				//sdkAdaptersUUID
				if(sdkInfo.getAdapterUuid() != null && sdkInfo.getAdapterUuid().length() > 0) {
					// Runs only for a non-null, non-empty adapter UUID, and maps it to the SDK's
					// UUID.
					builder.emitMapPut(sdkAdaptersUUID, sdkInfo.getAdapterUuid(), sdkInfo.getUuid());
				}
				//sdkPackageUUIDToVersion
				if(sdkInfo.getVersion() != null && sdkInfo.getVersion().length() > 0) {
					// Keyed by the SDK package, and written only when a non-empty version exists.
					builder.emitMapPut(sdkPackageUUIDToVersion, sdkPackage, sdkInfo.getVersion());
				}
			}
		}
		builder.emitDefaultReturn("V");
		// The body is declared with three registers and no try blocks or debug info.
		return new ImmutableMethodImplementation(3, builder.getInstructions(), null, null);
		
	}
}
