package belnodor.component;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;
import org.jf.dexlib2.Opcode;
import belnodor.builder.InstructionBuilder;
import belnodor.reference.MethodIdImpl;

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
        codeBuilder.addInstruction(InstructionBuilder.newInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 1, 3, 4, new MethodIdImpl("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onActivityNewIntent", Arrays.asList("Ljava/lang/String;", "Landroid/app/Activity;", "Landroid/content/Intent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
