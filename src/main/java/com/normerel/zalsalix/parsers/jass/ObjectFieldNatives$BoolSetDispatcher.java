/*
 * Lets one class stand in for many boolean field setters: each instance keeps a byte id, and every
 * set call switches on it to pass the natives object, the target cast to CUnit or CItem, and the
 * value to one static ObjectFieldNatives method, returning that method's boolean.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class ObjectFieldNatives$BoolSetDispatcher implements ObjectFieldNatives.BoolSet {
    // Selects which ObjectFieldNatives setter this instance forwards to
    public final byte classId;

    /**
     * The id is not checked here, so any byte outside 0 to 11 is accepted and later falls to the
     * default branch.
     */
    public ObjectFieldNatives$BoolSetDispatcher(final byte classId) {
        this.classId = classId;
    }

    @Override
    public final boolean set(final ObjectFieldNatives natives, final Object target, final boolean value) {
        return switch (this.classId) {
            // Each case casts target to the type its method takes, so a mismatched target throws
            // ClassCastException; ids 0 and 6 to 10 expect a CUnit, the others a CItem.
            case 0 -> ObjectFieldNatives.$r8$lambda$8xJpJTHaNmja8V0zlnm0_C3Rqcg(natives, (CUnit) target, value);
            case 1 -> ObjectFieldNatives.$r8$lambda$PXXECgF3elJt4oWjO1C8Y6MG5l8(natives, (CItem) target, value);
            case 2 -> ObjectFieldNatives.$r8$lambda$2Y_zpU_s_WdeNkIjne4hjFaPLaQ(natives, (CItem) target, value);
            case 3 -> ObjectFieldNatives.$r8$lambda$_LOtux7MVDa_Fe2pbFFhmfodb3o(natives, (CItem) target, value);
            case 4 -> ObjectFieldNatives.$r8$lambda$86Zcu12sTxhSRsgIw6rQZ0SihJM(natives, (CItem) target, value);
            case 5 -> ObjectFieldNatives.$r8$lambda$gwGjC9_loh7J4DhJ0Hk_8ONdB48(natives, (CItem) target, value);
            case 6 -> ObjectFieldNatives.$r8$lambda$_jQOUUghgmR7Et3G658iAxj_Aec(natives, (CUnit) target, value);
            case 7 -> ObjectFieldNatives.$r8$lambda$J3pxgQ31Yp_iudKrlBFJB4z8iHc(natives, (CUnit) target, value);
            case 8 -> ObjectFieldNatives.$r8$lambda$LVvt2TtkgneWtprMCNQpbMEw6fs(natives, (CUnit) target, value);
            case 9 -> ObjectFieldNatives.$r8$lambda$DDiQxrt4Csxb2Zkdlk92wTUfLGI(natives, (CUnit) target, value);
            case 10 -> ObjectFieldNatives.$r8$lambda$6TzpWSBQO_NfyZ_4oiWkiS9Lg3k(natives, (CUnit) target, value);
            case 11 -> ObjectFieldNatives.$r8$lambda$jVu907NapLh_5kyZKPNsJB_2H6E(natives, (CItem) target, value);
            // Catches 12 and every other unlisted id, negatives included; for example, classId 40
            // routes here with a CItem cast.
            default -> ObjectFieldNatives.$r8$lambda$8c98BWYPoCtrFLcLbyYS_pzqTl0(natives, (CItem) target, value);
        };
    }
}
