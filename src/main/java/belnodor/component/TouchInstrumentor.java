package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps Activity dispatchTouchEvent(MotionEvent) and passes each touch to the DetectTouchUtils
 * method named by touchMethod before the superclass code.
 */
public final class TouchInstrumentor extends NamedInstrumentor {
    private final String touchMethod;

    public TouchInstrumentor(HookTarget hookTarget, String hookLabel, boolean ignoredFlag, String touchMethod) {
        super(hookTarget, hookLabel, false);
        this.touchMethod = touchMethod;
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Relies on the label buildExecution put in v0. Passes (String, Activity, MotionEvent):
        // "this" and the event after it. Slots 3 and 4 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", this.touchMethod, Arrays.asList("Ljava/lang/String;", "Landroid/app/Activity;", "Landroid/view/MotionEvent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
