package belnodor.analysis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * A filter to identify Activity related methods
 *
 */
public final class ActivityMethodFilter {
    
    private static ActivityMethodFilter instance = null;
    
    private Set startNames = new HashSet();
    private Set launchNames = new HashSet();
    private Set activityNames = new HashSet();
    private ArrayList matchedMethods = new ArrayList();
    
    /**
     * Private constructor - singleton
     */
    private ActivityMethodFilter() {

        activityNames.add("startActivity");
        activityNames.add("startActivityForResult");
        activityNames.add("startActivityFromChild");
        activityNames.add("startActivityFromFragment");
        activityNames.add("startActivityIfNeeded");
        
        // A copy of the activity names taken at construction; adding to activityNames later does
        // not change startNames.
        startNames.addAll(activityNames);

        launchNames.add("launchUrl");
        
    }
    
    /**
     * Get singleton instance
     * @return Singleton instance
     */
    public static ActivityMethodFilter getInstance() {
        if (instance == null) {
            instance = new ActivityMethodFilter();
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
     * Keeps insertion order and skips entries already present by equals, using a linear scan.
     */
    public final void addMatchedMethod(SdkClassRef pMethod) {
        if (matchedMethods.contains(pMethod)) {
            return;
        }
        
        matchedMethods.add(pMethod);
    }
    
    /**
     * Is a start method?
     * @param pOwner    Method name
     * @return true if is a start call
     */
    public final boolean isStartMethod(String pOwner) {
        // Looks up the method name alone; the declaring class plays no part.
        return startNames.contains(pOwner);
    }
    
    /**
     * Is a launch method?
     * @param pOwner    Method name
     * @return true if is a launch call
     */
    public final boolean isLaunchMethod(String pOwner) {
        return launchNames.contains(pOwner);
    }
    
    /**
     * Is an Activity start method?
     * @param pOwner    Method name
     * @return true if is a preconfigured Activity name
     */
    public final boolean isActivityStart(String pOwner) {
        return activityNames.contains(pOwner);
    }
}
