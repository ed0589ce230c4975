/*
 * Serves as an IntSet with no captured value, routing set to one of four static boolean methods of
 * ObjectFieldNatives chosen by $r8$classId. Unlike the setter that captures f$0, the new value i
 * is passed first, ahead of the ObjectFieldNatives instance and the cast object.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda29 implements ObjectFieldNatives.IntSet {
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda29(byte b) {
            this.$r8$classId = b;
        }

        @Override
        public final boolean set(ObjectFieldNatives objectFieldNatives, Object obj, int i) {
            // Tags 0 and 1 cast to CUnit; tag 2 and any higher tag cast to CItem.
            switch (this.$r8$classId) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$JyrxkWZlNZAUbLWDBfoMLF57Sgo(i, objectFieldNatives, (CUnit) obj);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$nCMCPhwVySSubc4uanNG0QYp66w(i, objectFieldNatives, (CUnit) obj);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$T72UQPV92dE2Ezc3OL_WZrE75Zo(i, objectFieldNatives, (CItem) obj);
                default:
                    return ObjectFieldNatives.$r8$lambda$EvLm4aCL0OVPQrpIPhVTMcvXqyE(i, objectFieldNatives, (CItem) obj);
            }
        }
    }
