/*
 * Adapts one of five static one-argument methods to a Consumer, chosen by the byte given at
 * construction. accept casts its argument to the type the chosen method takes, so passing the
 * wrong kind of object throws ClassCastException.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.lan.LanHeadless;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

public final /* synthetic */ class PooledSounds$$ExternalSyntheticLambda1 implements java.util.function.Consumer {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ PooledSounds$$ExternalSyntheticLambda1(byte b) {
        this.$r8$classId = b;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        // 0 passes a Throwable to PooledSounds.onSoundPoolFailure, 1 passes a MenuUI to
        // LanHeadless.resume, 2 and 3 pass a String to DataFolderActivity, and any other value
        // passes a Long to LauncherActivity.
        switch (this.$r8$classId) {
            case 0:
                PooledSounds.onSoundPoolFailure((Throwable) obj);
                return;
            case 1:
                LanHeadless.resume((MenuUI) obj);
                return;
            case 2:
                DataFolderActivity.$r8$lambda$mgG5TpHwQ0x9CJFJIIGaY9_WkhM((String) obj);
                return;
            case 3:
                DataFolderActivity.$r8$lambda$WI1H_yWYdUFkC3yV0to8O3wpEWo((String) obj);
                return;
            default:
                LauncherActivity.$r8$lambda$ITGQhU9k8D71A_PleoHmCbCLPhg((Long) obj);
                return;
        }
    }
}
