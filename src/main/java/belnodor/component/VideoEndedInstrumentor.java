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
 * Wraps the video callbacks (onVideoComplete, onSkippedVideo) of mediation adapter listeners and
 * reports the end of the video with the listener before the superclass code.
 */
public final class VideoEndedInstrumentor extends NamedInstrumentor {
    public VideoEndedInstrumentor(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, hookLabel, false);
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Passes (String, Object): the label and the listener in "this". The callbacks' own
        // parameters are not passed, so any signature works. Slots 3 to 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, methodContext.getFirstRegister(), 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoEnded", Arrays.asList("Ljava/lang/String;", "Ljava/lang/Object;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
