/*
 * Reports a WebView resource load to CreativeInfoManager.onResourceLoaded with the label, the view
 * and the resource URL, then lets the parent class emit its own call sequence.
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

public final class WebViewLoadResourceHook extends NamedInstrumentor {
    public WebViewLoadResourceHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        // The label is handed to the parent constructor.
        super(hookTarget, hookLabel, false);
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Loads the label into v0 for the report.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Three arguments: v0, then the two registers after getFirstRegister() as WebView and URL
        // string. The values 4 and 5 fill unused slots.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onResourceLoaded", Arrays.asList("Ljava/lang/String;", "Landroid/webkit/WebView;", "Ljava/lang/String;"), "V")));
        // Emitted after the report, so the load is reported ahead of the parent's sequence.
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
