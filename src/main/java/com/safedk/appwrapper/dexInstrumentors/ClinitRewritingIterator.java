/*
 * Yields a class's direct methods, rewriting only <clinit>. Each const-string whose literal equals
 * the wrapper's captured activityNames is replaced by one that loads filteredActivities into the
 * same register. It depends on ActivityAnnotationIterator having already set those strings; while
 * activityNames is still null nothing matches, and the initializer is copied as it is.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.iface.instruction.formats.Instruction21c;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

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
		
		Method method = (Method)methodIterator.next();
		
		if(!method.getName().equals("<clinit>")) {
			return method;
		}
		
		List<Instruction> instructions = new ArrayList<Instruction>();
		ImmutableInstructionFactory ib = ImmutableInstructionFactory.INSTANCE;

		for(Instruction inst : (Iterable<Instruction>) method.getImplementation().getInstructions()) {
			// Only the 21c form is matched. Swapping one const-string for another of the same
			// format keeps instruction sizes, so branch targets and the try-block ranges reused
			// below stay valid.
			if(inst.getOpcode() == Opcode.CONST_STRING) {
				Instruction21c typed = (Instruction21c)inst;
				StringReference stringRef = (StringReference)typed.getReference();
				if(stringRef.getString().equals(owner.owner.activityNames)) {
					instructions.add(ib.makeInstruction21c(Opcode.CONST_STRING, typed.getRegisterA(), new ImmutableStringReference(owner.owner.filteredActivities)));
					continue;
				}
			}
			instructions.add(inst);
		}

		// Register count, try blocks and debug items are carried over unchanged from the original
		// implementation.
		return new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(), method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null, new ImmutableMethodImplementation(method.getImplementation().getRegisterCount(), instructions, method.getImplementation().getTryBlocks(), method.getImplementation().getDebugItems()));
	}
}
