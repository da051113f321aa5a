package belnodor.analysis;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Registry of the view and fragment class names the app declares
 * Singleton
 */
public final class ViewRegistry {

    private static ViewRegistry instance = null;
    private Set<String> views = new LinkedHashSet<String>();

    private ViewRegistry() {
    }

    public static ViewRegistry getInstance() {
        if (instance == null) {
            instance = new ViewRegistry();
        }
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Add a view
     * @param pName View class name (dotted name)
     */
    public final void addView(String pName) {
        views.add(pName);
    }

    /**
     * Get views
     * @return View class names (dotted names)
     */
    public final Set<String> getViews() {
        return views;
    }
}
