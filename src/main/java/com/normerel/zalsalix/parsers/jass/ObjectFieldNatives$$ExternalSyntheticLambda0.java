/*
 * Serves as an IntGet whose get forwards to one of four static int methods of ObjectFieldNatives,
 * picked by the byte $r8$classId fixed in the constructor. The captured int f$0 goes first, then
 * the ObjectFieldNatives instance and the target object.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda0 implements ObjectFieldNatives.IntGet {
        public final /* synthetic */ int f$0;
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda0(int i, byte b) {
            this.$r8$classId = b;
            this.f$0 = i;
        }

        @Override
        public final int get(ObjectFieldNatives objectFieldNatives, Object obj) {
            byte b = this.$r8$classId;
            int i = this.f$0;
            // Only tag 0 casts to CItem. Tags 1 and 2, and any other value such as 9, cast to
            // CUnit, so passing the wrong object kind throws ClassCastException before any target
            // runs.
            switch (b) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$hqaxdTN_5vQI3kkTSPYwux204_s(i, objectFieldNatives, (CItem) obj);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$ataVvp9QDIziumBcb936K6QoOZ4(i, objectFieldNatives, (CUnit) obj);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$P8pRVSfAv9YVTHMqfh14UcEfSEw(i, objectFieldNatives, (CUnit) obj);
                default:
                    return ObjectFieldNatives.$r8$lambda$fuUpwrXTRbA2L5xSed3u6eYGigw(i, objectFieldNatives, (CUnit) obj);
            }
        }
    }
