/*
 * Serves as an IntSet that forwards set to one of three static boolean methods of
 * ObjectFieldNatives, chosen by $r8$classId. Arguments go in the order captured f$0,
 * ObjectFieldNatives, cast object, then the new value i, and the target's result is returned as
 * is.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda1 implements ObjectFieldNatives.IntSet {
        public final /* synthetic */ int f$0;
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda1(int i, byte b) {
            this.$r8$classId = b;
            this.f$0 = i;
        }

        @Override
        public final boolean set(ObjectFieldNatives objectFieldNatives, Object obj, int i) {
            byte b = this.$r8$classId;
            int i2 = this.f$0;
            // Tag 0 needs a CItem; tag 1 and any higher tag need a CUnit.
            switch (b) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$0C4OHQzVMq48U2TmO04UFtcYb58(i2, objectFieldNatives, (CItem) obj, i);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$Me4TJhB5S_zvdra2FrgpSaFRIEw(i2, objectFieldNatives, (CUnit) obj, i);
                default:
                    return ObjectFieldNatives.$r8$lambda$FGGcBREtSpkcbdl8aajVqYtOkjU(i2, objectFieldNatives, (CUnit) obj, i);
            }
        }
    }
