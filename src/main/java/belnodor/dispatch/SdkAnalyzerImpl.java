package belnodor.dispatch;

import java.util.Iterator;

import belnodor.analysis.ArchiveSet;
import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.PackageTrie;
import belnodor.analysis.SdkInfo;
import belnodor.sdk.SdkAnalyzer;

/**
 * Settles which SDKs are used and collects the other (unlisted) SDK packages
 */
public final class SdkAnalyzerImpl implements SdkAnalyzer {

    /**
     * An SDK is used when the app's code uses it, the manifest declares a component or view of it,
     * or a used SDK depends on it. Mediation adapters go into the package trie as other SDKs.
     */
    @Override
    public void analyze(ArchiveSet pArchives) {
        ClassNameMapper mapper = ClassNameMapper.getInstance();
        for (String name : mapper.getSdkNames()) {
            SdkInfo sdk = mapper.getSdk(name);
            if (sdk.isExplicitlyUsed() || sdk.hasComponents()) {
                sdk.setUsed(true);
            }
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (String name : mapper.getSdkNames()) {
                SdkInfo sdk = mapper.getSdk(name);
                if (sdk.isUsed()) {
                    continue;
                }
                for (String dependent : sdk.getDependents()) {
                    SdkInfo dependentSdk = mapper.getSdk(dependent);
                    if (dependentSdk != null && dependentSdk.isUsed()) {
                        sdk.setUsed(true);
                        changed = true;
                        break;
                    }
                }
            }
        }

        ClassRegistry registry = ClassRegistry.getInstance();
        Iterator iter = registry.getClasses().values().iterator();
        while (iter.hasNext()) {
            String className = ((ClassInfo)iter.next()).getName();
            String sdkName = mapper.findSdk(className, false);
            if (sdkName.equals("com.google.ads") && registry.isMediationAdapter(className)) {
                PackageTrie.getInstance().insert(className);
            } else if (sdkName.isEmpty()) {
                PackageTrie.getInstance().insertMediationPath(className);
            }
        }
    }
}
