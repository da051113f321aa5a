package belnodor.component;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.HookTarget;
import com.safedk.appwrapper.dexInstrumentors.MethodContext;

/**
 * Wraps ContentProvider onCreate() and reports the provider before the superclass code.
 */
public final class ContentProviderInstrumentor extends NamedInstrumentor {
    public ContentProviderInstrumentor(HookTarget hookTarget) {
        super(hookTarget, "ContentProvider onCreate");
    }

    @Override
    protected final void emitHookCall(CodeBuilder codeBuilder, MethodContext methodContext, int registerCount) {
        // Relies on the label buildExecution put in v0. Passes (String, ContentProvider); slots
        // 3 to 5 are ignored.
        codeBuilder.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, methodContext.getFirstRegister(), 3, 4, 5, new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", "onContentProviderCreated", Arrays.asList("Ljava/lang/String;", "Landroid/content/ContentProvider;"), "V")));
        super.emitHookCall(codeBuilder, methodContext, registerCount);
    }
}
