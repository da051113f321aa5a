package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.Stack;

import belnodor.definition.ClassDef;
import belnodor.definition.DexMethod;
import belnodor.instruction.Instruction;
import belnodor.model.MethodDef;
import belnodor.mutable.InstructionList;
import belnodor.reference.MethodId;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Rewrites an invoke to call the replacement method of an instrumentation target.
 */
public final class ProxyInvokeHook extends ConstructorRewriter {
    /**
     * Source of usesStaticHelper's answer.
     */
    private InstrumentationTarget replacement;
    /**
     * Overwritten in the constructor from the resolved handler.
     */
    private boolean useSuffix = true;

    private DexMethod replacementMethod;
    private ClassDef replacementHandler;

    protected ProxyInvokeHook(InstrumentContext context, Instruction insn, final InstrumentationTarget target) {
        super(context, insn);
        
        replacement = target;
        // The replacement method
        replacementMethod = target.getDexClass();

        // Get the handler class
        replacementHandler = ReplacementUtils.getInstance().resolveDef(context, methodRef, target);

        // This decides whether rewrite appends the replacement name to the target method's name.
        useSuffix = ReplacementUtils.hasFlag(replacementHandler);
    }

    @Override
    public final int rewrite(InstructionList list, int idx, Instruction insn, MethodDef context, Stack aliases) {
        String name = instrumenter.replacementName;

        // The suffixed name is used only when a replacement name exists and the handler allows it.
        // Otherwise the method's own name is kept.
        if (!name.isEmpty() && useSuffix) {
            name = DexUtils.withSuffix(replacementMethod.getName(), name);
        } else {
            name = replacementMethod.getName();
        }
        
        // The call is redirected to a copy of the replacement method's definition, differing only
        // in name.
        return super.rewrite(list, idx, insn, new MethodDef(name, replacementMethod.getOwner(), 
                replacementMethod.getParams(), replacementMethod.getReturnType(), 
                replacementMethod.getAccessFlags(), replacementMethod.getAnnotations(), replacementMethod.getCode()), aliases);
    }

    @Override
    protected final void beforeInvoke(String name) {
        WeavingReport.getInstance().recordPartial(instrumenter.context.getName(), 
                                instrumenter.method, instrumenter.replacementName, ReplacementUtils.nameOf(replacementMethod), 
                                methodRef, null);
    }

    @Override
    protected final boolean usesStaticHelper() {
        // Delegates to the target's flag.
        return replacement.isFlagged();
    }

    @Override
    public final MethodDef createInstruction(Instruction insn, String sig, String alias) {
        // No additional methods
        return null;
    }

    @Override
    protected final void redirectCall(MethodId method) {
    }
}
