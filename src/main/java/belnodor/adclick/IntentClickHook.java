/*
 * Instruments invokes whose parameters include an android.content.Intent, as given to the
 * superclass constructor. For each such Intent it can emit a call to the static
 * detectAdClick(Intent, String) helper, passing the Intent register and the replacement name.
 * shouldRewrite also stores any found target's method in the inherited wrappedMethod field and
 * reports true, which InvokeHook uses to keep special super calls on their original opcode.
 */
package belnodor.adclick;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;

import java.util.Arrays;

import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.iface.instruction.Instruction;
import belnodor.analysis.ActivityMethodFilter;
import belnodor.analysis.InstrumentationTarget;

/**
 * Reports ad clicks for invokes that take an Intent.
 */
public final class IntentClickHook extends ParamTypeInstrumentor {
    protected IntentClickHook(InstrumentContext context, Instruction insn) {
        super(context, insn, "Landroid/content/Intent;");
    }

    @Override
    protected final boolean shouldRewrite(InstrumentationTarget code) {
        // A non-null target becomes the wrapped method and always answers true; a null target
        // defers to the superclass decision.
        if (code != null) {
            wrappedMethod = code.getDexClass();        
           
            return true;
        }

        return super.shouldRewrite(code);
    }
    
    @Override
    protected final void instrumentParam(CodeBuilder code, int idx) {
        // Only with a replacement name and an activity-start owner
        if (!instrumenter.replacementName.isEmpty() && ActivityMethodFilter.getInstance()
                .isActivityStart(originalMethod.getName())) {
            // Register 0 receives the replacement name as a string constant and becomes the
            // helper's second argument.
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(instrumenter.replacementName)));
            // The register count is 2, so only idx (the Intent) and 0 (the string) are passed, and
            // the trailing 2, 3, 4 are ignored. The helper returns void, so no move-result
            // follows.
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, idx, 0, 2, 3, 4, 
                    new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;", 
                            "detectAdClick", Arrays.asList("Landroid/content/Intent;",
                 "Ljava/lang/String;"), "V")));
        }
    }
}
