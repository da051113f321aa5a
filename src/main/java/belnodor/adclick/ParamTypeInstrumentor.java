package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;

import org.jf.dexlib2.iface.instruction.Instruction;

/**
 * Special invoke hook that instruments the first argument of one parameter type before the call.
 */
public abstract class ParamTypeInstrumentor extends SpecialInvokeHook {
    /**
     * Descriptor of the parameter type instrumented
     */
    protected final String paramType;

    protected ParamTypeInstrumentor(InstrumentContext context, Instruction insn, String paramType) {
        super(context, insn);
        this.paramType = paramType;
    }

    /**
     * Emits the instrumentation of the argument in register idx.
     */
    protected abstract void instrumentParam(CodeBuilder code, int idx);

    /**
     * The stub's arguments start at base, the receiver first for instance calls; the first
     * parameter of paramType is handed to instrumentParam. Calls without one are left alone.
     */
    @Override
    protected final void emitInvokeArgs(CodeBuilder code, int base, boolean instance) {
        int idx = base + (instance ? 1 : 0);

        for (CharSequence type : methodRef.getParameterTypes()) {
            if (type.toString().equals(paramType)) {
                instrumentParam(code, idx);
                return;
            }
            idx += typeSlots(type.toString());
        }
    }
}
