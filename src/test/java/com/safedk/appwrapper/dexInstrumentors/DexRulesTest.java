/*
 * Checks three rules the instrumenters rest on: which hook class a callback gets from its name and
 * kind flags, how offsetInstruction moves registers, and how CodeBuilder places the branch that
 * guards a block. Test methods and classes are built in memory with dexlib2's immutable types, so
 * no dex file is read.
 */
package com.safedk.appwrapper.dexInstrumentors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jf.dexlib2.Opcode;
import org.jf.dexlib2.iface.Method;
import org.jf.dexlib2.iface.instruction.Instruction;
import org.jf.dexlib2.iface.instruction.formats.Instruction11x;
import org.jf.dexlib2.iface.instruction.formats.Instruction21t;
import org.jf.dexlib2.iface.instruction.formats.Instruction35c;
import org.jf.dexlib2.immutable.ImmutableClassDef;
import org.jf.dexlib2.immutable.ImmutableMethod;
import org.jf.dexlib2.immutable.ImmutableMethodParameter;
import org.jf.dexlib2.immutable.instruction.ImmutableInstructionFactory;
import org.jf.dexlib2.immutable.reference.ImmutableMethodReference;
import org.jf.dexlib2.immutable.reference.ImmutableStringReference;
import org.junit.Test;

import belnodor.analysis.ClassNameMapper;
import belnodor.component.AbstractHookInstrumenter;
import belnodor.component.ActivityIntentInstrumentor;
import belnodor.component.ServiceBindInstrumentor;
import belnodor.component.WebViewPageFinishedHook;

/**
 * The rules the wrap runs rest on: which hook a method gets, register shifting, branch offsets.
 */
public class DexRulesTest {

    /**
     * Builds a public one-method class in the com.adnet.sdk package; the activity, service and web
     * view client flags go to HookTarget's fourth, fifth and eighth arguments, and the other flags
     * are false.
     */
    private static HookTarget target(String name, List<String> params, boolean activity, boolean service, boolean webViewClient) {
        List<ImmutableMethodParameter> methodParams = new java.util.ArrayList<>();
        for (String p : params) {
            methodParams.add(new ImmutableMethodParameter(p, null, null));
        }
        Method method = new ImmutableMethod("Lcom/adnet/sdk/X;", name, methodParams, "V", 1, null, null, null);
        ImmutableClassDef owner = new ImmutableClassDef("Lcom/adnet/sdk/X;", 1, "Ljava/lang/Object;", null, null, null, null, Arrays.asList(method));
        return new HookTarget(owner, method, "", activity, service, false, false, webViewClient, false, false, false, false, false, false);
    }

    @Test
    public void eachCallbackGetsTheHookOfItsKindAndOthersNone() {
        // ClassNameMapper is a singleton, reset so no mapping loaded by another test affects the
        // choice.
        ClassNameMapper.resetInstance();
        assertTrue(AbstractHookInstrumenter.createFor(target("onCreate", Arrays.asList("Landroid/os/Bundle;"), true, false, false)) instanceof ActivityIntentInstrumentor);
        assertTrue(AbstractHookInstrumenter.createFor(target("onBind", Arrays.asList("Landroid/content/Intent;"), false, true, false)) instanceof ServiceBindInstrumentor);
        assertTrue(AbstractHookInstrumenter.createFor(target("onPageFinished", Arrays.asList("Landroid/webkit/WebView;", "Ljava/lang/String;"), false, false, true)) instanceof WebViewPageFinishedHook);
        // the kind flag decides: an activity's onBind, or a service's onResume, is not hooked
        assertNull(AbstractHookInstrumenter.createFor(target("onBind", Arrays.asList("Landroid/content/Intent;"), true, false, false)));
        assertNull(AbstractHookInstrumenter.createFor(target("onResume", Arrays.asList(), false, true, false)));
    }

    @Test
    public void shiftedInstructionsMoveEveryRegisterTheyUse() {
        // move-result v2 shifted by 3 becomes v5.
        Instruction11x move = (Instruction11x) BaseTransformer.offsetInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction11x(Opcode.MOVE_RESULT, 2), 3);
        assertEquals(5, move.getRegisterA());
        ImmutableMethodReference ref = new ImmutableMethodReference("LA;", "m", Arrays.asList("I", "I"), "V");
        // invoke-static {v0, v1} shifted by 4 becomes {v4, v5} while keeping its register count of
        // 2.
        Instruction35c call = (Instruction35c) BaseTransformer.offsetInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 2, 0, 1, 0, 0, 0, ref), 4);
        assertEquals(4, call.getRegisterC());
        assertEquals(5, call.getRegisterD());
        assertEquals(2, call.getRegisterCount());
    }

    @Test
    public void aGuardedBlockIsJumpedOverFromItsBranch() {
        CodeBuilder code = new CodeBuilder(null);
        // Instructions added between beginBlock and endBlock are collected apart and placed behind
        // one inserted if-nez, so the block runs only when the tested register is zero.
        code.beginBlock();
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction21c(Opcode.CONST_STRING, 0, new ImmutableStringReference("x")));
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction35c(Opcode.INVOKE_STATIC, 1, 0, 0, 0, 0, 0,
                new ImmutableMethodReference("LA;", "m", Arrays.asList("Ljava/lang/String;"), "V")));
        code.endBlock(1);
        Instruction21t branch = (Instruction21t) code.getInstructions().get(0);
        assertEquals(Opcode.IF_NEZ, branch.getOpcode());
        // 2 units of const-string and 3 of invoke, plus the branch's own 2
        assertEquals(7, branch.getCodeOffset());
        // The list holds the branch, the const-string and the invoke.
        assertEquals(3, code.getInstructions().size());
        // instructions after the block go on the main list again
        code.addInstruction(ImmutableInstructionFactory.INSTANCE.makeInstruction10x(Opcode.RETURN_VOID));
        assertEquals(4, code.getInstructions().size());
        // Code size in 16-bit units: branch 2, const-string 2, invoke 3, return-void 1, for 8.
        assertEquals(8, BaseTransformer.getCodeSize(code.getInstructions()));
    }
}
