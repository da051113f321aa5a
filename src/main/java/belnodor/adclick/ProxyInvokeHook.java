/*
 * Points a constructor-style rewrite at an instrumentation target's replacement method. The
 * constructor keeps the target and its method, resolves the handler class from the inherited
 * constructorRef, and reads the handler's flag into useSuffix. rewrite builds a copy of the
 * replacement method whose owner class may carry the replacement-name suffix and passes it to the
 * superclass rewrite. The hook adds no stub method, its redirectCall registers nothing, and
 * usesStaticHelper follows the target's flag.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.Stack;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Rewrites an invoke to call the replacement method of an instrumentation target.
 */
public final class ProxyInvokeHook extends ConstructorRewriter {
    private InstrumentationTarget replacement;
    private boolean useSuffix = true;

    private Method replacementMethod;
    private ClassDef replacementHandler;

    /**
     * resolveDef receives constructorRef as it stands after super() returns.
     */
    protected ProxyInvokeHook(InstrumentContext context, Instruction insn, final InstrumentationTarget target) {
        super(context, insn);
        
        replacement = target;
        // The replacement method
        replacementMethod = target.getDexClass();

        // Get the handler class
        replacementHandler = ReplacementUtils.getInstance().resolveDef(context, constructorRef, target);

        useSuffix = ReplacementUtils.hasFlag(replacementHandler);
    }

    @Override
    public final int rewrite(MutableMethodImplementation list, int idx, Instruction insn, Method context, Stack aliases) {
        String name = instrumenter.replacementName;

        // Uses the same owner rule as GeneratedMethodHook.getRenamedMethod: an empty name or an
        // unflagged handler leaves the replacement method's own class.
        if (!name.isEmpty() && useSuffix) {
            name = DexUtils.withSuffix(replacementMethod.getDefiningClass(), name);
        } else {
            name = replacementMethod.getDefiningClass();
        }
        
        // Only the defining class changes; every other part of the replacement method is passed
        // through unchanged.
        return super.rewrite(list, idx, insn, new ImmutableMethod(name, replacementMethod.getName(), 
                replacementMethod.getParameters(), replacementMethod.getReturnType(), 
                replacementMethod.getAccessFlags(), replacementMethod.getAnnotations(), null, replacementMethod.getImplementation()), aliases);
    }

    @Override
    protected final void beforeInvoke(String name) {
        WeavingReport.getInstance().recordPartial(instrumenter.context.getType(), 
                                instrumenter.method, instrumenter.replacementName, ReplacementUtils.nameOf(replacementMethod), 
                                constructorRef, null);
    }

    @Override
    protected final boolean usesStaticHelper() {
        // The target's flag alone decides whether the superclass uses its static helper.
        return replacement.isFlagged();
    }

    /**
     * Returning null means no stub is added to the instrumented class.
     */
    @Override
    public final Method createReplacementMethod(Instruction insn, String sig, String alias) {
        // No additional methods
        return null;
    }

    /**
     * No-op, so nothing is registered for the invoked method's class.
     */
    protected final void redirectCall(MethodReference method) {
    }
}
