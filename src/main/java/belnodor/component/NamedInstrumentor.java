package belnodor.component;

import com.safedk.appwrapper.dexInstrumentors.*;

/**
 * Base of hooks that add their call ahead of the wrapped method. The hook label becomes hookName,
 * the details written with the weaving record.
 */
public abstract class NamedInstrumentor extends AbstractHookInstrumenter {
    /**
     * mapLabel registers the SDK label with ClassNameMapper, as in AbstractHookInstrumenter.
     */
    protected NamedInstrumentor(HookTarget hookTarget, String hookLabel, boolean mapLabel) {
        super(hookTarget, mapLabel, true);
        this.hookName = hookLabel;
    }

    /**
     * Maps the SDK label, like the three-argument form with mapLabel true.
     */
    protected NamedInstrumentor(HookTarget hookTarget, String hookLabel) {
        super(hookTarget);
        this.hookName = hookLabel;
    }
}
