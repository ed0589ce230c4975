/*
 * Serves as a RealSet: set forwards the ObjectFieldNatives instance, the cast object and the float
 * value f to one of thirteen static boolean methods of ObjectFieldNatives, and returns that
 * method's result as is. The byte $r8$classId from the constructor is the only state and fixes
 * which method runs.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda22 implements ObjectFieldNatives.RealSet {
        /**
         * Fixed at construction; no other state is held.
         */
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda22(byte b) {
            this.$r8$classId = b;
        }

        @Override
        public final boolean set(ObjectFieldNatives objectFieldNatives, Object obj, float f) {
            // Tags 0 through 11 cast to CUnit; tag 12 and any larger tag take the default, which
            // casts to CItem. For example, tag 4 with a CUnit reaches its own method with f
            // unchanged, while tag 4 with a CItem throws ClassCastException before that method is
            // called.
            switch (this.$r8$classId) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$4EWfIunJOL_JC_KrzXiaeIGlWHc(objectFieldNatives, (CUnit) obj, f);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$OY65acX0ADkqqm_gx13HfStgEko(objectFieldNatives, (CUnit) obj, f);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$5aS7n3HLBycn_CFxeb_3QYovG_s(objectFieldNatives, (CUnit) obj, f);
                case 3:
                    return ObjectFieldNatives.$r8$lambda$RjW8Tz0lnhWa3IG0tZF6MS8ZQ_M(objectFieldNatives, (CUnit) obj, f);
                case 4:
                    return ObjectFieldNatives.$r8$lambda$x9QDtYfSlxHHOgLmRep8R_S0Xns(objectFieldNatives, (CUnit) obj, f);
                case 5:
                    return ObjectFieldNatives.$r8$lambda$YuO3gqQ1IC7wcXu4UAXrLq5uvrQ(objectFieldNatives, (CUnit) obj, f);
                case 6:
                    return ObjectFieldNatives.$r8$lambda$E6eFt_EPPMDy3gMfb6UA2tTHFdE(objectFieldNatives, (CUnit) obj, f);
                case 7:
                    return ObjectFieldNatives.$r8$lambda$SeZNBrMBUdehmDhomgqIxb_VuWo(objectFieldNatives, (CUnit) obj, f);
                case 8:
                    return ObjectFieldNatives.$r8$lambda$XubTyhjDZlJ5224p7dOO3ZgbXSw(objectFieldNatives, (CUnit) obj, f);
                case 9:
                    return ObjectFieldNatives.$r8$lambda$WLlGMUdcex2B7qi7iTAxUqIinrA(objectFieldNatives, (CUnit) obj, f);
                case 10:
                    return ObjectFieldNatives.$r8$lambda$IsuTRY64TjWEeZYMhKIS7QoSlHM(objectFieldNatives, (CUnit) obj, f);
                case 11:
                    return ObjectFieldNatives.$r8$lambda$9TuX_9J_H_ApTCJ5rWmlr2JuiZs(objectFieldNatives, (CUnit) obj, f);
                default:
                    return ObjectFieldNatives.$r8$lambda$RKg_A9hQdQnBGTEhahYwNnEZEEI(objectFieldNatives, (CItem) obj, f);
            }
        }
    }
