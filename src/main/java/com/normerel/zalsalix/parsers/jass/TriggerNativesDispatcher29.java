/*
 * Adapts sixteen static helpers to JassFunction, picking one by a byte fixed at construction. It
 * forwards a HandleJassType and a HandleIdAllocator ahead of the argument list and both scopes.
 * Unlike the other dispatchers, its targets span two classes: selectors 0 to 7 call helpers on
 * TriggerNatives, while 8 and above call helpers on Jass2.ConfigEnvironment. The helper's
 * JassValue is returned unchanged, and the final fields keep each instance bound to one helper.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.HandleJassType;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.HandleIdAllocator;

import java.util.List;

public final class TriggerNativesDispatcher29 implements JassFunction {
    /**
     * 0 to 14 each pick a distinct helper; any other byte, negative values included, falls to the
     * default on Jass2.ConfigEnvironment.
     */
    public final byte classId;
    /**
     * Handed to every helper as its second argument; stored without a null check.
     */
    public final HandleIdAllocator allocator;
    /**
     * Handed to every helper as its first argument.
     */
    public final HandleJassType type;

    /**
     * Takes the type before the allocator, matching the order the helpers receive them; the
     * selector byte comes last.
     */
    public TriggerNativesDispatcher29(HandleJassType handleJassType, HandleIdAllocator handleIdAllocator,
            byte b) {
        this.classId = b;
        this.type = handleJassType;
        this.allocator = handleIdAllocator;
    }

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // All cases share one argument order, type, allocator, list, globalScope,
        // triggerExecutionScope, so adding a case means writing a helper with that same signature.
        switch (this.classId) {
            case (byte) 0:
                return TriggerNatives.$r8$lambda$DHOEL8pvRVtlE8p4lfh6krkKR1U(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 1:
                return TriggerNatives.$r8$lambda$t_qrFFlLo2CJ7SQiLt5xSyTj1R0(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 2:
                return TriggerNatives.$r8$lambda$XISayr3TTwYfmpbi90eoP6ybFLg(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 3:
                return TriggerNatives.$r8$lambda$xtdU3DhDlW6TY1IaBbCydKTxBMk(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 4:
                return TriggerNatives.$r8$lambda$kL3EwzRKV2ILpczh3mMVZxpFvp0(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 5:
                return TriggerNatives.$r8$lambda$T1oAymE2fBtEZ7uRyGYkd0ornO8(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 6:
                return TriggerNatives.$r8$lambda$otTiBBr_8uSvch7LdYHUfvdPfLY(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 7:
                return TriggerNatives.$r8$lambda$IPJatICMX_VVPhQ7BEAuNgruk70(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            // From here on the target class changes to Jass2.ConfigEnvironment; bytes 8 to 14 and
            // the default all land there, so a selector of 8, for example, never reaches
            // TriggerNatives.
            case (byte) 8:
                return Jass2.ConfigEnvironment.$r8$lambda$j8Z9reLJtxUM8TZWOIzIVCtVI7U(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 9:
                return Jass2.ConfigEnvironment.$r8$lambda$qsNtx4C6eByQkk0qcLM_jDatt54(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 10:
                return Jass2.ConfigEnvironment.$r8$lambda$Qcd0bSX7JiNyxHtoLpv_5A1YxO4(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 11:
                return Jass2.ConfigEnvironment.$r8$lambda$VEGqsr8WtwiNlmqmwqxC6FRWVnU(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 12:
                return Jass2.ConfigEnvironment.$r8$lambda$3ORJ8jscgNzH91DF82AvWGV12fA(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 13:
                return Jass2.ConfigEnvironment.$r8$lambda$l6YWT2HJ_2RH0COnR_xJf33UQt8(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            case (byte) 14:
                return Jass2.ConfigEnvironment.$r8$lambda$qOuQAXJZ436qE1QMubApULqX4zc(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
            // Reached for byte 15 and for every value outside 0 to 14, such as 20 or -3.
            default:
                return Jass2.ConfigEnvironment.$r8$lambda$_KPtBUU9L70H7hX_N7v8vG4OJKg(this.type, this.allocator, list,
                        globalScope, triggerExecutionScope);
        }
    }
}
