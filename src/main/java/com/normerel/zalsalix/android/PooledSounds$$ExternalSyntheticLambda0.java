/*
 * Adapts one of two static boolean checks to a BooleanSupplier, chosen by the byte given at
 * construction: 0 returns PooledSounds.isInBackground, and any other value calls the
 * DataFolderActivity method.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class PooledSounds$$ExternalSyntheticLambda0 implements java.util.function.BooleanSupplier {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ PooledSounds$$ExternalSyntheticLambda0(byte b) {
        this.$r8$classId = b;
    }

    @Override // java.util.function.BooleanSupplier
    public final boolean getAsBoolean() {
        switch (this.$r8$classId) {
            case 0:
                return PooledSounds.isInBackground();
            default:
                return DataFolderActivity.$r8$lambda$sxCF8KoXZ90MFMRyisP1Vh7Fk50();
        }
    }
}
