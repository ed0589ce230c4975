/*
 * Serves as a Runnable that, when run, calls one of three static void methods of
 * ObjectFieldNatives with a captured ObjectFieldNatives instance, CUnit and float. The three
 * values and the byte $r8$classId are fixed in the constructor, so repeated run calls repeat the
 * same call with the same arguments.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda2 implements Runnable {
        public final /* synthetic */ float f$2;
        public final /* synthetic */ ObjectFieldNatives f$0;
        public final /* synthetic */ CUnit f$1;
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda2(ObjectFieldNatives objectFieldNatives, CUnit cUnit, float f, byte b) {
            this.$r8$classId = b;
            this.f$0 = objectFieldNatives;
            this.f$1 = cUnit;
            this.f$2 = f;
        }

        @Override
        public final void run() {
            byte b = this.$r8$classId;
            float f = this.f$2;
            CUnit cUnit = this.f$1;
            ObjectFieldNatives objectFieldNatives = this.f$0;
            // Tags 0 and 1 pick their own target; any other tag value picks the default one.
            switch (b) {
                case 0:
                    ObjectFieldNatives.$r8$lambda$emn_Z4551MYyJS99KMrKbyasdoM(objectFieldNatives, cUnit, f);
                    return;
                case 1:
                    ObjectFieldNatives.$r8$lambda$aQowOCRHQAgfTlp6Z4LrIB8tGrM(objectFieldNatives, cUnit, f);
                    return;
                default:
                    ObjectFieldNatives.$r8$lambda$7wxJ0gYC2GBxDEA8DufA6_DMBZA(objectFieldNatives, cUnit, f);
                    return;
            }
        }
    }
