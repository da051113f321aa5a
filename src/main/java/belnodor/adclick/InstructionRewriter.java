/*
 * Base for rewriters that replace one referencing instruction, in a method being instrumented,
 * with a call to a generated static method. create picks the subclass from the instruction kind
 * and the instrumentation targets. Callers then build the replacement with createReplacementMethod
 * and edit the code through rewriteInvoke, which runs beforeInvoke before rewrite. createMethod
 * decides whether the replacement lives in the instrumented class or is registered for a separate
 * generated class, keeping it in generatedMethod in the latter case. copyInstructions copies a
 * method body, turning matching virtual calls into invoke-super.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.BaseTransformer;
import com.safedk.appwrapper.dexInstrumentors.DexInstrumentorRegistry;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;
import com.safedk.appwrapper.dexInstrumentors.InstrumentationContext;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import belnodor.analysis.ClassInfo;
import belnodor.analysis.ClassNameMapper;
import belnodor.analysis.ClassRegistry;
import belnodor.analysis.InstrumentationTarget;
import belnodor.analysis.ReplacementUtils;
import belnodor.analysis.ValueEntry;
import org.jf.dexlib2.builder.instruction.BuilderInstruction35c;
import org.jf.dexlib2.builder.instruction.BuilderInstruction3rc;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.iface.MethodImplementation;
import org.jf.dexlib2.iface.Method;
import belnodor.dispatch.DexUtils;
import org.jf.dexlib2.builder.MutableMethodImplementation;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.iface.instruction.formats.Instruction3rc;
import org.jf.dexlib2.immutable.ImmutableMethodImplementation;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.ReferenceInstruction;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.TypeUtils;

public abstract class InstructionRewriter extends BaseTransformer {
    protected ImmutableInstructionFactory instructionFactory = ImmutableInstructionFactory.INSTANCE;
    protected InstrumentationContext context;
    /**
     * Both fields refer to the same object; the constructor casts it, so the argument must be an
     * InstrumentationContext.
     */
    protected InstrumentContext instrumenter;
    protected String ownerName = null;
    /**
     * Set when the instrumented class is an interface; createMethod then always places generated
     * methods in a separate class.
     */
    private boolean isInterface = false;
    /**
     * Set only when createMethod registers a method elsewhere instead of returning it.
     */
    protected Method generatedMethod = null;

    protected InstructionRewriter(InstrumentContext instrumenter) {
        this.context = (InstrumentationContext) instrumenter;
        this.instrumenter = instrumenter;
        this.isInterface = AccessFlags.INTERFACE.isSet(this.context.classDef.getAccessFlags());
    }

    // picks the rewriter that handles the given instruction, or null if none does
    public static InstructionRewriter create(InstrumentationContext instrumenter, Instruction instruction) {
        MethodReference methodId;
        InstrumentationTarget propertyActions;
        // Only instructions carrying a reference can be rewritten.
        if (!(instruction instanceof ReferenceInstruction)) {
            return null;
        }
        // The intent and URI click hooks are checked first, so they win over every target-based
        // rewriter.
        if (DexUtils.needsIntentClickHook(instruction)) {
            return new IntentClickHook(instrumenter, instruction);
        }
        if (DexUtils.needsUriClickInstrumentor(instruction)) {
            return new UriClickInstrumentor(instrumenter, instruction);
        }
        if (DexUtils.isMethodInvoke(instruction)) {
            methodId = (MethodReference) ((ReferenceInstruction) instruction).getReference();
            propertyActions = getPropertyActions(instrumenter.method, methodId, instrumenter.targets);
            // Targets defined under the special package get a hook at once, skipping the exclusion
            // and constructor-chaining checks below.
            if (propertyActions != null && propertyActions.getDexClass().getDefiningClass().startsWith("Lcom/safedk/android/internal/special/")) {
                if (DexUtils.isConstructorInvoke(instruction)) {
                    return new ProxyInvokeHook(instrumenter, instruction, propertyActions);
                }
                return new GeneratedMethodHook(instrumenter, instruction, propertyActions);
            }
        } else {
            methodId = null;
            propertyActions = null;
        }
        // With no targets, only the click hooks above can produce a rewriter.
        if (!instrumenter.targets.isEmpty()) {
            if (DexUtils.isMethodInvoke(instruction)) {
                if (DexUtils.isConstructorInvoke(instruction)) {
                    if (!ReplacementUtils.getInstance().isExcluded(instrumenter, methodId) && propertyActions != null) {
                        Method currentMethod = instrumenter.method;
                        // Hooks the constructor call unless an <init> is calling an <init> of its
                        // own class and that class is tracked; such constructor chaining is left
                        // as is. A null current method always gets the hook.
                        if ((currentMethod == null || ((methodId.getName().equals("<init>") && currentMethod.getName().equals("<init>") && ReplacementUtils.getInstance().isTrackedClass(methodId.getDefiningClass()) && methodId.getDefiningClass().equals(currentMethod.getDefiningClass())) ? 1 : 0) == 0)) {
                            return new ProxyInvokeHook(instrumenter, instruction, propertyActions);
                        }
                    }
                } else if (propertyActions != null) {
                    return new GeneratedMethodHook(instrumenter, instruction, propertyActions);
                }
            } else if (DexUtils.isFieldAccess(instruction)) {
                FieldReference fieldRef = (FieldReference) ((ReferenceInstruction) instruction).getReference();
                // Field accesses are handled in place and never yield a rewriter.
                ReplacementUtils.getInstance().handleFieldAccess(instrumenter, fieldRef);
            }
        }
        return null;
    }

    /**
     * Final so that beforeInvoke always runs before rewrite; the returned index is the one rewrite
     * hands back.
     */
    public final int rewriteInvoke(MutableMethodImplementation instructionList, int i, Instruction instruction, Method methodDef, String sig, Stack<ValueEntry> stack) {
        beforeInvoke(sig);
        return rewrite(instructionList, i, instruction, methodDef, stack);
    }

    public String resolveAlias(MutableMethodImplementation instructionList, int i) {
        // Returns no alias by default.
        return null;
    }

    protected abstract int rewrite(MutableMethodImplementation instructionList, int i, Instruction instruction, Method methodDef, Stack<ValueEntry> stack);

    protected abstract void beforeInvoke(String sig);

    public abstract Method createReplacementMethod(Instruction instruction, String sig, String alias);

    protected final Method createMethod(String name, String returnType, String ownerClass, List<ImmutableMethodParameter> list, ImmutableMethodImplementation codeAttribute) {
        ClassInfo returnClass = ClassRegistry.getInstance().findClass(DexUtils.toClassName(returnType));
        // The return type is inaccessible only when its package differs from the instrumented
        // class's and the type is known and not public; an unknown type counts as accessible.
        boolean inaccessible = !DexUtils.getPackageName(returnType).equals(DexUtils.getPackageName(this.context.classDef.getType())) && returnClass != null && !returnClass.isPublic();
        String className = this.context.classDef.getType();
        // interfaces and inaccessible return types need the method in a separate generated class
        if (this.isInterface || inaccessible) {
            String mappedName = ClassNameMapper.getInstance().findSdk(DexUtils.toClassName(ownerClass), false);
            // The separate class name joins the instrumented class name with the SDK name mapped
            // for the owner class.
            className = DexInstrumentorRegistry.buildClassName(className, mappedName);
        }
        Method method = new ImmutableMethod(className, name, list, returnType, AccessFlags.PUBLIC.getValue() | AccessFlags.STATIC.getValue(), null, null, codeAttribute);
        if (this.isInterface || inaccessible) {
            this.generatedMethod = method;
            DexInstrumentorRegistry.getInstance().registerMethod(className, method);
            // Returning null tells callers the method was registered elsewhere and must be read
            // from generatedMethod.
            method = null;
        }
        return method;
    }

    public static String resolveName(String outClass, String ownerName) {
        String mappedName = ClassNameMapper.getInstance().findSdk(ownerName, false);
        // A mapped name is returned only when it is non-empty and matches the owner and the given
        // class; every other case gives null.
        if (!mappedName.isEmpty() && ClassNameMapper.getInstance().matches(mappedName, ownerName, DexUtils.toClassName(outClass))) {
            return mappedName;
        }
        return null;
    }

    public final String getOwnerName() {
        return this.ownerName;
    }

    protected static int typeSlots(String type) {
        if (type.equals("V")) {
            return 0;
        }
        // Register slots a value of this type needs: "V" takes 0, "J" or "D" take 2, and "I" or
        // "Ljava/lang/String;" take 1.
        return TypeUtils.isWideType(type) ? 2 : 1;
    }

    // virtual and interface calls to the overridden method become invoke-super calls
    protected final List<Instruction> copyInstructions(MethodImplementation codeAttribute, MethodReference methodId) {
        LinkedList copied = new LinkedList();
        Iterator<Instruction> it = ((Iterable<Instruction>) codeAttribute.getInstructions()).iterator();
        while (it.hasNext()) {
            Instruction next = it.next();
            MethodReference called = null;
            boolean redirect = false;
            // Only the 35c and 3rc forms of invoke-virtual and invoke-interface are examined;
            // every other instruction is copied as is.
            if ((next instanceof Instruction35c) && (next.getOpcode() == Opcode.INVOKE_VIRTUAL || next.getOpcode() == Opcode.INVOKE_INTERFACE)) {
                called = (MethodReference) ((Instruction35c) next).getReference();
            } else if ((next instanceof Instruction3rc) && (next.getOpcode() == Opcode.INVOKE_VIRTUAL_RANGE || next.getOpcode() == Opcode.INVOKE_INTERFACE_RANGE)) {
                called = (MethodReference) ((Instruction3rc) next).getReference();
            }
            // Redirects when the callee's class is a subclass of the target's class and differs
            // from the instrumented method's class. The name and return type must also match;
            // parameters are compared only by count, not by type.
            if (called != null && isSubclassOf(DexUtils.toClassName(called.getDefiningClass()), DexUtils.toClassName(methodId.getDefiningClass())) && !called.getDefiningClass().equals(this.context.method.getDefiningClass()) && called.getName().equals(methodId.getName()) && called.getParameterTypes().size() == methodId.getParameterTypes().size() && called.getReturnType().equals(methodId.getReturnType())) {
                redirect = true;
            }
            if (redirect) {
                if (next instanceof Instruction35c) {
                    Instruction35c invokeInstruction = (Instruction35c) next;
                    // Keeps the registers and swaps in the target method reference, so the call
                    // runs the superclass implementation.
                    next = new BuilderInstruction35c(Opcode.INVOKE_SUPER, invokeInstruction.getRegisterCount(), invokeInstruction.getRegisterC(), invokeInstruction.getRegisterD(), invokeInstruction.getRegisterE(), invokeInstruction.getRegisterF(), invokeInstruction.getRegisterG(), methodId);
                } else if (next instanceof Instruction3rc) {
                    Instruction3rc rangeInstruction = (Instruction3rc) next;
                    next = new BuilderInstruction3rc(Opcode.INVOKE_SUPER_RANGE, rangeInstruction.getStartRegister(), rangeInstruction.getRegisterCount(), methodId);
                }
            }
            // Every instruction is appended in its original order, whether or not it was changed.
            copied.add(next);
        }
        return copied;
    }
}
