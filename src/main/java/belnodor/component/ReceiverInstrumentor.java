package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps BroadcastReceiver onReceive(Context, Intent) and reports the receiver with the received
 * Intent before the superclass code.
 */
public final class ReceiverInstrumentor extends NamedInstrumentor {
    public ReceiverInstrumentor(HookTarget hookTarget) {
        super(hookTarget, "BroadcastReceiver onReceive");
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Relies on the label buildExecution put in v0. Passes (String, BroadcastReceiver,
        // Intent): "this" and the second parameter, skipping the Context. Slots 3 and 4 are
        // ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 2, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onReceiverIntent", Arrays.asList("Ljava/lang/String;", "Landroid/content/BroadcastReceiver;", "Landroid/content/Intent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
