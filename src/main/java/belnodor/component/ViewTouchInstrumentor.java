package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps onTouch of View.OnTouchListener; createFor picks it only for methods from the listed ad
 * SDK packages.
 */
public final class ViewTouchInstrumentor extends NamedInstrumentor {
    public ViewTouchInstrumentor(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, hookLabel, false);
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Count 3 passes v0 and the two registers after getFirstRegister(), matching (String,
        // View, MotionEvent). Slots 4 and 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "viewOnTouch", Arrays.asList("Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
