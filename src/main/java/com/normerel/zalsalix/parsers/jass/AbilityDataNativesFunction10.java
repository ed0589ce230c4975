/*
 * Routes an interpreter call to a static method chosen by a byte set at construction, drawing
 * targets from two classes: AbilityDataNatives for classId 0, for 16 through 28 and for the
 * default, and AbilityBehaviorNatives for 1 through 15. Each call hands the argument list and the
 * global and trigger scopes unchanged to the selected method and returns its result. The final
 * classId is the only state kept here, so a given instance always reaches one target and many
 * instances can share this single class.
 */
package com.normerel.zalsalix.parsers.jass;

/**
 * As a JassFunction, behavior natives and data natives look alike to callers; the split between
 * the two target classes is visible only inside the switch.
 */
public final class AbilityDataNativesFunction10 implements com.normerel.interpreter.ast.function.JassFunction {
    /**
     * Fixed selector: 29 values map to named cases, and the remaining 227 byte values share the
     * default.
     */
    public final byte classId;

    /**
     * Only records the id; its range is not checked, so an id such as 100 is accepted and routed
     * to the default target on each call.
     */
    public AbilityDataNativesFunction10(byte classid) {
        super();
        this.classId = classid;
    }

    /**
     * Pure pass-through: nothing here inspects the arguments or scopes, and any exception from the
     * target reaches the caller unchanged.
     */
    @Override
    public final com.normerel.interpreter.ast.value.JassValue call(final java.util.List argumentValues, final com.normerel.interpreter.ast.scope.GlobalScope globalScope, final com.normerel.interpreter.ast.scope.TriggerExecutionScope triggerScope) {
        // Cases return immediately, so only one target runs; classId 15, for instance, reaches the
        // last AbilityBehaviorNatives case, while 16 switches back to AbilityDataNatives.
        switch (classId) {
            case 0:
                return AbilityDataNatives.$r8$lambda$QcBRiUi2S0PtIhUjvHcL2gVqz8M(argumentValues, globalScope, triggerScope);
            case 1:
                return AbilityBehaviorNatives.$r8$lambda$heZ77X6eBcnSCJH95IPX3WuA4DQ(argumentValues, globalScope, triggerScope);
            case 2:
                return AbilityBehaviorNatives.$r8$lambda$EQW5axMiTm0O5huHWqHtTqs0fNI(argumentValues, globalScope, triggerScope);
            case 3:
                return AbilityBehaviorNatives.$r8$lambda$rFwTVzaGqLx_HgmzHYJ7Q0GmZXA(argumentValues, globalScope, triggerScope);
            case 4:
                return AbilityBehaviorNatives.$r8$lambda$raN4xzSAofbDs7jVa4ws40QXGJY(argumentValues, globalScope, triggerScope);
            case 5:
                return AbilityBehaviorNatives.$r8$lambda$_QLd04f3KqFI1xmUjvwRicYOihQ(argumentValues, globalScope, triggerScope);
            case 6:
                return AbilityBehaviorNatives.$r8$lambda$lJnHRpOXHe_3qxOxgpiyPHB_kmU(argumentValues, globalScope, triggerScope);
            case 7:
                return AbilityBehaviorNatives.$r8$lambda$gwhIY8lMDVdbsknF5QL_nGqDD4E(argumentValues, globalScope, triggerScope);
            case 8:
                return AbilityBehaviorNatives.$r8$lambda$K1N5Lj4_22XkFN46S2z0SRrEpSg(argumentValues, globalScope, triggerScope);
            case 9:
                return AbilityBehaviorNatives.$r8$lambda$I_cNm0ALEemCXFf_xgLVrqrjN8s(argumentValues, globalScope, triggerScope);
            case 10:
                return AbilityBehaviorNatives.$r8$lambda$MpWanrfVruArBZTQeyaoVE7DAiY(argumentValues, globalScope, triggerScope);
            case 11:
                return AbilityBehaviorNatives.$r8$lambda$r1yDMKmGGgbNf_qJiYJ8S_Sp3rM(argumentValues, globalScope, triggerScope);
            case 12:
                return AbilityBehaviorNatives.$r8$lambda$l2FUABZirgPOQwqNuS51OPDxa1E(argumentValues, globalScope, triggerScope);
            case 13:
                return AbilityBehaviorNatives.$r8$lambda$Hm_xDU551ctORvuo1_VJfcC4UEY(argumentValues, globalScope, triggerScope);
            case 14:
                return AbilityBehaviorNatives.$r8$lambda$XX6_Lj20vOxHok4hL_b9oYrYjvk(argumentValues, globalScope, triggerScope);
            case 15:
                return AbilityBehaviorNatives.$r8$lambda$e3cU_w27R9kyFKCGQk7HylOWrcQ(argumentValues, globalScope, triggerScope);
            case 16:
                return AbilityDataNatives.$r8$lambda$KQfN5yu2gPM41dFb8vzNrEDJLdQ(argumentValues, globalScope, triggerScope);
            case 17:
                return AbilityDataNatives.$r8$lambda$wUcIYeUKZrRZeq1kVF8YvTmWojM(argumentValues, globalScope, triggerScope);
            case 18:
                return AbilityDataNatives.$r8$lambda$punH78pM6bGTN8nKnYVIr5EqX0A(argumentValues, globalScope, triggerScope);
            case 19:
                return AbilityDataNatives.$r8$lambda$pCsiWpJ2SUK76VTsm2eAq1AV9JI(argumentValues, globalScope, triggerScope);
            case 20:
                return AbilityDataNatives.$r8$lambda$aM45fmdXGBDpopplzxaE6sqPonI(argumentValues, globalScope, triggerScope);
            case 21:
                return AbilityDataNatives.$r8$lambda$opsZSjai_arEVGsAKi_l4_gjGG4(argumentValues, globalScope, triggerScope);
            case 22:
                return AbilityDataNatives.$r8$lambda$hIcaZVUDZ2JStJS7otkf63Qp5zE(argumentValues, globalScope, triggerScope);
            case 23:
                return AbilityDataNatives.$r8$lambda$zHlVsQOT_Fr7mqvPdMoi_icrxjk(argumentValues, globalScope, triggerScope);
            case 24:
                return AbilityDataNatives.$r8$lambda$zCj7cvvXfc95Yz2DjVTuwNiW6bo(argumentValues, globalScope, triggerScope);
            case 25:
                return AbilityDataNatives.$r8$lambda$WkNcHg1WfWOYZLyDE7_tM_3zb2A(argumentValues, globalScope, triggerScope);
            case 26:
                return AbilityDataNatives.$r8$lambda$_baqB9S5UkS3OHwLTggNZd27xuA(argumentValues, globalScope, triggerScope);
            case 27:
                return AbilityDataNatives.$r8$lambda$RvdZ9XhK79MAp5pHAKZbf_d2zOI(argumentValues, globalScope, triggerScope);
            case 28:
                return AbilityDataNatives.$r8$lambda$NFe0ywOXuIgE01Fgk1Oq_uHSkm0(argumentValues, globalScope, triggerScope);
            // Every unlisted id lands here on AbilityDataNatives, negative ones included, since
            // byte is signed.
            default:
                return AbilityDataNatives.$r8$lambda$6Cj0FzMkXVWxhn5kWqMIP6Pi32s(argumentValues, globalScope, triggerScope);
        }
    }
}
