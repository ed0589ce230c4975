/*
 * Serves as a BoolGet: get passes the ObjectFieldNatives instance and the cast object to one of
 * sixteen static boolean methods of ObjectFieldNatives, picked by the byte $r8$classId fixed in
 * the constructor, and returns the result unchanged. No other state is kept, so a given instance
 * always reads through the same method.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda57 implements ObjectFieldNatives.BoolGet {
        /**
         * The only state; values 0 through 14 have their own cases.
         */
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda57(byte b) {
            this.$r8$classId = b;
        }

        @Override
        public final boolean get(ObjectFieldNatives objectFieldNatives, Object obj) {
            // The tag decides the object kind: tag 0 and tags 5 through 12 cast to CUnit, while
            // tags 1 through 4, 13, 14 and the default cast to CItem. Tag 2 given a CUnit, for
            // example, throws ClassCastException at the cast, while null passes any cast.
            switch (this.$r8$classId) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$vN0DTAtomZ_j_kP2rnE3h5V5aCI(objectFieldNatives, (CUnit) obj);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$Jrvlv_2Md3K6NYd_EpbIXSniTlQ(objectFieldNatives, (CItem) obj);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$O_zHSd0XUaFzqgD8IFux8iFdXJY(objectFieldNatives, (CItem) obj);
                case 3:
                    return ObjectFieldNatives.$r8$lambda$f3L_62KRc9SZkm03iguUkbTir8g(objectFieldNatives, (CItem) obj);
                case 4:
                    return ObjectFieldNatives.$r8$lambda$EwPZ9wcZGrq_QHsq7Nx12yAo4FE(objectFieldNatives, (CItem) obj);
                case 5:
                    return ObjectFieldNatives.$r8$lambda$OIh1tg5QuqYfS9FBso_uo92z_hc(objectFieldNatives, (CUnit) obj);
                case 6:
                    return ObjectFieldNatives.$r8$lambda$sMQimrge8GJ3PoOCbydNIYRuFzw(objectFieldNatives, (CUnit) obj);
                case 7:
                    return ObjectFieldNatives.$r8$lambda$3GnY_4HzFZTkqxhTKto_cy62z3k(objectFieldNatives, (CUnit) obj);
                case 8:
                    return ObjectFieldNatives.$r8$lambda$3GwOqyyvkT_mK1oQeAnrFq1Nnw4(objectFieldNatives, (CUnit) obj);
                case 9:
                    return ObjectFieldNatives.$r8$lambda$S8McLL6jWmcn0AODLdMiShmlXfw(objectFieldNatives, (CUnit) obj);
                case 10:
                    return ObjectFieldNatives.$r8$lambda$VKlMK_1TCRtanZXpH3x_yLhLtFc(objectFieldNatives, (CUnit) obj);
                case 11:
                    return ObjectFieldNatives.$r8$lambda$tiblCsU8RTt202dufdRojvowuBU(objectFieldNatives, (CUnit) obj);
                case 12:
                    return ObjectFieldNatives.$r8$lambda$fKWTiXRAIhreqEorhfXeayAHJ_s(objectFieldNatives, (CUnit) obj);
                case 13:
                    return ObjectFieldNatives.$r8$lambda$KsraGxwOQh8zMTHSup3pUxS1xbU(objectFieldNatives, (CItem) obj);
                case 14:
                    return ObjectFieldNatives.$r8$lambda$X7HkOEwrElxM1k8gdJnpHb9i_ME(objectFieldNatives, (CItem) obj);
                // Covers tag 15 and any unlisted tag, all treated as CItem lookups.
                default:
                    return ObjectFieldNatives.$r8$lambda$FRhWxOj__Fj1mq2Ko35d9BZyqak(objectFieldNatives, (CItem) obj);
            }
        }
    }
