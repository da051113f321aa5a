package belnodor.analysis;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * One SDK of the SDK list and what the analysis found about it
 */
public final class SdkInfo {

    // from the SDK list
    private String sdkPackage;
    private String name;
    private String uuid;
    private String adapterUuid;
    private Set<String> packages = new LinkedHashSet<String>();
    private boolean enabled = true;
    private boolean visible = true;
    private boolean fabricKit = false;
    // from the SDK versions file
    private String version;

    // analysis results
    private int methodsCount = 0;
    private boolean used = false;
    private boolean explicitlyUsed = false;
    private boolean usesActivities = false;
    private boolean usesServices = false;
    private boolean usesReceivers = false;
    private boolean usesProviders = false;
    private Set<String> activities = new TreeSet<String>();
    private Set<String> services = new TreeSet<String>();
    private Set<String> receivers = new TreeSet<String>();
    private Set<String> providers = new TreeSet<String>();
    private Set<String> views = new TreeSet<String>();
    private Set<String> publicClasses = new TreeSet<String>();
    private Set<SdkMethodRef> methodRefs = new LinkedHashSet<SdkMethodRef>();
    private Set<SdkClassRef> classRefs = new LinkedHashSet<SdkClassRef>();
    private Set<String> usages = new TreeSet<String>();
    private Set<String> dependents = new TreeSet<String>();

    /**
     * Constructor
     * @param pSdkPackage SDK package (dotted), the SDK's key
     */
    public SdkInfo(String pSdkPackage) {
        sdkPackage = pSdkPackage;
        name = pSdkPackage;
    }

    public final String getSdkPackage() {
        return sdkPackage;
    }

    public final String getName() {
        return name;
    }

    final void setName(String pName) {
        name = pName;
    }

    public final String getUuid() {
        return uuid;
    }

    final void setUuid(String pUuid) {
        uuid = pUuid;
    }

    public final String getAdapterUuid() {
        return adapterUuid;
    }

    final void setAdapterUuid(String pAdapterUuid) {
        adapterUuid = pAdapterUuid;
    }

    /**
     * Get the further packages of the SDK (dotted)
     * @return Packages
     */
    public final Set<String> getPackages() {
        return packages;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    final void setEnabled(boolean pEnabled) {
        enabled = pEnabled;
    }

    public final boolean isVisible() {
        return visible;
    }

    final void setVisible(boolean pVisible) {
        visible = pVisible;
    }

    /**
     * An SDK is valid when the list gives it a name and a UUID
     * @return true if valid
     */
    public final boolean isValid() {
        return name != null && !name.isEmpty() && uuid != null && !uuid.isEmpty();
    }

    public final boolean isFabricKit() {
        return fabricKit;
    }

    final void setFabricKit(boolean pFabricKit) {
        fabricKit = pFabricKit;
    }

    public final String getVersion() {
        return version;
    }

    final void setVersion(String pVersion) {
        version = pVersion;
    }

    public final int getMethodsCount() {
        return methodsCount;
    }

    final void setMethodsCount(int pMethodsCount) {
        methodsCount = pMethodsCount;
    }

    public final boolean isUsed() {
        return used;
    }

    public final void setUsed(boolean pUsed) {
        used = pUsed;
    }

    public final boolean isExplicitlyUsed() {
        return explicitlyUsed;
    }

    public final void setExplicitlyUsed(boolean pExplicitlyUsed) {
        explicitlyUsed = pExplicitlyUsed;
    }

    public final void setUsesActivities(boolean pUses) {
        usesActivities = pUses;
    }

    public final void setUsesServices(boolean pUses) {
        usesServices = pUses;
    }

    public final void setUsesReceivers(boolean pUses) {
        usesReceivers = pUses;
    }

    public final void setUsesProviders(boolean pUses) {
        usesProviders = pUses;
    }

    /**
     * Does the app declare a component (activity, service, receiver, provider) or view of this SDK?
     * @return true if it does
     */
    public final boolean hasComponents() {
        return usesActivities || usesServices || usesReceivers || usesProviders || !views.isEmpty();
    }

    public final void addActivity(String pName) {
        activities.add(pName);
    }

    public final void addService(String pName) {
        services.add(pName);
    }

    public final void addReceiver(String pName) {
        receivers.add(pName);
    }

    public final void addProvider(String pName) {
        providers.add(pName);
    }

    public final void addView(String pName) {
        views.add(pName);
    }

    /**
     * Record a public class of the SDK's interface
     * @param pName Class name (internal name)
     */
    public final void addPublicClass(String pName) {
        publicClasses.add(pName);
    }

    /**
     * Is the class part of the SDK's public interface?
     * @param pName Class name (internal name)
     * @return true if public
     */
    public final boolean isPublic(String pName) {
        return publicClasses.contains(pName);
    }

    public final Set<SdkMethodRef> getMethodRefs() {
        return methodRefs;
    }

    public final Set<SdkClassRef> getClassRefs() {
        return classRefs;
    }

    /**
     * Get usages by app code, as "caller -> called" strings
     * @return Usages
     */
    public final Set<String> getUsages() {
        return usages;
    }

    /**
     * Get the SDKs (packages) whose code uses this SDK
     * @return Dependents
     */
    public final Set<String> getDependents() {
        return dependents;
    }

    public final String toString() {
        return sdkPackage + " (" + name + ", version " + version + "): methods=" + methodsCount + ", used=" + used
                + ", explicit=" + explicitlyUsed + ", activities=" + activities + ", services=" + services
                + ", receivers=" + receivers + ", providers=" + providers + ", views=" + views
                + ", dependents=" + dependents;
    }
}
