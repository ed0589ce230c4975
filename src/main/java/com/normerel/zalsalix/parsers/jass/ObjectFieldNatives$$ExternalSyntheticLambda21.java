/*
 * Serves as a RealGet: get returns a float from one of twenty-two static methods of
 * ObjectFieldNatives, passing the ObjectFieldNatives instance and the cast object. The byte
 * $r8$classId, set once in the constructor, is the only state and chooses the method. An instance
 * built with a given tag therefore always reads through the same method, and no value is captured
 * beyond the tag.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda21 implements ObjectFieldNatives.RealGet {
        /**
         * Cases cover 0 through 20; 21 and every other byte value fall to the default.
         */
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda21(byte b) {
            this.$r8$classId = b;
        }

        @Override
        public final float get(ObjectFieldNatives objectFieldNatives, Object obj) {
            // Tags 0 through 20 all cast the object to CUnit, while the default alone casts to
            // CItem. So tag 5 given a CItem throws ClassCastException at the cast, and tag 21
            // given a CUnit throws the same way. A null object passes either cast and reaches the
            // target method unchanged.
            switch (this.$r8$classId) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$WRh6F1FqRGHF4Om1bg4kMD_VYBI(objectFieldNatives, (CUnit) obj);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$S6hWTMZmnrpIOIzBBOVzSwWy6mM(objectFieldNatives, (CUnit) obj);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$LrqMoy_tEO7NJUpXzASyPv1r4AU(objectFieldNatives, (CUnit) obj);
                case 3:
                    return ObjectFieldNatives.$r8$lambda$pxN5thd5aRjPDWRXoaMwqGwqdqE(objectFieldNatives, (CUnit) obj);
                case 4:
                    return ObjectFieldNatives.$r8$lambda$UQfQVVCKLwdsgFz_elUfdn2fVAM(objectFieldNatives, (CUnit) obj);
                case 5:
                    return ObjectFieldNatives.$r8$lambda$ymWghpW1e_e5VTFyoj_1bAs_Cts(objectFieldNatives, (CUnit) obj);
                case 6:
                    return ObjectFieldNatives.$r8$lambda$eXgLJBjtfdVyLj89SQ4o1syfZGI(objectFieldNatives, (CUnit) obj);
                case 7:
                    return ObjectFieldNatives.$r8$lambda$GGHmJZ4hVpYF2moGN2cql3Z2f6I(objectFieldNatives, (CUnit) obj);
                case 8:
                    return ObjectFieldNatives.$r8$lambda$sBZEwqSptAkEU8c1xRS9uuhhIE0(objectFieldNatives, (CUnit) obj);
                case 9:
                    return ObjectFieldNatives.$r8$lambda$95MOXCK8J4lUaFpjSlH0KbwxeDE(objectFieldNatives, (CUnit) obj);
                case 10:
                    return ObjectFieldNatives.$r8$lambda$Gp3S6KfO7Cm1PsUz0jEaXjHx3pU(objectFieldNatives, (CUnit) obj);
                case 11:
                    return ObjectFieldNatives.$r8$lambda$WKZc6w16VSPieU4Ef1UTEfQ_K3w(objectFieldNatives, (CUnit) obj);
                case 12:
                    return ObjectFieldNatives.$r8$lambda$3HpasZ9OlQru_n_c3rF8vljCvdU(objectFieldNatives, (CUnit) obj);
                case 13:
                    return ObjectFieldNatives.$r8$lambda$KfY3V_uP3BTZgB0qP4WApDrOWqw(objectFieldNatives, (CUnit) obj);
                case 14:
                    return ObjectFieldNatives.$r8$lambda$RKzGZ89in113rpw0bJq4Kvkzqg8(objectFieldNatives, (CUnit) obj);
                case 15:
                    return ObjectFieldNatives.$r8$lambda$2vD_TYQrC_odplx3CvLFtpJdnW0(objectFieldNatives, (CUnit) obj);
                case 16:
                    return ObjectFieldNatives.$r8$lambda$rTAeS9KZe2Df4fdxb_czl_BqTUI(objectFieldNatives, (CUnit) obj);
                case 17:
                    return ObjectFieldNatives.$r8$lambda$kmcF1jyXj_6thnpJPMFqtRMjPFE(objectFieldNatives, (CUnit) obj);
                case 18:
                    return ObjectFieldNatives.$r8$lambda$BhXd0JXq5z_ajJnZ9M_wvSOh18s(objectFieldNatives, (CUnit) obj);
                case 19:
                    return ObjectFieldNatives.$r8$lambda$N_qHb9au6SWZMz_P_HuFT5izd2k(objectFieldNatives, (CUnit) obj);
                case 20:
                    return ObjectFieldNatives.$r8$lambda$IDM6Ik1vH6S_cjlXi7tqqQCmWdE(objectFieldNatives, (CUnit) obj);
                // The only branch in this getter that expects a CItem. It also catches every tag
                // beyond 20, so any such tag is read as a CItem lookup and a CUnit passed with it
                // fails at this cast.
                default:
                    return ObjectFieldNatives.$r8$lambda$Jduz8N_FlNkC7XWmQ_tAKm4USSA(objectFieldNatives, (CItem) obj);
            }
        }
    }
