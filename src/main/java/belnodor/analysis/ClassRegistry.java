package belnodor.analysis;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import com.safedk.appwrapper.dexInstrumentors.BootClassPath;
import belnodor.dispatch.DexUtils;
import belnodor.manifest.ManifestProcessor;

/**
 * Registry for class data
 * Singleton
 */
public final class ClassRegistry {

    private static ClassRegistry instance = null;
    /**
     * Keyed by internal (slash-separated) name. Registering a class with the same name replaces
     * the earlier entry.
     */
    HashMap classes;

    /**
     * Private constructor - singleton
     */
    private ClassRegistry() {
        classes = new HashMap();
    }

    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static ClassRegistry getInstance() {
        if (instance == null) {
            instance = new ClassRegistry();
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
     * Register a class
     * @param pClassInfo ClassInfo
     */
    public final void register(ClassInfo pClassInfo) {
        classes.put(pClassInfo.getName(), pClassInfo);
    }

    /**
     * Get registered classes
     * @return Classes
     */
    public final HashMap getClasses() {
        return classes;
    }

    /**
     * Find class info for class name
     * @param pName Class name (internal name)
     * @return Class info or null if not found
     */
    public final ClassInfo findClass(String pName) {
        return (ClassInfo)classes.get(pName);
    }

    /**
     * Find class info for class name (dotted)
     * @param pName Class name (dotted name)
     * @return Class info or null if not found
     */
    public final ClassInfo findClassDotted(String pName) {
        // Turns dots into slashes, so "a.b.C" becomes "a/b/C". An internal name passes through
        // unchanged, which is why the internal-name lookups below can use this too.
        return (ClassInfo)classes.get(pName.replace('.', '/'));
    }

    /**
     * Is class an Activity subtype?
     * @param pType Class name (internal name)
     * @return Is Activity
     */
    public final boolean isActivity(String pType) {
        return isSubclassOf(pType, "android/app/Activity");
    }

    /**
     * Is class an Service subtype?
     * @param pType Class name (internal name)
     * @return Is Service
     */
    public final boolean isService(String pType) {
        return isSubclassOf(pType, "android/app/Service");
    }

    /**
     * Is class an JobService subtype?
     * @param pType Class name (internal name)
     * @return Is JobService
     */
    public final boolean isJobService(String pType) {
        return isSubclassOf(pType, "android/app/job/JobService");
    }
    /**
     * Is class an BroadcastReceiver subtype?
     * @param pType Class name (internal name)
     * @return Is BroadcastReceiver
     */
    public final boolean isBroadcastReceiver(String pType) {
        return isSubclassOf(pType, "android/content/BroadcastReceiver");
    }

    /**
     * Is class an ContentProvider subtype?
     * @param pType Class name (internal name)
     * @return Is ContentProvider
     */
    public final boolean isContentProvider(String pType) {
        return isSubclassOf(pType, "android/content/ContentProvider");
    }

    /**
     * Is class an Fragment subtype?
     * @param pType Class name (internal name)
     * @return Is Fragment
     */
    public final boolean isFragment(String pType) {
        return isSubclassOf(pType, "android/app/Fragment");
    }

    /**
     * Is class an Application subtype?
     * @param pType Class name (internal name)
     * @return Is Application
     */
    public final boolean isApplication(String pType) {
        // The base is the manifest's application class, not android/app/Application.
        String appClass = ManifestProcessor.getApplicationClass();
        return isSubclassOf(pType, appClass);
    }

    /**
     * Is class a View subtype?
     * @param pType Class name (internal name)
     * @return Is View
     */
    public final boolean isView(String pType) {
        return isSubclassOf(pType, "android/view/View");
    }

    /**
     * Is class a WebView subtype?
     * @param pType Class name (internal name)
     * @return Is WebView
     */
    public final boolean isWebView(String pType) {
        return isSubclassOf(pType, "android/webkit/WebView");
    }
 
    /**
     * Is class a WebViewClient subtype?
     * @param pType Class name (internal name)
     * @return Is WebViewClient
     */
    public final boolean isWebViewClient (String pType) {
        return isSubclassOf(pType, "android/webkit/WebViewClient");
    }

    /**
     * Does class override onInterceptTouchEvent?
     * @param pType Class name (internal name)
     * @return Does class override interceptTouchEvent
     */
    public static boolean overridesInterceptTouch(final String pType) {

        // Checks only the class's own methods, not its supers. An unregistered class gives false.
        boolean result = false;
        // method declared in the class itself
        ClassInfo clazzInfo = getInstance().findClass(pType);
        if (clazzInfo != null) {
            result = clazzInfo.hasMethod("onInterceptTouchEvent");
        }

        return result;
    }
    
    /**
     * Is the class a view that gets the Amazon touch hook (a view not declaring onInterceptTouchEvent)?
     * @param pType Class name (internal name)
     * @return true if candidate
     */
    public static boolean isAmazonHookCandidate(final String pType) {
        return isSubclassOfView(pType) && !overridesInterceptTouch(pType);
    }

    /**
     * Is an ActivityLifecycleCallbacks subtype?
     * @param pType Class name (internal name)
     * @return Is ActivityLifecycleCallbacks 
     */
    public final boolean isActivityLifecycleCallbacks(String pType) {
        return implementsInterface(pType, "android/app/Application$ActivityLifecycleCallbacks");
    }
    
    /**
     * Is a view subclass
     * @param pType Class name (internal name)
     * @return Is view subclass
     */
    public static boolean isSubclassOfView(String pType) {
        // The boot class path takes dotted names, with the base first and the candidate second.
        return (BootClassPath.getInstance().isSubclassOf("android.view.View",
                DexUtils.toClassName(pType)));
    }
    
    /**
     *  Does the class implement one of the mediation adapter interfaces?
     *  @param pName Class name
     *  @return True if it implements a mediation adapter interface
     */            
    public final boolean isMediationAdapter(final String pName) {
        // Checks the class, its registered supers and all their superinterfaces against these four
        // adapter interfaces.
        final Set<String> mediationAdapters = new HashSet(Arrays.asList("com/google/ads/mediation/MediationAdapter",
                    "com/google/ads/mediation/CustomEvent",
                    "com/google/android/gms/ads/mediation/MediationAdapter",
                    "com/google/android/gms/ads/mediation/CustomEvent"));

        final Set<String> adapterNames = new HashSet(Arrays.asList(pName));
        return hasAnyMethodIn(adapterNames, mediationAdapters);
    }

    /**
     * Find and return super class for class name
     * @param pName Class name (internal name)
     */
    public final String getSuperName(String pName) {
        // Returns an empty string, not null, for an unregistered class.
        ClassInfo nInfo = findClass(pName);
        if (nInfo != null) {
            return nInfo.getSuperName();
        }
        else return "";
    }

    /**
     * Does a registered class declare a public constructor taking a Context?
     * @param pType Class type (descriptor)
     * @return True if it declares <init>(Landroid/content/Context;)V as public
     */
    public final boolean hasContextConstructor(String pType) {
        // Only registered classes are known; array types and boot classes give false.
        ClassInfo clsInfo = findClass(DexUtils.toInternalName(pType));
        SdkClassRef ctor = clsInfo == null ? null : clsInfo.findMethod("<init>(Landroid/content/Context;)");
        return ctor != null && ctor.isPublic();
    }

    /**
     * Does a class explicitely implement OnCompletionListener?
     * @param pClass Class name (internal name)
     * @return True if class implements OnCompletionListener
     */
    public final boolean isMediaCompletionListener(String pClass) {
        return implementsInterface(pClass, "android/media/MediaPlayer$OnCompletionListener");
    }
    
    /**
     * Does a class explicitely implement OnClickListener?
     * @param pClass Class name (internal name)
     * @return True if class implements OnClickListener
     */    
    public final boolean isClickListener(String pClass) {
        return implementsInterface(pClass, "android/view/View$OnClickListener");
    }
 
    /**
     * Does a class explicitely implement OnTouchListener?
     * @param pClass Class name (internal name)
     * @return True if class implements OnTouchListener 
     */        
    public final boolean isTouchListener(String pClass) {
        return implementsInterface(pClass, "android/view/View$OnTouchListener");

    }    
    
    /**
     * Is subclass of given base class?
     * @param pName Class name (internal name)
     * @param pBase Base class name (internal name)
     * @return Is subclass
     */
    private boolean isSubclassOf(String pName, String pBase) {
        // name equals base name?
        if (pName.equals(pBase)) {
            return true;
        }
        // retrieve super class
        String superClass = null;
        // A class missing from the registry is tested only against the boot class path.
        ClassInfo clsInfo = findClassDotted(pName);
        if (clsInfo == null) {
            return (pName.equals(pBase)) ||             
              BootClassPath.getInstance().isSubclassOf(DexUtils.toClassName(pBase), DexUtils.toClassName(pName));
        }

        // walk the super chain
        boolean result = false;
        // Walks the registered supers and stops at the first direct super equal to pBase. If none
        // matches, the last super name reached, which is the first one not in the registry, is
        // tested against the boot class path. superClass can stay null only when the very first
        // super matched.
        while (clsInfo != null) {
          if (clsInfo.getSuperName().equals(pBase)) {
            result = true;
            break;
          }
          superClass = clsInfo.getSuperName();
          clsInfo = findClass(superClass);
        }
        // none found, check the last super against the boot class path
        return result || (superClass != null) &&
            BootClassPath.getInstance().isSubclassOf(DexUtils.toClassName(pBase), DexUtils.toClassName(superClass));
    }
    
    /**
     * Does a class explicitly implement an interface?
     * @param pClass Class name (internal name)
     * @param pInterfaceName Class name (internal name)
     * @return True if class or one of its supers implements the interface
     */
    private boolean implementsInterface(String pClass, String pInterfaceName) {
        // Checks only the direct interface lists of the class and its registered supers;
        // superinterfaces are not followed.
        boolean result = false;
        ClassInfo clsInfo = findClassDotted(pClass);
        
        while (clsInfo != null) {

          if (clsInfo.getInterfaces().contains(pInterfaceName)) {
              result = true;
              break;
          }
          clsInfo = findClass(clsInfo.getSuperName());
        }
        return result;
    }

    /** 
     * Do the classes, their superclasses or their superinterfaces implement any of the interfaces
     * @param pClassNames Input class names
     * @param pInterfaceNames Interface names
     * @return True if any of the interfaces is implemented by one or more of the classes
     */
    private boolean hasAnyMethodIn(Set<String> pClassNames, Set<String> pInterfaceNames) {

        // Collects every interface that did not match, across all input classes, so that their own
        // superinterfaces can be checked next.
        final Set<String> toCheck = new HashSet<String>(); 
        for (String subClass:pClassNames) {
                ClassInfo clsInfo = findClassDotted(subClass);
                while (clsInfo != null) {
                        Iterator iter = clsInfo.getInterfaces().iterator();
                        while (iter.hasNext()) {
                                String ifName = (String)iter.next();
                                if (pInterfaceNames.contains(ifName)) {
                                    return true;
                                }
                                else {
                                        toCheck.add(ifName);
                                }
                        }
                        clsInfo = findClass(clsInfo.getSuperName());
                }
                // Recurses into the collected interfaces so that superinterfaces are covered too.
                // An interface with no registered interfaces adds nothing, which ends the descent.
                if (toCheck.size() > 0 && hasAnyMethodIn(toCheck, pInterfaceNames)) {
                    return true;
                }
            }
            return false;
    }

    /**
     * Does a class declare the specified method as public, walks through all superclasses until Object
     *
     * @param pClassInfo Class info object
     * @param pMethod Method to check
     * @return True if the method is defined in any supertype
     */
    public static boolean declaresPublicMethod(final ClassInfo pClassInfo, final String pMethod) {

        boolean result = false;

        // A null super gives false at once. The class's own methods are never checked, only those
        // of its supers.
        if (pClassInfo.getSuperName() == null) {
            return false;
        }
        ClassInfo superInfo = getInstance().findClass(pClassInfo.getSuperName());
        while (superInfo != null) {
            Iterator methods = superInfo.getMethods().iterator();
            boolean found = false;
            while (methods.hasNext()) {
                SdkClassRef methodRef = (SdkClassRef)methods.next();
                // Matches by name and public access only; descriptors are not compared.
                if ((methodRef.getName().equals(pMethod)) &&
                        methodRef.isPublic()) {
                    found = true;
                    break;
                }
            }
            if (found) {
                result = true;
                break;
            }
            superInfo = getInstance().findClass(superInfo.getSuperName());
        }
        return result;
    }
}
