/*
 * Redirects an instrumented invoke to a method taken from an instrumentation target. The
 * constructor resolves that method and its handler class, and the handler's flag decides whether
 * the owner class name gets the replacement-name suffix. For a special super call,
 * createReplacementMethod builds a private copy of the target method inside the instrumented class
 * and then repoints the hook at that copy with no suffix. rewrite asks getRenamedMethod for the
 * current method and passes it to the inherited invoke rewrite, so createReplacementMethod has to
 * run first for the copy to be used.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.ArgumentWeaver;
import com.safedk.appwrapper.dexInstrumentors.BaseTransformer;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Redirects an invoke to the generated method of an instrumentation target.
 */
public final class GeneratedMethodHook extends InvokeHook {
    /**
     * Starts as the target's method; createReplacementMethod replaces it with the private copy on
     * the special-super path.
     */
    private Method generatedMethod;
    /**
     * In the shown code this is read only to derive useSuffix.
     */
    private ClassDef handler;
    /**
     * True adds the replacement-name suffix to the owner class in getRenamedMethod; the
     * special-super path sets it to false.
     */
    private boolean useSuffix;

    public GeneratedMethodHook(InstrumentContext context, Instruction insn, final InstrumentationTarget target) {
        super(context, insn);
        
        useSuffix = true;

        // The generated method
        generatedMethod = target.getDexClass();

        // methodRef is already set here, because the InvokeHook constructor fills it in during
        // super().
        handler = ReplacementUtils.getInstance().resolveDef(context, methodRef, target);

        useSuffix = ReplacementUtils.hasFlag(handler);

        // The base constructor's redirectCall goes to the empty override below, so the class-name
        // registration happens only through this explicit superclass call, and only when the
        // target's owning class is renamed.
        if (ReplacementUtils.isRenamed(target.getDexClass().getDefiningClass())) {
            super.redirectCall(methodRef);
        }
    }

    /**
     * This no-op also applies to the call made inside the base constructor, because Java
     * dispatches that call to this override.
     */
    @Override
    protected final void redirectCall(MethodReference m) {
    }

    /**
     * Creates a private copy of the generated method for special super calls.
     */
    @Override
    public final Method createReplacementMethod(Instruction insn, String sig, String alias) {        
        // Only invoke-super calls whose callee class passes isSubclassOf get a copy; any other
        // call returns null and adds no method.
        if (isSpecialSuperCall(instrumenter.method, methodRef, insn.getOpcode())) {
            useSuffix = false;
            
            // The first parameter type is read as a class descriptor. For example,
            // "Lpkg/sub/Widget;" has a '/' at index 3, so the hint becomes "widget". A descriptor
            // with no '/' (such as "I"), or one that starts with '/', leaves the hint empty.
            String owner = ((CharSequence) generatedMethod.getParameterTypes().get(0)).toString();
            int idx = owner.indexOf('/');
            String hint = "";
            
            if (idx > 0) {
                hint = owner.substring(owner.lastIndexOf('/') + 1, owner.length() - 1).toLowerCase();
            }
            
            String name = BaseTransformer.generateName(hint, instrumenter.context.getType(),
                    generatedMethod.getName(), DexUtils.getSignature(generatedMethod));
            
            List<ImmutableMethodParameter> params = new ArrayList<ImmutableMethodParameter>();
            int base = 1;
            
            for (int i = 1; i < generatedMethod.getParameterTypes().size(); ++i, ++base) {
                CharSequence type = (CharSequence) generatedMethod.getParameterTypes().get(i);
                params.add(new ImmutableMethodParameter(type.toString(), null, "p" + base));
            }
            
            // The copy is a private method of the instrumented method's own class. It reuses the
            // target's register count, try blocks and annotations, and its instructions are copied
            // against methodRef. The body is then woven under a key built from the instrumented
            // class, the new name, the parameter signature and the return type.
            Method m = new ImmutableMethod(instrumenter.method.getDefiningClass(), name, params,
                    generatedMethod.getReturnType(),
                    AccessFlags.PRIVATE.getValue(),
                    ReplacementUtils.annotationsOf(generatedMethod), null,
                    ArgumentWeaver.weave(new ImmutableMethodImplementation(generatedMethod.getImplementation().getRegisterCount(),
                            copyInstructions(generatedMethod.getImplementation(), methodRef),
                             generatedMethod.getImplementation().getTryBlocks(), null), 
                            generatedMethod, false, instrumenter.replacementName, 
                            ReplacementUtils.isRenamed(generatedMethod.getDefiningClass()),
                            DexUtils.methodKey(instrumenter.context.getType(), 
                            name, DexUtils.paramSignature(params), 
                            generatedMethod.getReturnType())));
            
            // Later calls to rewrite and getRenamedMethod target this private copy, so
            // createReplacementMethod must run before rewrite.
            generatedMethod = m;
            
            return m;
        }
        
        return null;
    }

    @Override
    public final int rewrite(MutableMethodImplementation list, int idx, Instruction insn, Method context, Stack aliases) {
        // Get local instrumented method
        Method m = getRenamedMethod(instrumenter.replacementName);
        
        // For example, if the original invoke returns one type and the redirected method returns
        // another, the inherited ownerName keeps the original type for the base rewrite.
        if (!methodRef.getReturnType().equals(m.getReturnType())) {
            // Remember the original return type when the redirect changes it
            ownerName = methodRef.getReturnType();
        }
        
        // Passing m as the context makes the base rewrite call m instead of falling back to its
        // default.
        return super.rewrite(list, idx, insn, m, aliases);
    }

    public final Method getRenamedMethod(String name) {
        // The owner is suffixed only when the replacement name is non-empty and useSuffix holds;
        // otherwise it is the method's own class. After the private copy is made, that class is
        // the instrumented class.
        if (!name.isEmpty() && useSuffix) {
            name = DexUtils.withSuffix(generatedMethod.getDefiningClass(), name);
        } else {
            name = generatedMethod.getDefiningClass();
        }
        
        // Only the defining class differs; name, parameters, return type, flags, annotations and
        // body all come from generatedMethod.
        return new ImmutableMethod(name, generatedMethod.getName(), generatedMethod.getParameters(), 
                generatedMethod.getReturnType(), generatedMethod.getAccessFlags(), 
                generatedMethod.getAnnotations(), null, generatedMethod.getImplementation());
    }
    
    @Override
    protected final String buildStubName(MethodReference mcall, String alias) {
        // The alias is not used here
        return BaseTransformer.generateName(ReplacementUtils.nameOf(generatedMethod), 
                mcall.getDefiningClass(), mcall.getName(), DexUtils.signatureOf(mcall));
    }

    @Override
    protected final void beforeInvoke(String name) {
        // Records a partial weaving entry for the instrumented method, naming the generated method
        // in place of a stub.
        WeavingReport.getInstance().recordPartial(instrumenter.context.getType(), 
                instrumenter.method, instrumenter.replacementName, ReplacementUtils.nameOf(generatedMethod), 
                methodRef, null);
    }
}
