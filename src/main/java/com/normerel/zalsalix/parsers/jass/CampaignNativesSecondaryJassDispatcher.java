/*
 * Forwards interpreter calls on a JassFunction to one of thirty static CampaignNatives methods,
 * the choice fixed by classId when the instance is built. Each call hands over the captured
 * CampaignNatives followed by the arguments list, GlobalScope and TriggerExecutionScope exactly as
 * received, and returns the target's JassValue unchanged. It has the same shape as
 * CampaignNativesJassDispatcher but a separate set of targets, so id 0 here and id 0 there reach
 * different methods, and an id means something only together with the class that holds it.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.interpreter.ast.function.JassFunction;
import com.normerel.interpreter.ast.scope.GlobalScope;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.JassValue;

import java.util.List;

public final class CampaignNativesSecondaryJassDispatcher implements JassFunction {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    /**
     * Shared by every target this instance can reach; being final, it cannot be swapped after
     * construction.
     */
    public final CampaignNatives natives;

    /**
     * Stores both values without checks, so any byte is accepted and only decides a branch later,
     * in call.
     */
    public CampaignNativesSecondaryJassDispatcher(final CampaignNatives natives, final byte classId) {
        this.classId = classId;
        this.natives = natives;
    }

    /**
     * Nothing is caught here; any exception from the target propagates to whoever invoked call.
     */
    @Override
    public final JassValue call(final List arguments, final GlobalScope globals,
            final TriggerExecutionScope triggerScope) {
        // classId is promoted to int for the switch, and ids 0 to 28 each map to one listed
        // method. With classId 10 the call goes to $r8$lambda$D6fV_MGo416HLBdxsbAPrIuRgsU;
        // renumbering cases would send existing ids to different targets.
        switch (classId) {
        case 0:
            return CampaignNatives.$r8$lambda$6VH7d6FdUYxFw5aP58Va1NwSRpM(natives, arguments, globals, triggerScope);
        case 1:
            return CampaignNatives.$r8$lambda$BG5OhUT6OmMp_Kung_fcWdejgZw(natives, arguments, globals, triggerScope);
        case 2:
            return CampaignNatives.$r8$lambda$PmRbUT5H8z7CSuhB1wYnHk1pIoE(natives, arguments, globals, triggerScope);
        case 3:
            return CampaignNatives.$r8$lambda$PXDxGQ_CsE7Rj5mEQB7j53BItGw(natives, arguments, globals, triggerScope);
        case 4:
            return CampaignNatives.$r8$lambda$f12PkBJnrknDqvYigjmoPkMWmBg(natives, arguments, globals, triggerScope);
        case 5:
            return CampaignNatives.$r8$lambda$1jFFHQPklovnkQmmYAFRSPgG2Ns(natives, arguments, globals, triggerScope);
        case 6:
            return CampaignNatives.$r8$lambda$axxwuhTHkCAyJdwTLZufIaSGSp4(natives, arguments, globals, triggerScope);
        case 7:
            return CampaignNatives.$r8$lambda$YbVFi9Y8S7PBIACB5RYx_ztWhcA(natives, arguments, globals, triggerScope);
        case 8:
            return CampaignNatives.$r8$lambda$mCp_xMbWBmophZCkDEjsbb3Hbm8(natives, arguments, globals, triggerScope);
        case 9:
            return CampaignNatives.$r8$lambda$OuPHRFeGya30Tgf4_lh4wGJK1l8(natives, arguments, globals, triggerScope);
        case 10:
            return CampaignNatives.$r8$lambda$D6fV_MGo416HLBdxsbAPrIuRgsU(natives, arguments, globals, triggerScope);
        case 11:
            return CampaignNatives.$r8$lambda$97ZBivONeiHBgR63iZ4LCsGjjSw(natives, arguments, globals, triggerScope);
        case 12:
            return CampaignNatives.$r8$lambda$n5l1JGu3HD8taXpyuKWqDdUF3_Y(natives, arguments, globals, triggerScope);
        case 13:
            return CampaignNatives.$r8$lambda$_ZjYPCp05yBSfDcd4jfVFDJljLw(natives, arguments, globals, triggerScope);
        case 14:
            return CampaignNatives.$r8$lambda$i7ssuQy_OaDxnsEYfivZr4fkATA(natives, arguments, globals, triggerScope);
        case 15:
            return CampaignNatives.$r8$lambda$9jTp74kI_Lsno3ARYDXbnBG6fbk(natives, arguments, globals, triggerScope);
        case 16:
            return CampaignNatives.$r8$lambda$FvY1var0FdDZ8C6jFcAubQdkc6Y(natives, arguments, globals, triggerScope);
        case 17:
            return CampaignNatives.$r8$lambda$lPLgqEETlylA9dqDiPpBi0IYJJg(natives, arguments, globals, triggerScope);
        case 18:
            return CampaignNatives.$r8$lambda$IyCrwEEqm0EVXHwZuTVe835zq8c(natives, arguments, globals, triggerScope);
        case 19:
            return CampaignNatives.$r8$lambda$0d3sI37fldILkYDt8cPimvjFL1g(natives, arguments, globals, triggerScope);
        case 20:
            return CampaignNatives.$r8$lambda$cNv_TdDshRdNatirYOQTK_WqoxU(natives, arguments, globals, triggerScope);
        case 21:
            return CampaignNatives.$r8$lambda$q5Wck65xO0MizaCksojzlbhIA9k(natives, arguments, globals, triggerScope);
        case 22:
            return CampaignNatives.$r8$lambda$z1ruAa4A14WFlsIWHkN6ngnFVS4(natives, arguments, globals, triggerScope);
        case 23:
            return CampaignNatives.$r8$lambda$AdF81VK33feaWAq_lnq8cA4qQuE(natives, arguments, globals, triggerScope);
        case 24:
            return CampaignNatives.$r8$lambda$LoJuk10TosqCPmMhZeUc2F1tY0s(natives, arguments, globals, triggerScope);
        case 25:
            return CampaignNatives.$r8$lambda$x4iKurK85o5379wZ0UtisRziS_M(natives, arguments, globals, triggerScope);
        case 26:
            return CampaignNatives.$r8$lambda$7MoKtHu1hIQBtTspRepYSnnRB0o(natives, arguments, globals, triggerScope);
        case 27:
            return CampaignNatives.$r8$lambda$cKXs7n3r0aP05Hi5WEQt6aMJ6Ww(natives, arguments, globals, triggerScope);
        case 28:
            return CampaignNatives.$r8$lambda$vK4YTe_R7x0sUq0YEfTN1MoUfog(natives, arguments, globals, triggerScope);
        // Reached for 29 and above and for every negative byte, so an unknown id quietly calls
        // this method instead of raising an error.
        default:
            return CampaignNatives.$r8$lambda$EbwFwX2GQTFlFIIawkBIk6VgV0Y(natives, arguments, globals, triggerScope);
        }
    }
}
