package belnodor.component;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;
import org.jf.dexlib2.Opcode;
import belnodor.builder.InstructionBuilder;
import belnodor.reference.ConstString;
import belnodor.reference.MethodIdImpl;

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
        codeBuilder.addInstruction(InstructionBuilder.newInstruction21c(Opcode.CONST_STRING, 0, new ConstString(this.methodInfo.hookLabel)));
        // Count 3 passes v0 and the two registers after getFirstRegister(), matching (String,
        // View, MotionEvent). Slots 4 and 5 are ignored.
        codeBuilder.addInstruction(InstructionBuilder.newInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 4, 5, new MethodIdImpl("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "viewOnTouch", Arrays.asList("Ljava/lang/String;", "Landroid/view/View;", "Landroid/view/MotionEvent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
