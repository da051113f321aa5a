/*
 * Replaces a direct constructor call in instrumented dex code with a call to a generated static
 * factory that builds and returns the object. createReplacementMethod builds that factory. It
 * allocates the object in register 2, forwards the parameter registers to the same constructor and
 * returns the new object. rewrite edits the caller. It walks back through a stack of earlier
 * instructions to delete the matching new-instance and the move-object copies of its register. It
 * then swaps invoke-direct for invoke-static and writes the result back into the receiver register
 * and into every register that held a copy.
 */
package belnodor.adclick;

import com.safedk.appwrapper.AppInstrumenter;
import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.RegisterAllocator;
import com.safedk.appwrapper.dexInstrumentors.WeavingReport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ValueEntry;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import belnodor.dispatch.DexUtils;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.builder.instruction.BuilderInstruction32x;
import org.jf.dexlib2.builder.instruction.BuilderInstruction11x;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.TwoRegisterInstruction;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;

public class ConstructorRewriter extends InstructionRewriter {
    /**
     * Constructor called by the instruction this rewriter was built for; both the factory body and
     * the rewritten call site are derived from it.
     */
    protected MethodReference constructorRef = null;

    protected ConstructorRewriter(InstrumentContext instrumenter, Instruction instruction) {
        super(instrumenter);
        // Casts without checking, so an instruction that is not a ReferenceInstruction, or whose
        // reference is not a method, throws ClassCastException here.
        this.constructorRef = (MethodReference) ((ReferenceInstruction) instruction).getReference();
        markMappedClass(this.constructorRef);
    }

    @Override
    public Method createReplacementMethod(Instruction instruction, String sig, String alias) {
        CodeBuilder codeBuilder = new CodeBuilder(this.context.classDef);
        MethodReference methodId = this.constructorRef;
        String description = DexUtils.signatureOf(methodId);
        // The factory name comes from createMethodName, fed with the constructor's class, the base
        // "init" and the constructor's signature.
        String methodName = createMethodName(null, methodId.getDefiningClass(), "init", description);
        codeBuilder.logDebugWithSuffix(sig, "Call> " + DexUtils.signatureOf(this.constructorRef));
        codeBuilder.emitNamedConstant(null, 1);
        // Registers 0 to 2 are locals and the parameters sit above them from register 3. For a
        // constructor taking (int, String), registerCount is 2, the method has 5 registers, and
        // the parameters arrive in 3 and 4.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.NEW_INSTANCE, 2, new ImmutableTypeReference(this.constructorRef.getDefiningClass())));
        int registerCount = DexUtils.getParameterRegisterCount(this.constructorRef);
        if (instruction.getOpcode() == Opcode.INVOKE_DIRECT) {
            // The receiver is register 2 and the arguments are 3 onward; only the first
            // registerCount + 1 of the five listed registers are used, so the 35c form covers at
            // most four parameter slots.
            codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_DIRECT, registerCount + 1, 2, 3, 4, 5, 6, ((ReferenceInstruction) instruction).getReference()));
        } else if (instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            Instruction3rc rangeInstruction = (Instruction3rc) instruction;
            // The original range count already includes the receiver, so starting at 2 covers the
            // new object in 2 and the parameters from 3 on.
            codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction3rc(Opcode.INVOKE_DIRECT_RANGE, 2, rangeInstruction.getRegisterCount(), ((ReferenceInstruction) instruction).getReference()));
        } else {
            // Any other opcode is only logged; the factory is still built, with no constructor
            // call before the return.
            AppInstrumenter.logException(new Exception("Unexpected opcode for constructor"));
        }
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 2));
        // Total registers are the parameter slots plus the three locals, which places the
        // parameters of this static method at register 3 and up.
        ImmutableMethodImplementation implementation = new ImmutableMethodImplementation(registerCount + 3, codeBuilder.getInstructions(), null, null);
        ArrayList params = new ArrayList();
        Iterator<CharSequence> it = ((List<CharSequence>) this.constructorRef.getParameterTypes()).iterator();
        int i = 0;
        while (it.hasNext()) {
            // One parameter entry per declared type, named p0, p1 and so on; a wide type still
            // gets a single entry here even though it takes two registers.
            params.add(new ImmutableMethodParameter(it.next().toString(), null, "p" + i));
            i++;
        }
        // The constructed class is both the return type and the owner class passed on;
        // createMethod returns null when it moves the method into a separate generated class.
        return createMethod(methodName, this.constructorRef.getDefiningClass(), this.constructorRef.getDefiningClass(), params, implementation);
    }

    // drops the new-instance and the moves of its register, then calls the static factory instead of the constructor
    @Override
    public int rewrite(MutableMethodImplementation instructionList, int i, Instruction instruction, Method methodDef, Stack<ValueEntry> stack) {
        int receiverRegister;
        String constructedType;
        if (methodDef == null) {
            // A null methodDef means createMethod placed the factory in a separate class and kept
            // it in generatedMethod instead of returning it.
            methodDef = this.generatedMethod;
        }
        Instruction35c invokeInstruction = null;
        Instruction3rc rangeInstruction = null;
        if (instruction.getOpcode() == Opcode.INVOKE_DIRECT) {
            Instruction35c invokeInstruction2 = (Instruction35c) instruction;
            constructedType = ((MethodReference) invokeInstruction2.getReference()).getDefiningClass();
            receiverRegister = invokeInstruction2.getRegisterC();
            invokeInstruction = invokeInstruction2;
        } else if (instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            rangeInstruction = (Instruction3rc) instruction;
            constructedType = ((MethodReference) rangeInstruction.getReference()).getDefiningClass();
            receiverRegister = rangeInstruction.getStartRegister();
        } else {
            AppInstrumenter.logException(new Exception("Unexpected opcode for constructor"));
            constructedType = null;
            // For an unexpected opcode the search below still runs, but no call is replaced and
            // receiver 0 is only used to prune the copy set.
            receiverRegister = 0;
        }
        ArrayList moves = new ArrayList();
        Instruction21c newInstance = null;
        // Entries are popped newest first until the new-instance of the constructed type appears.
        // Earlier move-object entries are kept and all other entries are dropped, so the stack is
        // consumed down to that point.
        while (newInstance == null && !stack.isEmpty()) {
            ValueEntry pop = stack.pop();
            Instruction value = pop.getValue();
            if (value.getOpcode() == Opcode.NEW_INSTANCE) {
                Instruction21c typeInstruction = (Instruction21c) value;
                if (((TypeReference) typeInstruction.getReference()).getType().equals(constructedType)) {
                    instructionList.removeInstruction(pop.getIndex());
                    // Deleting an instruction before the invoke moves the invoke down one slot, so
                    // i follows it.
                    i--;
                    newInstance = typeInstruction;
                }
            } else if (value.getOpcode() == Opcode.MOVE_OBJECT || value.getOpcode() == Opcode.MOVE_OBJECT_FROM16) {
                // Inserting at the front puts the moves back in program order, since the stack
                // yields them newest first.
                moves.add(0, pop);
            }
        }
        HashSet objectRegisters = new HashSet();
        if (newInstance == null) {
            AppInstrumenter.getLogger().debug("new-instance instruction not found for ctor invocation in " + this.context.method.getDefiningClass() + " " + this.context.method.getName() + " !");
        } else {
            objectRegisters.add(Integer.valueOf(newInstance.getRegisterA()));
            // Counts the deletions made so far; the moves lie after the new-instance, so each one
            // has shifted down by that many slots.
            int removed = 1;
            Iterator it = moves.iterator();
            while (it.hasNext()) {
                ValueEntry valueEntry = (ValueEntry) it.next();
                TwoRegisterInstruction move = (TwoRegisterInstruction) valueEntry.getValue();
                int destRegister = move.getRegisterA();
                if (objectRegisters.contains(Integer.valueOf(move.getRegisterB()))) {
                    // Example: with new-instance at 10 and a move at 12, the move sits at 11 once
                    // 10 is gone, which is 12 minus removed (1). Each removed copy marks its
                    // destination as holding the object.
                    instructionList.removeInstruction(valueEntry.getIndex() - removed);
                    i--;
                    objectRegisters.add(Integer.valueOf(destRegister));
                    removed++;
                } else {
                    if (objectRegisters.contains(Integer.valueOf(destRegister))) {
                        // A move into a tracked register from some other source overwrites the
                        // object, so that register no longer needs a copy.
                        objectRegisters.remove(Integer.valueOf(destRegister));
                    }
                }
            }
        }
        // The receiver register gets the result through move-result-object, so it needs no extra
        // copy.
        objectRegisters.remove(Integer.valueOf(receiverRegister));
        if (instruction.getOpcode() == Opcode.INVOKE_DIRECT) {
            if (usesStaticHelper()) {
                // The count handed to the allocator is the method's register count minus one per
                // declared parameter and one more for `this` on instance methods; the allocated
                // register takes the receiver's place in the call.
                RegisterAllocator registerAllocator = new RegisterAllocator(this, this.context.method, (this.context.method.getImplementation().getRegisterCount() - (this.context.method.getParameters().size() + (!DexUtils.isStatic(this.context.method) ? 1 : 0))));
                instructionList.replaceInstruction(i, new BuilderInstruction35c(Opcode.INVOKE_STATIC, invokeInstruction.getRegisterCount(), registerAllocator.getRegister(), invokeInstruction.getRegisterD(), invokeInstruction.getRegisterE(), invokeInstruction.getRegisterF(), invokeInstruction.getRegisterG(), new ImmutableMethodReference(methodDef.getDefiningClass(), methodDef.getName(), methodDef.getParameters(), methodDef.getReturnType())));
                i++;
            } else {
                // Drops the receiver by shifting D to G one slot left with one fewer register; the
                // trailing 0 fills an unused slot.
                instructionList.replaceInstruction(i, new BuilderInstruction35c(Opcode.INVOKE_STATIC, invokeInstruction.getRegisterCount() - 1, invokeInstruction.getRegisterD(), invokeInstruction.getRegisterE(), invokeInstruction.getRegisterF(), invokeInstruction.getRegisterG(), 0, new ImmutableMethodReference(methodDef.getDefiningClass(), methodDef.getName(), methodDef.getParameters(), methodDef.getReturnType())));
                i++;
            }
            // The result goes into the old receiver register, so later code that read the
            // constructed object there still finds it; i now points at this move.
            instructionList.addInstruction(i, new BuilderInstruction11x(Opcode.MOVE_RESULT_OBJECT, invokeInstruction.getRegisterC()));
        } else if (instruction.getOpcode() == Opcode.INVOKE_DIRECT_RANGE) {
            int resultIndex = i + 1;
            // Start plus one and count minus one drop the receiver from the range while keeping
            // the arguments in place.
            instructionList.replaceInstruction(i, new BuilderInstruction3rc(Opcode.INVOKE_STATIC_RANGE, rangeInstruction.getStartRegister() + 1, rangeInstruction.getRegisterCount() - 1, new ImmutableMethodReference(methodDef.getDefiningClass(), methodDef.getName(), methodDef.getParameters(), methodDef.getReturnType())));
            instructionList.addInstruction(resultIndex, new BuilderInstruction11x(Opcode.MOVE_RESULT_OBJECT, rangeInstruction.getStartRegister()));
            i = resultIndex;
        }
        // copies the new object into the registers that held it before
        Iterator registers = objectRegisters.iterator();
        while (registers.hasNext()) {
            int register = ((Integer) registers.next()).intValue();
            // Each copy goes right after the previous one; move-object/16 accepts any register
            // numbers, so high registers need no special case.
            i++;
            instructionList.addInstruction(i, new BuilderInstruction32x(Opcode.MOVE_OBJECT_16, register, receiverRegister));
        }
        // Returns the index of the last inserted instruction so the caller resumes after the
        // rewritten sequence.
        return i;
    }

    @Override
    protected void beforeInvoke(String sig) {
        // Logs this constructor call site, with the instrumented class, method and signature, in
        // the weaving report before the instructions are edited.
        WeavingReport.getInstance().recordConstructor(this.context.classDef.getType(), this.context.method, sig, this.constructorRef, null);
    }

    protected void markMappedClass(MethodReference methodId) {
        String mappedName = ClassNameMapper.getInstance().findSdk(DexUtils.toClassName(methodId.getDefiningClass()), false);
        // An empty result means no SDK is mapped to the constructor's class, so nothing is marked
        // used.
        if (!mappedName.isEmpty()) {
            ClassNameMapper.getInstance().setUsed(mappedName, true);
        }
    }

    /**
     * False by default, which selects the plain invoke-static rewrite; subclasses that return true
     * take the register-allocator branch instead.
     */
    protected boolean usesStaticHelper() {
        return false;
    }
}
