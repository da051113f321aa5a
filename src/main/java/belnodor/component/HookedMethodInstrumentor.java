package belnodor.component;

import com.safedk.appwrapper.dexInstrumentors.*;

/**
 * Base of hooks that run after the wrapped method: they rebuild the ending of the base
 * emitHookCall, reading the wrapped result from v2. Subclasses set hookName themselves.
 */
public abstract class HookedMethodInstrumentor extends AbstractHookInstrumenter {
    /**
     * mapLabel registers the SDK label with ClassNameMapper, as in AbstractHookInstrumenter.
     */
    protected HookedMethodInstrumentor(HookTarget hookTarget, boolean mapLabel) {
        super(hookTarget, mapLabel, true);
    }
}
