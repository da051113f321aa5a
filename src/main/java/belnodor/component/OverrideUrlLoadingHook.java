/*
 * Rewrites a WebView URL-override callback. After the parent's code runs, the boolean result in v2
 * is reported to CreativeInfoManager.onOverrideUrlLoading together with the label, the view and
 * the URL, then returned.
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

public final class OverrideUrlLoadingHook extends HookedMethodInstrumentor {
    public OverrideUrlLoadingHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, false);
        // Becomes the hook name that buildExecution records in the weaving report.
        this.hookName = hookLabel;
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        super.emitHookCall(codeBuilder, methodContext, registerCount);
        // Drops the last instruction the parent emitted, so the report goes in before a freshly
        // emitted return.
        codeBuilder.removeLastInstruction();
        // Reloads the label into v0 as the report's first argument.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        ImmutableMethodReference hookMethod = new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onOverrideUrlLoading", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;", "Z"), "V");
        // Four arguments: the label in v0, the two registers after getFirstRegister() as WebView
        // and URL, and v2 as the boolean. The trailing 5 fills an unused slot.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 4, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 2, 5, hookMethod));
        // Returns v2 as the callback's boolean result.
        this.emitReturn(codeBuilder, this.instructionBuilder, "Z", 2);
    }
}
