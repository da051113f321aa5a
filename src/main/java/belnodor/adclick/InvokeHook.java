/*
 * Rewrites an invoke so that it goes through a generated stub method. The constructor reads the
 * invoked reference and calls the overridable redirectCall. createReplacementMethod builds the
 * stub body: a debug log, a guarded body, the invoke on registers starting at a computed base,
 * argument moves, and a cast of the result. resolveInvokeOpcode can first retarget the call to an
 * instrumentation target's generated method as a static call. rewrite swaps the caller's original
 * invoke for a call to a given method, and resolveAlias picks a result type from a following
 * check-cast.
 */
package belnodor.adclick;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import belnodor.debug.DebugHelper;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.builder.BuilderInstruction;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.InstrumentationTarget;
import belnodor.dispatch.DexUtils;

/**
 * Rewrites a method invocation so that it calls a generated stub method.
 */
public class InvokeHook extends InstructionRewriter {
    protected InvokeHook(InstrumentContext context, Instruction insn) {
        super(context);

        // The instruction must be a reference instruction that refers to a method; any other
        // instruction fails with a ClassCastException.
        methodRef = (MethodReference) ((ReferenceInstruction) insn).getReference();

        // This call dispatches to the subclass override before the subclass constructor body and
        // its field initializers have run.
        redirectCall(methodRef);
    }
    
    /**
     * Registers the mapped name of the invoked method's class, if there is one.
     */
    protected void redirectCall(MethodReference method) {
        ClassNameMapper nameMapper = ClassNameMapper.getInstance();

        String fqcn = DexUtils.toDescriptor(method.getDefiningClass());
        // The invoked method's class is converted to a descriptor; only a non-empty mapped name is
        // marked as used and logged.
        String mappedName = nameMapper.findSdk(fqcn, false);

        if (!mappedName.isEmpty()) {
            ClassNameMapper.getInstance().setUsed(mappedName, true);
            DebugHelper.log(instrumenter.replacementName, DexUtils.toDescriptor(instrumenter.context.getType()),
                    mappedName, fqcn);
        }
    }

    /**
     * Method referenced by the instrumented invoke
     */
    protected MethodReference methodRef = null;

    @Override
    public Method createReplacementMethod(Instruction insn, String sig, String alias) {
        CodeBuilder code = new CodeBuilder(instrumenter.context);

        code.logDebugWithSuffix(sig, "Call> " + DexUtils.signatureOf(methodRef));
        code.emitGuardedBody(methodRef.getReturnType(), 1, alias);
        
        // Registers below first are scratch and result space. A return type reported as 2 slots
        // gives first 5, and one reported as 0 or 1 gives 4.
        int first = Math.max(typeSlots(methodRef.getReturnType()), 1) + 3;
        // The stub name is built before resolveInvokeOpcode can replace methodRef, so it reflects
        // the invoke as written.
        String sname = buildStubName(methodRef, alias);
        DexUtils.signatureOf(methodRef);
        
        boolean instance = false;
        
        // May redirect methodRef and turn the opcode into INVOKE_STATIC; the receiver check and
        // register count below then use the redirected method.
        Opcode m = resolveInvokeOpcode(insn, insn.getOpcode());
        
        switch (m) {            
            case INVOKE_DIRECT:
            case INVOKE_VIRTUAL:
            case INVOKE_INTERFACE:                
            case INVOKE_SUPER:   
            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_INTERFACE_RANGE:                
            case INVOKE_SUPER_RANGE:      
                instance = true;
                break;
        }
        
        // Adds one register for the receiver of an instance call. For example, a virtual call
        // taking (J, I) counts its parameter registers plus 1.
        int count = DexUtils.getParameterRegisterCount(methodRef) + (instance ? 1 : 0);
        
        // More than five argument registers need the range form
        if (count > 5) {            
            // For example, a virtual call with (J, J, I) needs 2+2+1+1 = 6 registers, so it
            // becomes INVOKE_VIRTUAL_RANGE. Opcodes that are already in range form stay unchanged.
            switch (m) {            
                case INVOKE_DIRECT:
                    m = Opcode.INVOKE_DIRECT_RANGE;
                    break;
                case INVOKE_VIRTUAL:
                    m = Opcode.INVOKE_VIRTUAL_RANGE;                    
                    break;    
                case INVOKE_STATIC:
                    m = Opcode.INVOKE_STATIC_RANGE;
                    break;
                case INVOKE_INTERFACE:
                    m = Opcode.INVOKE_INTERFACE_RANGE;
                    break;
                case INVOKE_SUPER:
                    m = Opcode.INVOKE_SUPER_RANGE;
                    break;
            }
        }
        
        switch (m) {
            case INVOKE_DIRECT_RANGE:
            case INVOKE_VIRTUAL_RANGE:
            case INVOKE_STATIC_RANGE:                
            case INVOKE_INTERFACE_RANGE:                
            case INVOKE_SUPER_RANGE:
                // The range form starts at first and passes the count argument registers, also
                // when a register-list call was switched to its range form above.
                code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(m, first, count, methodRef));
                break;
            case INVOKE_DIRECT:
            case INVOKE_VIRTUAL:
            case INVOKE_INTERFACE:
            case INVOKE_SUPER:
            case INVOKE_STATIC:            
                // Registers first to first+4 are listed, but only the first count of them are
                // passed.
                code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(m, count,
                        first, first + 1, first + 2, first + 3, first + 4, methodRef));
                break;
            // Any other opcode is only logged, and no invoke is emitted into the stub.
            default:                
                AppInstrumenter.logException(new Exception("Unexpected method opcode: " + m));
                break;
        }

        emitArguments(code, methodRef, instructionFactory, 2, false);
        emitCast(code, instructionFactory, methodRef.getReturnType(), 2);
        
        // The frame covers the scratch registers below first plus the count argument registers;
        // for example, first 4 and count 3 give 7.
        ImmutableMethodImplementation body = new ImmutableMethodImplementation(count + first, 
                code.getInstructions(), null, null);

        // Parameter names count declared parameters, not registers: the receiver is p0 and the
        // method's parameters follow, so a wide type takes one name.
        List<ImmutableMethodParameter> stubParams = new ArrayList<ImmutableMethodParameter>();
        int base2 = 0;
        
        if (instance) {
            // Receiver parameter
            stubParams.add(new ImmutableMethodParameter(methodRef.getDefiningClass(), null, "p" + base2++));
        }             
        
        for (CharSequence type : methodRef.getParameterTypes()) {
            stubParams.add(new ImmutableMethodParameter(type.toString(), null, "p" + (base2++)));
        }

        return createMethod(sname, methodRef.getReturnType(), methodRef.getDefiningClass(), stubParams, body);
    }
    
    /**
     * Checks whether this is a special 'super' call.
     */
    protected static boolean isSpecialSuperCall(Method m, MethodReference insn, Opcode op) {
        // True only for invoke-super or its range form where isSubclassOf holds between the
        // callee's class and the caller's class.
        return (op == Opcode.INVOKE_SUPER || op == Opcode.INVOKE_SUPER_RANGE) && 
                isSubclassOf(DexUtils.toClassName(insn.getDefiningClass()), DexUtils.toClassName(m.getDefiningClass()));
    }
    
    protected final Opcode resolveInvokeOpcode(Instruction insn, Opcode m) {        
        // Redirection is tried only when a replacement name is set and findTarget returns a
        // target.
        if (!instrumenter.replacementName.isEmpty()) {
            InstrumentationTarget target = findTarget(instrumenter.method, methodRef, instrumenter.replacementName);
    
            if (target != null) {                
                // The base shouldRewrite returns false, so here special super calls are redirected
                // like any other; subclasses that return true keep the original opcode and
                // methodRef.
                if (isSpecialSuperCall(instrumenter.method, methodRef, m) && shouldRewrite(target)) {
                    return m;
                }
                
                // The temporary hook only supplies the renamed method, but its constructor may
                // still register the target's class name.
                GeneratedMethodHook visitor = new GeneratedMethodHook(instrumenter, insn, target);
    
                Method methodDef = visitor.getRenamedMethod(instrumenter.replacementName);
                
                if (!methodRef.getReturnType().equals(methodDef.getReturnType())) {
                    // Remember the original return type when the redirect changes it
                    ownerName = methodRef.getReturnType();
                }
                
                // From here on, every read of methodRef in this hook, including the stub's
                // parameters and owner class, sees the redirected method.
                methodRef = new ImmutableMethodReference(methodDef.getDefiningClass(), methodDef.getName(), 
                        methodDef.getParameters(), methodDef.getReturnType());
    
                m = Opcode.INVOKE_STATIC;
            }
        }
        
        return m;
    }

    @Override
    public final String resolveAlias(MutableMethodImplementation list, int idx) {
        String name = null;

        // Needs a non-void invoke and at least two instructions after it. For example, invoke,
        // move-result-object v0, check-cast v0 Lpkg/Widget; gives "Lpkg/Widget;". Any other shape
        // returns null.
        if (!methodRef.getReturnType().equals("V") && list.getInstructions().size() > (idx + 2)) {
            BuilderInstruction insn = list.getInstructions().get(idx + 1);

            if (insn.getOpcode() == Opcode.MOVE_RESULT_OBJECT) {
                Instruction cast = list.getInstructions().get(idx + 2);

                if (cast.getOpcode() == Opcode.CHECK_CAST) {
                    name = ((TypeReference) ((Instruction21c) 
                            list.getInstructions().get(idx + 2)).getReference()).getType();
                }
            }
        }
        
        return name;
    }

    @Override
	public int rewrite(MutableMethodImplementation list, int idx, Instruction insn, Method context, Stack aliases) {
        // A null context falls back to the inherited generatedMethod.
        if (context == null) {
            context = generatedMethod;
        }
        
	    Opcode m = insn.getOpcode(); 
	    // A private target is called with invoke-direct and any other target as static. The
	    // original register list is kept unchanged, so the target must accept that same layout.
	    boolean priv = AccessFlags.PRIVATE.isSet(context.getAccessFlags());
	    
	    switch (m) {
		case INVOKE_DIRECT:
		case INVOKE_VIRTUAL:
		case INVOKE_STATIC:
		case INVOKE_INTERFACE:
		case INVOKE_SUPER:
		    Instruction35c ref = (Instruction35c) insn;
		    list.replaceInstruction(idx, new BuilderInstruction35c(
		    	    priv ? Opcode.INVOKE_DIRECT : Opcode.INVOKE_STATIC,
		    	    ref.getRegisterCount(),
		    	    ref.getRegisterC(), ref.getRegisterD(), ref.getRegisterE(), 
		    	    ref.getRegisterF(), ref.getRegisterG(), 
		    	    new ImmutableMethodReference(context.getDefiningClass(), context.getName(),
		    	    	    (Iterable) context.getParameters(), 
		    	    	    context.getReturnType())));
		    break;
		case INVOKE_DIRECT_RANGE:
		case INVOKE_VIRTUAL_RANGE:
		case INVOKE_STATIC_RANGE:		
		case INVOKE_INTERFACE_RANGE:
		case INVOKE_SUPER_RANGE:
		    Instruction3rc rangeRef = (Instruction3rc) insn;
		    list.replaceInstruction(idx, new BuilderInstruction3rc(
		    	    priv ? Opcode.INVOKE_DIRECT_RANGE : Opcode.INVOKE_STATIC_RANGE,		    	  
		    	    rangeRef.getStartRegister(),
		    	    rangeRef.getRegisterCount(), 
		    	    new ImmutableMethodReference(context.getDefiningClass(), context.getName(),
		    	    	    (Iterable) context.getParameters(), 
		    	    	    context.getReturnType())));
		    break;
		default:
			AppInstrumenter.logException(new Exception("Unexpected method opcode: " + m));
			break;	
		}
	    
		// The swap replaces one instruction with one, so the index stays valid for the caller.
		return idx;
	}
	
	/**
	 * Build name for method stubs
	 */
    protected String buildStubName(MethodReference mcall, String alias) {
	    // The alias, when present, is appended to the signature so that calls differing only in
	    // their cast type get distinct stubs.
	    String name = DexUtils.signatureOf(mcall);

        if (alias != null) {
            name += alias;
        }

        return generateStub(null, mcall.getDefiningClass(), mcall.getName(), name);
    }
	
	@Override
    protected void beforeInvoke(String name) {
        // Records the stub name against the instrumented method and the invoked reference.
        WeavingReport.getInstance().recordMethod(instrumenter.context.getType(), 
        		instrumenter.method, name, methodRef, null);
    }
	
	/**
	 * Whether a special super call to the given target keeps its original invoke.
	 */
	protected boolean shouldRewrite(InstrumentationTarget code) {
	    // Returning true makes a special super call that has a target keep its original invoke
	    // opcode.
	    return false;
	}
}
