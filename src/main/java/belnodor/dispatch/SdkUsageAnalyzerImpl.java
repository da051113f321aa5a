/*
 * Reads every dex file of the archives and looks at each instruction that refers to a method or
 * field, mapping the referenced class to an SDK through ClassNameMapper. A reference from code
 * outside any SDK marks the target SDK as used and explicitly used, and records the method, a
 * usage line and a log entry. A reference from another SDK's code adds that SDK to the target's
 * dependents. SdkAnalyzerImpl reads these flags and dependents when it settles which SDKs are
 * used.
 */
package belnodor.dispatch;

import java.io.IOException;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.DexFile;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.logging.UsageLogger;
import belnodor.analysis.ArchiveSet;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.SdkClassRef;
import belnodor.analysis.SdkInfo;
import belnodor.analysis.SdkMethodRef;
import belnodor.sdk.SdkInterfaceExtractor;
import belnodor.sdk.SdkUsageAnalyzer;

/**
 * Walks every instruction of the archives' code: a method or field of an SDK referenced from the
 * app's code uses that SDK explicitly; referenced from another SDK's code, it makes that SDK a
 * dependent.
 */
public final class SdkUsageAnalyzerImpl implements SdkUsageAnalyzer {

    @Override
    public void analyzeSdksUsage(ArchiveSet pArchives) {
        try {
            for (DexFile dexFile : SdkInterfaceExtractor.readDexFiles(pArchives)) {
                for (ClassDef classDef : dexFile.getClasses()) {
                    analyzeClass(classDef);
                }
            }
        } catch (IOException e) {
            // An IOException ends the whole scan, but it is logged rather than thrown, so marks
            // made for classes already scanned are kept.
            AppInstrumenter.logException(e);
        }
    }

    private static void analyzeClass(ClassDef pClassDef) {
        ClassNameMapper mapper = ClassNameMapper.getInstance();
        // An empty result means the class belongs to no listed SDK; such code counts as the app's
        // own code below.
        String ownSdk = mapper.findSdk(pClassDef.getType(), false);
        for (Method method : pClassDef.getMethods()) {
            MethodImplementation code = method.getImplementation();
            // Abstract and native methods have no implementation and are skipped.
            if (code == null) {
                continue;
            }
            for (Instruction instruction : code.getInstructions()) {
                if (!(instruction instanceof ReferenceInstruction)) {
                    continue;
                }
                Reference ref = ((ReferenceInstruction)instruction).getReference();
                String owner;
                if (ref instanceof MethodReference) {
                    owner = ((MethodReference)ref).getDefiningClass();
                } else if (ref instanceof FieldReference) {
                    owner = ((FieldReference)ref).getDefiningClass();
                } else {
                    continue;
                }
                String sdkName = mapper.findSdk(owner, false);
                // References to classes of no SDK, or to the class's own SDK, are ignored, so an
                // SDK never becomes its own dependent.
                if (sdkName.isEmpty() || sdkName.equals(ownSdk)) {
                    continue;
                }
                SdkInfo sdk = mapper.getSdk(sdkName);
                if (!ownSdk.isEmpty()) {
                    // For example, code of SDK "a" calling SDK "b" adds "a" to b's dependents, so
                    // b becomes used once a is.
                    sdk.getDependents().add(ownSdk);
                }
                if (ref instanceof MethodReference) {
                    MethodReference methodRef = (MethodReference)ref;
                    // Strips 'L' and ';', e.g. "Lcom/foo/Bar;" gives "com/foo/Bar".
                    String ownerName = owner.substring(1, owner.length() - 1);
                    String descriptor = descriptorOf(methodRef);
                    sdk.getClassRefs().add(new SdkClassRef(ownerName, methodRef.getName(), descriptor, 0));
                    if (ownSdk.isEmpty()) {
                        sdk.getMethodRefs().add(new SdkMethodRef(ownerName, methodRef.getName(), descriptor));
                        sdk.getUsages().add(pClassDef.getType() + "->" + methodRef.getName() + " : " + owner + "->" + methodRef.getName() + descriptor);
                        UsageLogger.getInstance().logInvocation(sdkName, owner, methodRef.getName(), descriptor);
                    }
                }
                // Field references reach here as well, so app code reading an SDK field marks that
                // SDK used without recording a method.
                if (ownSdk.isEmpty()) {
                    sdk.setUsed(true);
                    sdk.setExplicitlyUsed(true);
                }
            }
        }
    }

    private static String descriptorOf(MethodReference pRef) {
        StringBuilder desc = new StringBuilder("(");
        for (CharSequence type : pRef.getParameterTypes()) {
            desc.append(type);
        }
        return desc.append(')').append(pRef.getReturnType()).toString();
    }
}
