/*
 * Turns a captured call into a Supplier whose get runs it and returns the result, so the value is
 * produced only when get is called. For selectors 0 to 5 the four slots hold a Jass function, its
 * argument list, the global scope and the trigger scope, in that order. The default branch instead
 * reads them as an EffectNatives, a string, a widget and another string. Nothing is evaluated or
 * checked at construction, so all work and any cast failure happen on get.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;

import java.util.List;
import java.util.function.Supplier;

public final class FrameNativesSupplier implements Supplier {
    // selects which target the supplier calls with the captured values
    public final byte classId;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    @Override
    public final Object get() {
        // Selector 3, for example, calls CommonNatives.callFunctionInThread and selector 0 the
        // FrameNatives method of the same name; bytes 6 and above, or negative, take the default
        // EffectNatives path.
        switch (this.classId) {
            case (byte) 0:
                return FrameNatives.callFunctionInThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            case (byte) 1:
                return CampaignNatives.createOnCampaignThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            case (byte) 2:
                return CampaignNatives.createTutorialThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            case (byte) 3:
                return CommonNatives.callFunctionInThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            case (byte) 4:
                return ReforgedEffectNatives.createSpawnImpactEffectAtPosLoyalThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            case (byte) 5:
                return ReforgedMiscNatives.createTimerStartThread((JassFunction) this.first, (List) this.second, (GlobalScope) this.third, (TriggerExecutionScope) this.fourth);
            default:
                return EffectNatives.createExecuteMoveFunctionThread((EffectNatives) this.first, (String) this.second, (CWidget) this.third, (String) this.fourth);
        }
    }

    public FrameNativesSupplier(Object obj, Object obj2, Object obj3, Object obj4, byte b) {
        this.classId = b;
        this.first = obj;
        this.second = obj2;
        this.third = obj3;
        this.fourth = obj4;
    }
}
