/*
 * Passes a Boolean to one of three OptionsPage handlers, chosen by the stored byte, each given the
 * captured EngineSettings.
 */
package com.normerel.zalsalix.android;

import java.util.function.Consumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda15 implements Consumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ EngineSettings f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda15(EngineSettings engineSettings, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = engineSettings;
    }

    @Override
    public final void accept(Object obj) {
        // The cast runs before the switch, so a non-Boolean input fails for every selector. A null
        // input passes through as null.
        Boolean value = (Boolean) obj;
        // Bytes 0 and 1 pick their own handler, and any other byte uses the third.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$qwvzQf0k8tOLFeaXafTdTFghaQE(this.f$0, value);
                return;
            case 1:
                OptionsPage.$r8$lambda$kJ0ufGMH0gk3TJ_pM_Ej0xyI0tg(this.f$0, value);
                return;
            default:
                OptionsPage.$r8$lambda$GtV4_nlCGkIQOl6s8_3U3CRj4k8(this.f$0, value);
                return;
        }
    }
}
