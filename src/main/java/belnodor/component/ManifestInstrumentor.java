package belnodor.component;

import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

import belnodor.analysis.SubclassTarget;
import belnodor.dispatch.DexUtils;

/**
 * Wraps a method that overrides a method with a subclass target. The target's method (getDexClass)
 * is a static runtime hook taking "this" and the arguments of the wrapped method; it is called
 * ahead of the superclass code. A null target leaves only the superclass code.
 */
public final class ManifestInstrumentor extends NamedInstrumentor {
    private final SubclassTarget subclassTarget;

    public ManifestInstrumentor(HookTarget hookTarget, SubclassTarget subclassTarget) {
        super(hookTarget, subclassTarget != null ? subclassTarget.getTargetName() : null);
        this.subclassTarget = subclassTarget;
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        if(this.subclassTarget != null && this.subclassTarget.getDexClass() != null) {
            Method hookMethod = this.subclassTarget.getDexClass();
            boolean isStatic = AccessFlags.STATIC.isSet(this.methodInfo.method.getAccessFlags());
            // Same range as the call to the moved body: "this" (for instance methods) and all
            // parameter registers, starting at getFirstRegister(). The hook's result is not used.
            int argCount = (!isStatic ? 1 : 0) + DexUtils.getParamRegisterCount(this.methodInfo.method);
            codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_STATIC_RANGE, methodContext.getFirstRegister(), argCount, hookMethod));
        }
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
