package belnodor.adclick;

import java.util.Arrays;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;

import com.safedk.appwrapper.dexInstrumentors.CodeBuilder;
import com.safedk.appwrapper.dexInstrumentors.InstrumentContext;

import belnodor.analysis.ActivityMethodFilter;

/**
 * Reports ad clicks for launch invokes that take a Uri.
 */
public final class UriClickInstrumentor extends ParamTypeInstrumentor {
    protected UriClickInstrumentor(InstrumentContext context, Instruction insn) {
        super(context, insn, "Landroid/net/Uri;");
    }

    @Override
    protected final void instrumentParam(CodeBuilder code, int idx) {
        // Only with a replacement name and a launch method
        if (!instrumenter.replacementName.isEmpty() && ActivityMethodFilter.getInstance()
                .isLaunchMethod(originalMethod.getName())) {
            // v0 is overwritten with the replacement name, as in IntentClickHook.
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference(instrumenter.replacementName)));
            // The Uri at idx and the name in v0, matching detectAdClick(Uri, String).
            code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, idx, 0, 2, 3, 4,
                    new ImmutableMethodReference("Lcom/safedk/android/analytics/brandsafety/BrandSafetyUtils;",
                            "detectAdClick", Arrays.asList("Landroid/net/Uri;", "Ljava/lang/String;"), "V")));
        }
    }
}
