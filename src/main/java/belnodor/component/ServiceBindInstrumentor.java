package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps Service onStartCommand, onHandleIntent and onBind, whose first parameter is the Intent,
 * and reports the service with that Intent before the superclass code.
 */
public final class ServiceBindInstrumentor extends NamedInstrumentor {
    public ServiceBindInstrumentor(HookTarget hookTarget) {
        super(hookTarget, "Service " + hookTarget.method.getName());
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Relies on the label buildExecution put in v0. Passes (String, Service, Intent): "this"
        // and the first parameter; the int arguments of onStartCommand are not passed.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onServiceIntent", Arrays.asList("Ljava/lang/String;", "Landroid/app/Service;", "Landroid/content/Intent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
