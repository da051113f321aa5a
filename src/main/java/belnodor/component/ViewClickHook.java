/*
 * Reports a click to CreativeInfoManager.onViewClicked with the label and the clicked view, then
 * lets the parent class emit its own call sequence.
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

public final class ViewClickHook extends NamedInstrumentor {
    public ViewClickHook(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        // The label is handed to the parent constructor.
        super(hookTarget, hookLabel, false);
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Loads the label into v0 for the report.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Two arguments: v0 and the register after getFirstRegister(), passed where the View is
        // expected. The values 3, 4 and 5 fill unused slots.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, methodContext.getFirstRegister() + 1, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onViewClicked", Arrays.asList("Ljava/lang/String;", "Landroid/view/View;"), "V")));
        // Emitted after the report, so the click is reported ahead of the parent's sequence.
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
