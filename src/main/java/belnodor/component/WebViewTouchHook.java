/*
 * Reports a WebView touch event to DetectTouchUtils.webViewOnTouch with the label, the view and
 * the event, then lets the parent class emit its own call sequence.
 */
package belnodor.component;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class WebViewTouchHook extends NamedInstrumentor {
    public WebViewTouchHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        // The label is handed to the parent constructor.
        super(hookTarget, hookLabel, false);
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // No label load here: v0 still holds the label that buildExecution set just before
        // emitHookCall. Arguments are v0, getFirstRegister() as the WebView and the next register
        // as the MotionEvent; 3 and 4 fill unused slots.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister(), methodContext.getFirstRegister() + 1, 3, 4, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/DetectTouchUtils;", "webViewOnTouch", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/view/MotionEvent;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
