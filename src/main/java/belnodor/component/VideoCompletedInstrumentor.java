/*
 * Emits the hook code for a wrapped onCompletion(MediaPlayer). It first loads the hook label into
 * v0, then calls CreativeInfoManager.onVideoCompleted with that label and the player, and only
 * then lets NamedInstrumentor append its own hook instructions. The label is fixed when the
 * instrumentor is built, and v0 is the only register written here.
 */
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
 * Wraps MediaPlayer.OnCompletionListener onCompletion(MediaPlayer) and reports the completed
 * video before the superclass code.
 */
public final class VideoCompletedInstrumentor extends NamedInstrumentor {
    public VideoCompletedInstrumentor(HookTarget hookTarget, String hookLabel, boolean ignoredFlag) {
        super(hookTarget, hookLabel, false);
    }

    @Override
    public final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Overwrites v0 with the label, so whatever v0 held is lost; the invoke below reads v0 as
        // its first argument, so this order must stay.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(this.methodInfo.hookLabel)));
        // Passes (String, MediaPlayer): the label and the register after getFirstRegister().
        // Slots 3 to 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, methodContext.getFirstRegister() + 1, 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/creatives/CreativeInfoManager;", "onVideoCompleted", Arrays.asList("Ljava/lang/String;", "Landroid/media/MediaPlayer;"), "V")));
        // Called last so that the superclass's instructions follow the report call in the emitted
        // code.
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
