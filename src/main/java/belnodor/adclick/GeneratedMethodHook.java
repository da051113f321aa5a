package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.ArgumentWeaver;
import com.safedk.appwrapper.dexInstrumentors.BaseTransformer;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import belnodor.definition.ClassDef;
import belnodor.definition.DexMethod;
import belnodor.dex.AccessFlags;
import belnodor.instruction.Instruction;
import belnodor.model.CodeAttributeImpl;
import belnodor.model.MethodDef;
import belnodor.model.MethodParam;
import belnodor.mutable.InstructionList;
import belnodor.reference.MethodId;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Redirects an invoke to the generated method of an instrumentation target.
 */
public final class GeneratedMethodHook extends InvokeHook {
    private DexMethod generatedMethod;
    private ClassDef handler;
    private boolean useSuffix;

    public GeneratedMethodHook(InstrumentContext context, Instruction insn, final InstrumentationTarget target) {
        // InvokeHook's constructor calls redirectCall, which is a no-op here, so nothing is
        // registered during super().
        super(context, insn);
        
        useSuffix = true;

        // The generated method
        generatedMethod = target.getDexClass();

        handler = ReplacementUtils.getInstance().resolveDef(context, methodRef, target);

        // This replaces the initial true, so suffixing follows the handler's flag.
        useSuffix = ReplacementUtils.hasFlag(handler);

        // Class-name registration happens only when the target's class is renamed. It uses the
        // base logic, bypassing the no-op override.
        if (ReplacementUtils.isRenamed(target.getDexClass().getName())) {
            super.redirectCall(methodRef);
        }
    }

    @Override
    protected final void redirectCall(MethodId m) {
    }

    /**
     * Creates a private copy of the generated method for special super calls.
     */
    @Override
    public final MethodDef createInstruction(Instruction insn, String sig, String alias) {        
        if (isSpecialSuperCall(instrumenter.method, methodRef, insn.getOpcode())) {
            // The private copy gets a fresh, unsuffixed name, so getRenamedMethod must not append
            // the replacement name.
            useSuffix = false;
            
            // The first parameter type of the generated method is used as the owner descriptor.
            String owner = ((CharSequence) generatedMethod.getParamTypes().get(0)).toString();
            int idx = owner.indexOf('/');
            String hint = "";
            
            // A type with no '/' after its first character leaves the hint empty. Example:
            // "Lcom/foo/Bar;" gives "bar".
            if (idx > 0) {
                hint = owner.substring(owner.lastIndexOf('/') + 1, owner.length() - 1).toLowerCase();
            }
            
            String name = BaseTransformer.generateName(hint, instrumenter.context.getName(),
                    generatedMethod.getOwner(), DexUtils.nameOf(generatedMethod));
            
            List<MethodParam> params = new ArrayList<MethodParam>();
            int base = 1;
            
            // Parameter 0 is skipped, so the copy's parameters are named p1 onward.
            for (int i = 1; i < generatedMethod.getParamTypes().size(); ++i, ++base) {
                CharSequence type = (CharSequence) generatedMethod.getParamTypes().get(i);
                params.add(new MethodParam(type.toString(), null, "p" + base));
            }
            
            MethodDef m = new MethodDef(instrumenter.method.getName(), name, params,
                    generatedMethod.getReturnType(),
                    AccessFlags.PRIVATE.getValue(),
                    ReplacementUtils.annotationsOf(generatedMethod),
                    ArgumentWeaver.weave(new CodeAttributeImpl(generatedMethod.getCode().getRegisters(),
                            copyInstructions(generatedMethod.getCode(), methodRef),
                             generatedMethod.getCode().getTries(), null), 
                            generatedMethod, false, instrumenter.replacementName, 
                            ReplacementUtils.flagsOf(generatedMethod.getName()),
                            DexUtils.methodKey(instrumenter.context.getName(), 
                            name, DexUtils.paramSignature(params), 
                            generatedMethod.getReturnType())));
            
            // Later calls to rewrite and getRenamedMethod target this private copy, so
            // createInstruction must run before rewrite.
            generatedMethod = m;
            
            return m;
        }
        
        return null;
    }

    @Override
    public final int rewrite(InstructionList list, int idx, Instruction insn, MethodDef context, Stack aliases) {
        // Get local instrumented method
        MethodDef m = getRenamedMethod(instrumenter.replacementName);
        
        // Records the original return type when the redirected method returns a different one.
        if (!methodRef.getReturnType().equals(m.getReturnType())) {
            // Remember the original return type when the redirect changes it
            ownerName = methodRef.getReturnType();
        }
        
        return super.rewrite(list, idx, insn, m, aliases);
    }

    /**
     * Applies the same suffix rule as ProxyInvokeHook.rewrite.
     */
    public final MethodDef getRenamedMethod(String name) {
        if (!name.isEmpty() && useSuffix) {
            name = DexUtils.withSuffix(generatedMethod.getName(), name);
        } else {
            name = generatedMethod.getName();
        }
        
        return new MethodDef(name, generatedMethod.getOwner(), generatedMethod.getParams(), 
                generatedMethod.getReturnType(), generatedMethod.getAccessFlags(), 
                generatedMethod.getAnnotations(), generatedMethod.getCode());
    }
    
    @Override
    protected final String buildStubName(MethodId mcall, String alias) {
        // The alias is not used here
        return BaseTransformer.generateName(ReplacementUtils.nameOf(generatedMethod), 
                mcall.getName(), mcall.getOwner(), DexUtils.signatureOf(mcall));
    }

    @Override
    protected final void beforeInvoke(String name) {
        WeavingReport.getInstance().recordPartial(instrumenter.context.getName(), 
                instrumenter.method, instrumenter.replacementName, ReplacementUtils.nameOf(generatedMethod), 
                methodRef, null);
    }
}
