/*
 * Reports the response of a WebView request-interception callback to
 * CreativeInfoManager.onWebViewResponse. The report receives the label, the view, the URL and the
 * response held in v2, and returns a WebResourceResponse.
 */
package belnodor.component;

import java.util.Arrays;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

public final class ShouldInterceptRequestHook extends HookedMethodInstrumentor {
    public ShouldInterceptRequestHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, false);
        // Becomes the hook name that buildExecution records in the weaving report.
        this.hookName = hookLabel;
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        super.emitHookCall(codeBuilder, methodContext, registerCount);
        // Removes the parent's final instruction, so the report call follows the parent's
        // remaining code.
        codeBuilder.removeLastInstruction();
        // Reloads the label into v0 as the report's first argument.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        ImmutableMethodReference hookMethod = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onWebViewResponse", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;", "Landroid/webkit/WebResourceResponse;"), "Landroid/webkit/WebResourceResponse;");
        // Only four slots are read: v0, the two registers after getFirstRegister(), and v2 as the
        // response; the trailing 5 is unused.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 2, 5, hookMethod));
        // Unlike the URL-override hooks, what follows the report is left to emitInvoke, given v2
        // and the true flag.
        this.emitInvoke(codeBuilder, hookMethod, this.instructionBuilder, 2, true);
    }
}
