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
 * Wraps the MaxAdView constructors and reports the ad view once the wrapped constructor body has
 * run.
 */
public final class MaxAdViewMethod extends HookedMethodInstrumentor {
    public MaxAdViewMethod(HookTarget hookTarget) {
        super(hookTarget, true);
        this.hookName = "MaxAdView <init>";
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        super.emitHookCall(codeBuilder, methodContext, registerCount);
        // Drops the superclass's return-void so the hook runs on the constructed view.
        codeBuilder.removeLastInstruction();
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Passes (String, View): the label and "this". Slots 3 to 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, methodContext.getFirstRegister(), 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onMaxAdViewCreated", Arrays.asList("Ljava/lang/String;", "Landroid/view/View;"), "V")));
        this.emitReturn(codeBuilder, this.instructionBuilder, "V", 0);
    }
}
