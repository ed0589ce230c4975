/*
 * Routes an int to a page method. The target is held as a LauncherViews, so the same class can
 * serve both OptionsPage and CampaignPage.
 */
package com.normerel.zalsalix.android;

import java.util.function.IntConsumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda26 implements IntConsumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ LauncherViews f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda26(LauncherViews launcherViews, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = launcherViews;
    }

    @Override
    public final void accept(int i) {
        // Selectors 0 to 2 cast f$0 to OptionsPage, and selector 0 calls showOptions directly. Any
        // other value casts it to CampaignPage, so the selector must match the page type passed
        // in, or ClassCastException results.
        switch (this.$r8$classId) {
            case 0:
                ((OptionsPage) this.f$0).showOptions(i);
                return;
            case 1:
                OptionsPage.$r8$lambda$rFy_Gb8Z4CUqQWsy4E1LIkC_K_I((OptionsPage) this.f$0, i);
                return;
            case 2:
                OptionsPage.$r8$lambda$n7nVf8mFRJJwfsuP14HNP5hjC_M((OptionsPage) this.f$0, i);
                return;
            default:
                CampaignPage.$r8$lambda$puKUZnDHw3D14qF95UMrhZr6Mas((CampaignPage) this.f$0, i);
                return;
        }
    }
}
