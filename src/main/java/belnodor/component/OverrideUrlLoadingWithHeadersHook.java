/*
 * Rewrites the request-object variant of the WebView URL-override callback. After the parent's
 * code runs, the boolean in v2 is reported to CreativeInfoManager.onOverrideUrlLoadingWithHeaders
 * with the label, the view and the WebResourceRequest, then returned.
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

public final class OverrideUrlLoadingWithHeadersHook extends HookedMethodInstrumentor {
    public OverrideUrlLoadingWithHeadersHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, false);
        // Becomes the hook name that buildExecution records in the weaving report.
        this.hookName = hookLabel;
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        super.emitHookCall(codeBuilder, methodContext, registerCount);
        // Drops the parent's final instruction, so the report precedes a freshly emitted return.
        codeBuilder.removeLastInstruction();
        // Reloads the label into v0 as the report's first argument.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        ImmutableMethodReference hookMethod = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onOverrideUrlLoadingWithHeaders", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Landroid/webkit/WebResourceRequest;", "Z"), "V");
        // Label in v0, the two registers after getFirstRegister() as WebView and
        // WebResourceRequest, and v2 as the boolean; the trailing 5 is unused.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 2, 5, hookMethod));
        // Returns v2 as the boolean result.
        this.emitReturn(codeBuilder, this.instructionBuilder, "Z", 2);
    }
}
