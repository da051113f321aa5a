/*
 * Reports the response of the request-object interception callback to
 * CreativeInfoManager.onWebViewResponseWithHeaders. The report receives the label, the view, the
 * WebResourceRequest and a response, and the callback then returns whatever the report method
 * gives back.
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

public final class ShouldInterceptRequestWithHeadersHook extends HookedMethodInstrumentor {
    public ShouldInterceptRequestWithHeadersHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, false);
        // Becomes the hook name that buildExecution records in the weaving report.
        this.hookName = hookLabel;
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        super.emitHookCall(codeBuilder, methodContext, registerCount);
        // Removes the parent's final instruction, so the report follows the parent's remaining
        // code.
        codeBuilder.removeLastInstruction();
        // Reloads the label into v0 as the report's first argument.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        ImmutableMethodReference hookMethod = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onWebViewResponseWithHeaders", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Landroid/webkit/WebResourceResponse;"), "Landroid/webkit/WebResourceResponse;");
        // Arguments are v0, the two registers after getFirstRegister() as WebView and
        // WebResourceRequest, and v3 as the response, not v2.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 2, 3, hookMethod));
        // The WebResourceResponse returned by the report is moved into v1, and the next
        // instruction returns it as the callback's result.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT_OBJECT, 1));
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.RETURN_OBJECT, 1));
        this.emitInvoke(codeBuilder, hookMethod, this.instructionBuilder, 1, true);
    }
}
