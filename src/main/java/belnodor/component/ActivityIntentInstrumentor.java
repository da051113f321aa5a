package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps Activity onCreate(Bundle) and reports the activity with the Intent that started it,
 * before the superclass code.
 */
public final class ActivityIntentInstrumentor extends NamedInstrumentor {
    public ActivityIntentInstrumentor(HookTarget hookTarget) {
        super(hookTarget, "Activity onCreate");
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // getIntent() on "this" puts the starting Intent in v1; v0 still holds the label from
        // buildExecution.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_VIRTUAL, 1, methodContext.getFirstRegister(), 0, 0, 0, 0, new ImmutableMethodReference("Landroid/app/Activity;", "getIntent", Arrays.<String>asList(), "Landroid/content/Intent;")));
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        // Passes (String, Activity, Intent): label, "this" and the Intent in v1. Slots 3 and 4 are
        // ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onActivityCreated", Arrays.asList("Ljava/lang/String;", "Landroid/app/Activity;", "Landroid/content/Intent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
