package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import belnodor.dex.Opcode;
import belnodor.factory.InstructionBuilder;
import belnodor.format.TypeInstruction;
import belnodor.impl.CodeAttributeImpl;
import belnodor.impl.MethodDefImpl;
import belnodor.instruction.Instruction;
import belnodor.model.MethodDef;
import belnodor.reference.StringReference;
import belnodor.refimpl.StringReferenceImpl;

/**
 * Passes direct methods through unchanged, except <clinit>, whose instructions are copied with
 * string replacements.
 */
final class ClinitRewritingIterator implements Iterator {
	
	private Iterator methodIterator;
	private MethodIterable owner = null;
	
	ClinitRewritingIterator(MethodIterable owner) {
		this.owner = owner;
		methodIterator = owner.owner.classDef.getDirectMethods().iterator();
	}

	public boolean hasNext() {
		
		return methodIterator.hasNext();
	}
	
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object next() {
		
		MethodDef method = (MethodDef)methodIterator.next();
		
		if(!method.getName().equals("<clinit>")) {
			return method;
		}
		
		List<Instruction> instructions = new ArrayList<Instruction>();
		InstructionBuilder ib = InstructionBuilder.factory;

		// Each const-string whose value equals activityNames is replaced by one that loads
		// filteredActivities into the same register. Every other instruction is copied in order.
		for(Instruction inst : (Iterable<Instruction>) method.getCodeAttribute().getInstructions()) {
			if(inst.getOpcode() == Opcode.CONST_STRING) {
				TypeInstruction typed = (TypeInstruction)inst;
				StringReference stringRef = (StringReference)typed.getReference();
				// If activityNames was never set, equals receives null, returns false, and nothing
				// is replaced.
				if(stringRef.getValue().equals(owner.owner.activityNames)) {
					instructions.add(ib.create(Opcode.CONST_STRING, typed.getRegister(), new StringReferenceImpl(owner.owner.filteredActivities)));
					continue;
				}
			}
			instructions.add(inst);
		}

		// The register count, tries and debug info are kept, since each replacement reuses its
		// original register.
		return new MethodDefImpl(method.getAccessFlags(), method.getName(), method.getParameters(), method.getReturnType(), method.getParameterAnnotations(), method.getAnnotations(), new CodeAttributeImpl(method.getCodeAttribute().getRegisterCount(), instructions, method.getCodeAttribute().getTries(), method.getCodeAttribute().getDebugInfo()));
	}
}
