/*
 * Forwards a JassFunction call to one of six static helpers on TriggerNatives, picked by a byte
 * fixed at construction; it holds only a TriggerNatives instance, which each helper receives
 * before the argument list and the two scopes.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class TriggerNativesDispatcher16 implements JassFunction {
    /**
     * 0 to 4 pick their own helper; any other byte, negative ones included, uses the default.
     */
    public final byte classId;
    /**
     * Passed first to every helper; no handle type is kept here, unlike the other dispatchers.
     */
    public final TriggerNatives natives;

    public TriggerNativesDispatcher16(TriggerNatives triggerNatives, byte b) {
        this.classId = b;
        this.natives = triggerNatives;
    }

    @Override
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        switch (this.classId) {
            case (byte) 0:
                return TriggerNatives.$r8$lambda$7nP4_DoqvECQ2jByHdgRdj0PCOo(this.natives, list, globalScope,
                        triggerExecutionScope);
            case (byte) 1:
                return TriggerNatives.$r8$lambda$RXROWfjoAmevMPRG7vrvm1S5uE8(this.natives, list, globalScope,
                        triggerExecutionScope);
            case (byte) 2:
                return TriggerNatives.$r8$lambda$jNusHPM0y7bfpmin2_JgTViHcEA(this.natives, list, globalScope,
                        triggerExecutionScope);
            case (byte) 3:
                return TriggerNatives.$r8$lambda$mB8JU0MrRcx_kPSU_Amn7j4wE_U(this.natives, list, globalScope,
                        triggerExecutionScope);
            case (byte) 4:
                return TriggerNatives.$r8$lambda$cwRQt9MH4Mi9_FENZ5sHxlJ7XIU(this.natives, list, globalScope,
                        triggerExecutionScope);
            // Byte 5 and every out-of-range byte, such as 9 or -1, end up here.
            default:
                return TriggerNatives.$r8$lambda$DJvwbF7Vx1rN8BaeZIU94O1LOx4(this.natives, list, globalScope,
                        triggerExecutionScope);
        }
    }
}
