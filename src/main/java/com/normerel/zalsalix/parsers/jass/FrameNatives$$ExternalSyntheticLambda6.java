/*
 * Wraps fifteen static FrameNatives methods behind one JassFunction type, so each registered
 * native can be an instance that differs only in its byte tag. On each call, the tag picks a
 * target, and that target receives the held FrameNatives instance plus the argument list and both
 * scopes unchanged. Whatever the target returns, including null, is passed straight back to the
 * caller.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final /* synthetic */ class FrameNatives$$ExternalSyntheticLambda6 implements JassFunction {
    /**
     * The tag is fixed at construction and never changes, so every call on one instance reaches
     * the same target; it is not range-checked, and values 0 to 13 select their own case.
     */
    public final /* synthetic */ byte $r8$classId;
    /**
     * Passed as the first argument to every target, giving each native access to the same
     * FrameNatives state.
     */
    public final /* synthetic */ FrameNatives f$0;

    /**
     * Arguments come as (instance, tag), the reverse of the field order, and any byte is accepted.
     */
    public /* synthetic */ FrameNatives$$ExternalSyntheticLambda6(FrameNatives frameNatives, byte b) {
        this.$r8$classId = b;
        this.f$0 = frameNatives;
    }

    @Override // com.normerel.interpreter.ast.function.JassFunction
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        // For example, a tag of 3 calls $r8$lambda$VzlD_OK7BH_lLW3uTqFEMhMWqIQ with f$0, list,
        // globalScope and triggerExecutionScope.
        switch (this.$r8$classId) {
            case 0:
                return FrameNatives.$r8$lambda$8Hl__XdRlNhSTCmQ3R5JM9qlutk(this.f$0, list, globalScope, triggerExecutionScope);
            case 1:
                return FrameNatives.$r8$lambda$DRa3ATt_nJ8ldEr1CpqzkpcwdUw(this.f$0, list, globalScope, triggerExecutionScope);
            case 2:
                return FrameNatives.$r8$lambda$VCq3Oa_eVh4cj99HNegl7G3VBsc(this.f$0, list, globalScope, triggerExecutionScope);
            case 3:
                return FrameNatives.$r8$lambda$VzlD_OK7BH_lLW3uTqFEMhMWqIQ(this.f$0, list, globalScope, triggerExecutionScope);
            case 4:
                return FrameNatives.$r8$lambda$xwrfN39x_2LQSzTsCNA9aMcgHEU(this.f$0, list, globalScope, triggerExecutionScope);
            case 5:
                return FrameNatives.$r8$lambda$Rr0XmmoaR64_1u4TyYwPuxI0ZJg(this.f$0, list, globalScope, triggerExecutionScope);
            case 6:
                return FrameNatives.$r8$lambda$Jobyn2k8ctWV5sEVrvF4HGiVB90(this.f$0, list, globalScope, triggerExecutionScope);
            case 7:
                return FrameNatives.$r8$lambda$YPvXACuRzzKJS4xXZPmHNZR7a8Y(this.f$0, list, globalScope, triggerExecutionScope);
            case 8:
                return FrameNatives.$r8$lambda$18h20VRPTPZBB5Gf8kI92XPHBxQ(this.f$0, list, globalScope, triggerExecutionScope);
            case 9:
                return FrameNatives.$r8$lambda$N9S3s44k3aIZmBp04AErkzCeQqQ(this.f$0, list, globalScope, triggerExecutionScope);
            case 10:
                return FrameNatives.$r8$lambda$B5k0aiGUO1deYcAs1iYY9r60vBo(this.f$0, list, globalScope, triggerExecutionScope);
            case 11:
                return FrameNatives.$r8$lambda$WlCCvYKwovJjMrBbeVvGfe7tSN0(this.f$0, list, globalScope, triggerExecutionScope);
            case 12:
                return FrameNatives.$r8$lambda$PYHjNe6kk7qrOCh_xygC_Tx0Oz8(this.f$0, list, globalScope, triggerExecutionScope);
            case 13:
                return FrameNatives.$r8$lambda$UPMqXNkXH_sjCBQzOO7M5AagJzM(this.f$0, list, globalScope, triggerExecutionScope);
            // Catches 14 and every other byte, including negative ones such as -1, so an
            // unexpected tag silently reaches this target rather than failing.
            default:
                return FrameNatives.$r8$lambda$Z2lHRcLkThDH73hLyExgierBvf4(this.f$0, list, globalScope, triggerExecutionScope);
        }
    }
}
