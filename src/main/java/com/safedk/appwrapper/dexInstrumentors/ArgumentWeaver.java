package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.iface.instruction.formats.Instruction22c;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.TypeReference;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction21c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction22c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction35c;
import org.jf.dexlib2.immutable.instruction.ImmutableInstruction3rc;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableFieldReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableTypeReference;

import belnodor.dispatch.DexUtils;

/**
 * Fits code taken from a method of a SafeDK replacement class to the method it is woven into.
 * The per-SDK copies of those classes lose their SDK_PACKAGE_NAME and TAG fields, so the code
 * gets these values as constants, and it reaches the class through the SDK's copy when the class
 * is copied per SDK.
 */
public final class ArgumentWeaver {

    private ArgumentWeaver() {
    }

    /**
     * Returns the code with, unless keepFields is set, each read of the SDK_PACKAGE_NAME or TAG
     * field of source's class replaced by a const-string of sdkName or methodKey (the key of the
     * method woven). With suffixed, references to source's class go to its copy for sdkName. Code
     * whose last instruction would fall off its end (code cut short after a call) gets the return
     * of source's return type, the call's result moved into v0. Tries and debug items are kept;
     * every replacement has the size of the instruction it replaces.
     */
    public static ImmutableMethodImplementation weave(MethodImplementation code, Method source, boolean keepFields, String sdkName,
            boolean suffixed, String methodKey) {
        String owner = source.getDefiningClass();
        String copy = suffixed && !sdkName.isEmpty() ? DexUtils.withSuffix(owner, sdkName) : owner;
        List<Instruction> result = new ArrayList<Instruction>();
        for(Instruction insn : code.getInstructions()) {
            Reference ref = insn instanceof ReferenceInstruction ? ((ReferenceInstruction) insn).getReference() : null;
            if(!keepFields && insn.getOpcode() == Opcode.SGET_OBJECT && ((FieldReference) ref).getDefiningClass().equals(owner)) {
                String field = ((FieldReference) ref).getName();
                if(field.equals("SDK_PACKAGE_NAME") || field.equals("TAG")) {
                    result.add(new ImmutableInstruction21c(Opcode.CONST_STRING, ((Instruction21c) insn).getRegisterA(),
                            new ImmutableStringReference(field.equals("TAG") ? methodKey : sdkName)));
                    continue;
                }
            }
            Reference moved = ref == null || copy.equals(owner) ? null : redirect(ref, owner, copy);
            if(moved == null) {
                result.add(insn);
            } else if(insn instanceof Instruction21c) {
                result.add(new ImmutableInstruction21c(insn.getOpcode(), ((Instruction21c) insn).getRegisterA(), moved));
            } else if(insn instanceof Instruction22c) {
                Instruction22c i = (Instruction22c) insn;
                result.add(new ImmutableInstruction22c(i.getOpcode(), i.getRegisterA(), i.getRegisterB(), moved));
            } else if(insn instanceof Instruction35c) {
                Instruction35c i = (Instruction35c) insn;
                result.add(new ImmutableInstruction35c(i.getOpcode(), i.getRegisterCount(), i.getRegisterC(), i.getRegisterD(),
                        i.getRegisterE(), i.getRegisterF(), i.getRegisterG(), moved));
            } else if(insn instanceof Instruction3rc) {
                Instruction3rc i = (Instruction3rc) insn;
                result.add(new ImmutableInstruction3rc(i.getOpcode(), i.getStartRegister(), i.getRegisterCount(), moved));
            } else {
                result.add(insn);
            }
        }
        terminate(result, source.getReturnType());
        return new ImmutableMethodImplementation(code.getRegisterCount(), result, code.getTryBlocks(), code.getDebugItems());
    }

    /** The reference moved from class owner to class copy, or null when it does not name owner. */
    private static Reference redirect(Reference ref, String owner, String copy) {
        if(ref instanceof MethodReference && ((MethodReference) ref).getDefiningClass().equals(owner)) {
            MethodReference m = (MethodReference) ref;
            return new ImmutableMethodReference(copy, m.getName(), m.getParameterTypes(), m.getReturnType());
        }
        if(ref instanceof FieldReference && ((FieldReference) ref).getDefiningClass().equals(owner)) {
            FieldReference f = (FieldReference) ref;
            return new ImmutableFieldReference(copy, f.getName(), f.getType());
        }
        if(ref instanceof TypeReference && ((TypeReference) ref).getType().equals(owner)) {
            return new ImmutableTypeReference(copy);
        }
        return null;
    }

    /** Appends the return of type when the last instruction would run off the end of the code. */
    private static void terminate(List<Instruction> code, String type) {
        Opcode last = code.isEmpty() ? null : code.get(code.size() - 1).getOpcode();
        if(last == null || !last.canContinue() || last.format.isPayloadFormat) {
            return;
        }
        if(type.equals("V")) {
            code.add(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        } else if(last.setsResult()) {
            code.add(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(BaseTransformer.byKind(type, Opcode.MOVE_RESULT_OBJECT, Opcode.MOVE_RESULT_WIDE, Opcode.MOVE_RESULT), 0));
            code.add(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(BaseTransformer.byKind(type, Opcode.RETURN_OBJECT, Opcode.RETURN_WIDE, Opcode.RETURN), 0));
        }
    }
}
