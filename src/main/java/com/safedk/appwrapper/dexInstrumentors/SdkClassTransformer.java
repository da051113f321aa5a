/*
 * Rebuilds an SDK class with a filtered, partly rewritten method list, keeping its fields and
 * other attributes. Some methods found by name get a two-instruction body that returns a string
 * from WrapperProperties. Methods carrying the Api annotation are dropped, kept or renamed
 * depending on stripEntityServer. transform walks original.getMethods once and collects the result
 * in order.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.safedk.appwrapper.WrapperProperties;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.iface.Annotation;
import org.jf.dexlib2.iface.AnnotationElement;
import org.jf.dexlib2.iface.ClassDef;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.iface.value.BooleanEncodedValue;
import org.jf.dexlib2.iface.value.StringEncodedValue;

public final class SdkClassTransformer extends BaseTransformer{
	
	private ClassDef original = null;
	
	private ImmutableInstructionFactory instructions = ImmutableInstructionFactory.INSTANCE;
	
	public SdkClassTransformer(ClassDef original) {
		super();
		this.original = original;
	}

	public final ClassDef transform(boolean changeConfig, boolean stripEntityServer) {
		
		List<Method> methods = null;
		
		methods = new ArrayList<Method>();

		for(Method method : (Iterable<Method>) original.getMethods()) {
			Method methodCopy = method;
			
			boolean skip = false;
			
			// The URL-prefix and default-config overrides apply only with changeConfig; getSdkKey
			// below is handled either way.
			if(changeConfig) {
				if(method.getName().equals("extractUrlPrefix")) {
					MethodImplementation attr = null;
					// With the property unset, attr stays null and injectCode returns the method
					// unchanged. Either way the method is added and skips the annotation checks.
					String serverUrl = WrapperProperties.getInstance().getProperty("server_url");
					if(serverUrl != null) {
						CodeBuilder cb = new CodeBuilder(original);
						// Register 0 receives the property string and is returned, which is why
						// the implementation declares a single register.
						cb.addInstruction(instructions.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(serverUrl)));
						cb.addInstruction(instructions.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
						attr = new ImmutableMethodImplementation(1, cb.getInstructions(), null, null);
					}
					methodCopy = injectCode(method, attr);
					methods.add(methodCopy);
					continue;
				} else if(method.getName().equals("getDefaultConfig")) {
					MethodImplementation attr = null;
					String configPrefix = WrapperProperties.getInstance().getProperty("config_prefix");
					if(configPrefix != null) {
						CodeBuilder cb = new CodeBuilder(original);
						cb.addInstruction(instructions.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(configPrefix)));
						cb.addInstruction(instructions.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
						attr = new ImmutableMethodImplementation(1, cb.getInstructions(), null, null);
					}
					methodCopy = injectCode(method, attr);
					methods.add(methodCopy);
					continue;
				}
			}
			if(method.getName().equals("getSdkKey")) {
				MethodImplementation attr = null;
				String sdkKey = WrapperProperties.getInstance().getProperty("max_sdk_key");
				if(sdkKey != null) {
					CodeBuilder cb = new CodeBuilder(original);
					cb.addInstruction(instructions.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(sdkKey)));
					cb.addInstruction(instructions.makeInstruction11x(Opcode.RETURN_OBJECT, 0));
					attr = new ImmutableMethodImplementation(1, cb.getInstructions(), null, null);
				}
				methodCopy = injectCode(method, attr);
				methods.add(methodCopy);
				continue;
			}
			
			for(Annotation annotation : (Set<Annotation>) method.getAnnotations()) {
				if(annotation.getType().equals("Lcom/safedk/android/utils/annotations/Api;")) {
					for(AnnotationElement element : (Set<AnnotationElement>) annotation.getElements()) {
						// The premium value is cast to BooleanEncodedValue, so a premium element of
						// another kind throws ClassCastException.
						if(element.getName().equals("premium") && ((BooleanEncodedValue)element.getValue()).getValue()) {
							// A premium Api method is dropped only when stripping. Without
							// stripping it is kept, unless it also has a name element.
							if(stripEntityServer) skip = true;
						}
						if(element.getName().equals("name")) {
							// A named Api method is dropped when not stripping. When stripping, it
							// is kept under the name from the annotation: for example, an element
							// name="load" renames the copy to load, and its annotations stay
							// attached. If the method is also premium, skip is already true and
							// the renamed copy is discarded.
							if(!stripEntityServer) skip = true;
							else {
								methodCopy = new ImmutableMethod(methodCopy.getDefiningClass(),
										((StringEncodedValue)element.getValue()).getValue(),
										methodCopy.getParameters(),
										methodCopy.getReturnType(),
										methodCopy.getAccessFlags(),
										methodCopy.getAnnotations(), null,
										methodCopy.getImplementation());
							}
						}
					}
				}
			}
			
			if(!skip) {
				methods.add(methodCopy);
			}
		}
		
		// Fields are passed through as the original's combined field set; only the methods differ.
		ClassDef result = new ImmutableClassDef(original.getType(), original.getAccessFlags(), original.getSuperclass(), original.getInterfaces(), original.getSourceFile(), original.getAnnotations(), original.getFields(), methods);
		
		return result;
		
	}

	private static Method injectCode(Method method, MethodImplementation attr) {
		
		// A null implementation means there is nothing to inject, so the method is kept unmodified
		// and the preconditions are not checked.
		if(attr == null) {
			return method;
		}
		
		MethodPreconditions.check(method);
		
		// Signature, flags and annotations are copied; only the implementation changes.
		return new ImmutableMethod(method.getDefiningClass(), method.getName(), method.getParameters(), method.getReturnType(), method.getAccessFlags(), method.getAnnotations(), null, attr);
	}
}
