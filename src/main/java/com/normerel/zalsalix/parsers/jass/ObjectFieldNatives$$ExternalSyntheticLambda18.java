/*
 * Serves as an IntGet with no captured value: get hands the ObjectFieldNatives instance and the
 * cast object to one of seventeen static int methods of ObjectFieldNatives, chosen by the byte
 * $r8$classId set once in the constructor. Because the tag is the only state and it is final, one
 * instance always routes to the same target.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class ObjectFieldNatives$$ExternalSyntheticLambda18 implements ObjectFieldNatives.IntGet {
        /**
         * Selects the target. Values 0 through 15 have their own case, and every other byte value,
         * negative ones included, reaches the default.
         */
        public final /* synthetic */ byte $r8$classId;

        public /* synthetic */ ObjectFieldNatives$$ExternalSyntheticLambda18(byte b) {
            this.$r8$classId = b;
        }

        @Override
        public final int get(ObjectFieldNatives objectFieldNatives, Object obj) {
            // The cast decides which object kind a tag accepts: tags 0 to 7 and 12 cast to CUnit,
            // tags 8 to 11 and 13 to 15 cast to CItem, and the default casts to CUnit. Passing a
            // CItem with tag 3, for instance, throws ClassCastException before any target runs,
            // while null gets through the cast unchanged.
            switch (this.$r8$classId) {
                case 0:
                    return ObjectFieldNatives.$r8$lambda$JVSZB_qjBW7uxWxUjHIp_fcmTDo(objectFieldNatives, (CUnit) obj);
                case 1:
                    return ObjectFieldNatives.$r8$lambda$CKBjDtIeYFMg_4BlHEIUW9sD0oA(objectFieldNatives, (CUnit) obj);
                case 2:
                    return ObjectFieldNatives.$r8$lambda$aS6HhgzTt450Q6p_KKoAyu20i2I(objectFieldNatives, (CUnit) obj);
                case 3:
                    return ObjectFieldNatives.$r8$lambda$KpCVuRHNQy6R04JN0yw5N3fZARw(objectFieldNatives, (CUnit) obj);
                case 4:
                    return ObjectFieldNatives.$r8$lambda$mMxlJzeEOsu5Eqx0uuxXFcwokSI(objectFieldNatives, (CUnit) obj);
                case 5:
                    return ObjectFieldNatives.$r8$lambda$wzSgY7g_N7AltsszwhU3VAyLQ8s(objectFieldNatives, (CUnit) obj);
                case 6:
                    return ObjectFieldNatives.$r8$lambda$SfdrdX7VW5aC70bSxWNN4hBMYX8(objectFieldNatives, (CUnit) obj);
                case 7:
                    return ObjectFieldNatives.$r8$lambda$VMOcLFMvuyP1Gl3FwssLwTbRYcA(objectFieldNatives, (CUnit) obj);
                case 8:
                    return ObjectFieldNatives.$r8$lambda$rkyyhQmG8Sxt3mUKaSAw_JgO6oQ(objectFieldNatives, (CItem) obj);
                case 9:
                    return ObjectFieldNatives.$r8$lambda$AL3ZPBXpC2H0WX2NicYy_ALPnIY(objectFieldNatives, (CItem) obj);
                case 10:
                    return ObjectFieldNatives.$r8$lambda$_n3QIUlr2RXkYmPq6610fVGf3mM(objectFieldNatives, (CItem) obj);
                case 11:
                    return ObjectFieldNatives.$r8$lambda$yAASVg7Y8WuoMUt6Wqcc8ia4geA(objectFieldNatives, (CItem) obj);
                case 12:
                    return ObjectFieldNatives.$r8$lambda$pCuBasCP3C_OmeBXa9glMO49YtY(objectFieldNatives, (CUnit) obj);
                case 13:
                    return ObjectFieldNatives.$r8$lambda$Aj2wrARFIDiHnqDdaZBZXuySdJY(objectFieldNatives, (CItem) obj);
                case 14:
                    return ObjectFieldNatives.$r8$lambda$VMIToFOzuqwP0VOHfsG7drA9x6w(objectFieldNatives, (CItem) obj);
                case 15:
                    return ObjectFieldNatives.$r8$lambda$eG93J64Mzp_5CCwIy_2BJ9vzU6s(objectFieldNatives, (CItem) obj);
                // Reached by tag 16 and by any tag not listed above.
                default:
                    return ObjectFieldNatives.$r8$lambda$objyXyhXrM9zTM5BB4L06_SwrHw(objectFieldNatives, (CUnit) obj);
            }
        }
    }
