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
 * Wraps an mraid bridge method taking two Strings (open, expand) and passes its arguments to the
 * CreativeInfoManager method named by bridgeMethod before the superclass code.
 */
public final class WebViewBridgeInstrumentor extends NamedInstrumentor {
    private final String bridgeMethod;

    public WebViewBridgeInstrumentor(HookTarget hookTarget, String hookLabel, String bridgeMethod, boolean ignoredFlag) {
        super(hookTarget, hookLabel, false);
        this.bridgeMethod = bridgeMethod;
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Count 3 passes v0 and the two String arguments after getFirstRegister(), matching
        // (String, String, String). Slots 4 and 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 3, 0, methodContext.getFirstRegister() + 1, methodContext.getFirstRegister() + 2, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", this.bridgeMethod, Arrays.asList("Ljava/lang/String;", "Ljava/lang/String;", "Ljava/lang/String;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
