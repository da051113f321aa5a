/*
 * Invoke hook whose stub lets subclasses insert code through emitInvokeArgs before the call. If a
 * subclass has set wrappedMethod, the stub takes the first instruction of a copy of that method's
 * code instead of building its own invoke, and for instance calls the body is woven. Otherwise it
 * counts argument registers, treating wide types as two, and emits the invoke much as InvokeHook
 * does, but without switching to the range form.
 */
package belnodor.adclick;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.ArgumentWeaver;
import com.safedk.appwrapper.dexInstrumentors.BaseTransformer;
import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import belnodor.debug.DebugHelper;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.iface.reference.MethodReference;
import belnodor.analysis.ReplacementUtils;
import belnodor.dispatch.DexUtils;

/**
 * Invoke hook whose stub lets subclasses emit extra code before the call.
 */
public abstract class SpecialInvokeHook extends InvokeHook {    
    protected SpecialInvokeHook(InstrumentContext context, Instruction insn) {
        super(context, insn);
    }

    /**
     * Emits subclass code using registers from base; instance tells whether a receiver precedes
     * the parameters.
     */
    protected abstract void emitInvokeArgs(CodeBuilder code, int base, boolean instance);

    /**
     * Null means the stub builds its own invoke; a subclass sets it to reuse a wrapped method's
     * code.
     */
    protected Method wrappedMethod = null;
    /**
     * Field initializers run after the InvokeHook constructor, so this captures the invoked
     * reference before resolveInvokeOpcode can replace methodRef.
     */
    protected MethodReference originalMethod = methodRef;

    @Override
    public final Method createReplacementMethod(Instruction insn, String sig, String alias) {
        CodeBuilder code = new CodeBuilder(instrumenter.context);

        code.logDebug("Probe-Special", "Call> " + DexUtils.signatureOf(methodRef));

        Opcode m = insn.getOpcode();

        int resultSlots = typeSlots(methodRef.getReturnType());
        // Registers below base hold the result: a 2-slot return gives base 2, and a void or
        // single-slot return gives 1.
        int base = Math.max(1, resultSlots);

        // The name is taken from the unredirected methodRef, because resolveInvokeOpcode runs
        // afterwards.
        String sname = buildStubName(methodRef, alias);
        boolean instance = false;
        
        m = resolveInvokeOpcode(insn, m);

        switch (m) {
		case INVOKE_DIRECT:
		case INVOKE_DIRECT_RANGE:
		case INVOKE_VIRTUAL:
		case INVOKE_VIRTUAL_RANGE:
		case INVOKE_INTERFACE:
		case INVOKE_INTERFACE_RANGE:
		case INVOKE_SUPER:
		case INVOKE_SUPER_RANGE:
			instance = true;
			break;
		case INVOKE_STATIC_RANGE:
		case INVOKE_STATIC:
		default:
			break;
		}

        // Emit additional required arguments for specific func
        emitInvokeArgs(code, base, instance);

        int count = 0;

        if (wrappedMethod != null) {
            // Only instruction 0 of the copied wrapped code is added, and the frame size then
            // follows the wrapped method's parameter registers, with at least 1.
            code.addInstruction(BaseTransformer.instructionAt(copyInstructions(wrappedMethod.getImplementation(), methodRef), 0));

            // Use wrapper def
            count = Math.max(DexUtils.getParamRegisterCount(wrappedMethod), 1);
        } else {
        	if (instance) {
        		count += 1;
        	}

            // For example, an instance call taking (J, I, Ljava/lang/String;) counts 1 + 2 + 1 + 1
            // = 5 registers.
            for (CharSequence type : methodRef.getParameterTypes()) {
                count += DebugHelper.isWideType(type.toString()) ? 2 : 1;
            }

            switch (m) {
			case INVOKE_DIRECT_RANGE:
			case INVOKE_VIRTUAL_RANGE:		
			case INVOKE_INTERFACE_RANGE:		
			case INVOKE_SUPER_RANGE:
			case INVOKE_STATIC_RANGE:
				// The range form starts at base and reuses the register count of the original
				// range instruction.
				code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(m, base,
					((Instruction3rc) insn).getRegisterCount(), methodRef));
				break;
			case INVOKE_DIRECT:
			case INVOKE_VIRTUAL:
			case INVOKE_INTERFACE:		
			case INVOKE_SUPER:
			case INVOKE_STATIC:
				// Registers base to base+4 are listed, but only the first count of them are
				// passed.
				code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(m, count,
					    base, base + 1, base + 2, base + 3, base + 4, methodRef));
				break;
			default:                
				AppInstrumenter.logException(new Exception("Unexpected method opcode: " + m));
				break;
			}
            
            emitArguments(code, methodRef, instructionFactory);
        }

        // The frame covers the result registers below base plus count argument registers.
        ImmutableMethodImplementation body = new ImmutableMethodImplementation(count + base,
                code.getInstructions(), null, null);
        int base2 = 0;
        List<ImmutableMethodParameter> stubParams = new ArrayList<ImmutableMethodParameter>();

        if (instance) {
            // Receiver parameter
            stubParams.add(new ImmutableMethodParameter(methodRef.getDefiningClass(), null, "p" + base2++));
            
            if (wrappedMethod != null) {
                // At this point stubParams holds only the receiver, so the weaving key's parameter
                // signature covers just that one parameter.
                body = (ImmutableMethodImplementation) ArgumentWeaver.weave(body, wrappedMethod, false, instrumenter.replacementName, 
                        ReplacementUtils.isRenamed(wrappedMethod.getDefiningClass()), 
                        DexUtils.methodKey(instrumenter.context.getType(), 
                                sname, DexUtils.paramSignature(stubParams), 
                                wrappedMethod.getReturnType()));
            }
        }

        // Declared parameters follow the receiver, one name each, so p numbering continues after
        // p0 for instance calls.
        for (CharSequence type : methodRef.getParameterTypes()) {
            stubParams.add(new ImmutableMethodParameter(type.toString(), null, "p" + (base2++)));
        }

        return createMethod(sname, methodRef.getReturnType(), methodRef.getDefiningClass(), stubParams, body);
    }

    @Override
    protected void beforeInvoke(String name) {
        // Records the stub as a parameter-not-null entry for the instrumented method.
        WeavingReport.getInstance().recordParamNotNull(instrumenter.context.getType(),
                instrumenter.method, name, methodRef, null);
    }
}
