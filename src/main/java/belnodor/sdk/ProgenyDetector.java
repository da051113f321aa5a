package belnodor.sdk;

import java.util.Iterator;

import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.SdkInfo;
import belnodor.analysis.ViewRegistry;

/**
 * Finds classes that descend from SDK classes
 */
public final class ProgenyDetector {

    /**
     * An app class extending or implementing an SDK class uses that SDK explicitly; an SDK class
     * extending or implementing another SDK's class makes it a dependent of that SDK.
     */
    public final void detectProgenies() {
        ClassNameMapper mapper = ClassNameMapper.getInstance();
        Iterator iter = ClassRegistry.getInstance().getClasses().values().iterator();
        while (iter.hasNext()) {
            ClassInfo info = (ClassInfo)iter.next();
            String ownSdk = mapper.findSdk(info.getName(), false);
            for (Object ancestor : info.getInterfaces()) {
                recordAncestor(info.getName(), ownSdk, (String)ancestor);
            }
            String superName = info.getSuperName();
            while (superName != null) {
                recordAncestor(info.getName(), ownSdk, superName);
                ClassInfo superInfo = ClassRegistry.getInstance().findClass(superName);
                superName = superInfo == null ? null : superInfo.getSuperName();
            }
        }
    }

    private static void recordAncestor(String pClass, String pOwnSdk, String pAncestor) {
        String sdkName = ClassNameMapper.getInstance().findSdk(pAncestor, false);
        if (sdkName.isEmpty() || sdkName.equals(pOwnSdk)) {
            return;
        }
        SdkInfo sdk = ClassNameMapper.getInstance().getSdk(sdkName);
        if (pOwnSdk.isEmpty()) {
            sdk.setUsed(true);
            sdk.setExplicitlyUsed(true);
            sdk.getUsages().add(pClass + " extends " + pAncestor);
        } else {
            sdk.getDependents().add(pOwnSdk);
        }
    }

    /**
     * The SDKs of the app's views and fragments, and of their ancestors, are used
     */
    public static void markUsedViewsHierarchy() {
        ClassNameMapper mapper = ClassNameMapper.getInstance();
        for (String view : ViewRegistry.getInstance().getViews()) {
            String name = view.replace('.', '/');
            while (name != null) {
                String sdkName = mapper.findSdk(name, false);
                if (!sdkName.isEmpty()) {
                    mapper.setUsed(sdkName, true);
                }
                ClassInfo info = ClassRegistry.getInstance().findClass(name);
                name = info == null ? null : info.getSuperName();
            }
        }
    }
}
