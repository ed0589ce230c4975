/*
 * JassFunction that holds a CampaignNatives instance and, on each call, forwards the Jass
 * arguments, global scope and trigger scope unchanged to one of two static CampaignNatives
 * methods. The choice is made by the byte given to the constructor, so one class serves as two
 * different natives, and the target's return value is returned as is.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CampaignNatives$$ExternalSyntheticLambda9 implements JassFunction {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ CampaignNatives f$0;

    public /* synthetic */ CampaignNatives$$ExternalSyntheticLambda9(CampaignNatives campaignNatives, byte b) {
        this.$r8$classId = b;
        this.f$0 = campaignNatives;
    }

    @Override // com.normerel.interpreter.ast.function.JassFunction
    public final JassValue call(List list, GlobalScope globalScope, TriggerExecutionScope triggerExecutionScope) {
        byte b = this.$r8$classId;
        CampaignNatives campaignNatives = this.f$0;
        // Only 0 picks the first target; every other byte value, including negative ones, reaches
        // the default branch.
        switch (b) {
            case 0:
                return CampaignNatives.$r8$lambda$1_FoIFmuBwZcuaLsJMpEYXWdSIw(campaignNatives, list, globalScope, triggerExecutionScope);
            default:
                return CampaignNatives.$r8$lambda$btJUULlbQuF1oFu2CUmJ8goKhk8(campaignNatives, list, globalScope, triggerExecutionScope);
        }
    }
}
