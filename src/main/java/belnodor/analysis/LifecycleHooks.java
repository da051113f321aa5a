package belnodor.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.jf.dexlib2.iface.Method;
import belnodor.dispatch.DexUtils;

/**
 * Resolved lifecycle hook class names
 */
public final class LifecycleHooks {

    /**
     * Created on the first getInstance call and dropped by resetInstance. The next call builds a
     * fresh instance with no config and every owner null.
     */
    private static LifecycleHooks instance = null;
    private HookConfig config;
    private HashSet<String> contextMethods = new HashSet<String>();
    /**
     * The owners stay null until resolveHooks sets them. While null, the hook-class checks below
     * never match them.
     */
    private String onCreateOwner = null;
    private String attachOwner = null;
    private String onCreateBundleOwner = null;
    private String onStartOwner = null;
    private String onDestroyOwner = null;

    /**
     * Private constructor - singleton
     */
    private LifecycleHooks() {
        new ArrayList();
        contextMethods.add("bindService");
        contextMethods.add("sendBroadcast");
        contextMethods.add("sendBroadcastAsUser");
        contextMethods.add("sendOrderedBroadcast");
        contextMethods.add("sendOrderedBroadcastAsUser");
        contextMethods.add("sendStickyBroadcast");
        contextMethods.add("sendStickyBroadcastAsUser");
        contextMethods.add("sendStickyOrderedBroadcast");
        contextMethods.add("sendStickyOrderedBroadcastAsUser");
        contextMethods.add("startActivity");
        contextMethods.add("startActivityForResult");
        contextMethods.add("startActivityFromChild");
        contextMethods.add("startActivityFromFragment");
        contextMethods.add("startActivityIfNeeded");
        contextMethods.add("startNextMatchingActivity");
        contextMethods.add("startService");
        contextMethods.add("stopService");
    }

    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static LifecycleHooks getInstance() {
        if (instance == null) {
            instance = new LifecycleHooks();
        }
        return instance;
    }

    /**
     * Reset singleton instance
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Initialize configuration
     * @param pProjectRoot Configuration argument
     */
    public final void initConfig(String pProjectRoot) {
        config = new HookConfig(pProjectRoot);
    }

    /**
     * Get configuration
     * @return HookConfig
     */
    public final HookConfig getConfig() {
        return config;
    }

    /**
     * Is this the class resolved for the application onCreate() or attachBaseContext()
     * @param pOwner Class name
     * @return true if class matches one of them
     */
    public final boolean isContextHookClass(String pOwner) {
        // Compares the normalized name with both owners. An owner that is still null simply yields
        // false.
        String className = DexUtils.toInternalName(pOwner);
        return className.equals(onCreateOwner) || className.equals(attachOwner);
    }

    /**
     * Is this the class resolved for onCreate(Bundle), onStart() or onDestroy()
     * @param pOwner Class name
     * @return true if class matches one of them
     */
    public final boolean isBundleHookClass(String pOwner) {
        String className = DexUtils.toInternalName(pOwner);
        return className.equals(onCreateBundleOwner) || className.equals(onStartOwner) || className.equals(onDestroyOwner);
    }

    /**
     * Is the method onCreate()V
     * @param pName Dex method
     * @return true if method is onCreate()V
     */
    public final boolean isOnCreate(Method pName) {
        return matchesMethod(pName, "onCreate", "()V");
    }

    /**
     * Is the method attachBaseContext(Context)V
     * @param pName Dex method
     * @return true if method is attachBaseContext(Context)V
     */
    public final boolean isAttachBaseContext(Method pName) {
        return matchesMethod(pName, "attachBaseContext", "(Landroid/content/Context;)V");
    }

    /**
     * Get resolved onCreate() owner
     * @return String
     */
    public final String getOnCreateOwner() {
        return onCreateOwner;
    }

    /**
     * Get resolved attachBaseContext() owner
     * @return String
     */
    public final String getAttachOwner() {
        return attachOwner;
    }

    /**
     * Walk up from the owner and return the first class declaring the method as public
     * @param pOwner owner name
     * @param pMethod method name
     * @param pDesc method descriptor
     * @return class containing method, or pOwner if none
     */
    private static String resolveOwner(String pOwner, final String pMethod, final String pDesc) {
        // Starting at pOwner, looks in each class's own methods for an exact name and descriptor
        // match. A public match returns that class. A non-public match skips the rest of this
        // class and moves on to its super. Once the chain leaves the registry, pOwner itself is
        // returned.
        String className = pOwner;
        ClassInfo clsInfo = ClassRegistry.getInstance().findClass(className);
        while (clsInfo != null) {
            Iterator iter = clsInfo.getMethods().iterator();
            while (iter.hasNext()) {
                SdkClassRef methodRef = (SdkClassRef)iter.next();
                if ((methodRef.getName().equals(pMethod))
                    && methodRef.getDescriptor().equals(pDesc)) {

                    if (methodRef.isPublic()) {
                        return clsInfo.getName();
                    }
                    // This exits only the method loop; the walk continues with the superclass.
                    break;
                }
            }
            clsInfo = ClassRegistry.getInstance().findClass(clsInfo.getSuperName());
        }

        return className;
    }

    /**
     * Check if method id matches pattern
     * @param pDexMethod Dex method id
     * @param pName Name
     * @param pDesc Descriptor
     * @return true if dex method id matches name and descriptor
     */
    private static boolean matchesMethod(Method pDexMethod, final String pName, final String pDesc) {
        // Matches against name and descriptor joined, for example "onCreate()V".
        String methodDef = DexUtils.describeMethod(pDexMethod);
        return methodDef.equals(pName + pDesc);
    }

    /**
     * Resolve hooks
     */
    public final void resolveHooks() {
        // resolve class from manifest
        if (!belnodor.sdk.AppInfo.getInstance().isDefaultApplication()) {
            String appClass = DexUtils.toInternalName(belnodor.sdk.AppInfo.getInstance().getApplicationName());
                onCreateOwner = resolveOwner(appClass, "onCreate", "()V");
                attachOwner = resolveOwner(appClass, "attachBaseContext", "(Landroid/content/Context;)V");
        }
        // resolve classes from config
        if (config != null) {
            onCreateBundleOwner = resolveOwner(config.getClassName(), "onCreate", "(Landroid/os/Bundle;)V");
            onStartOwner = resolveOwner(config.getClassName(), "onStart", "()V");
            onDestroyOwner = resolveOwner(config.getClassName(), "onDestroy", "()V");
        }
    }
}
