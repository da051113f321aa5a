package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps Activity onNewIntent(Intent) and reports the activity with its new Intent before the
 * superclass code.
 */
public final class ActivityReferenceInstrumentor extends NamedInstrumentor {
    public ActivityReferenceInstrumentor(HookTarget hookTarget) {
        super(hookTarget, "Activity onNewIntent");
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Relies on the label buildExecution put in v0. Passes (String, Activity, Intent): "this"
        // and the register after it. Slots 3 and 4 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onActivityNewIntent", Arrays.asList("Ljava/lang/String;", "Landroid/app/Activity;", "Landroid/content/Intent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
