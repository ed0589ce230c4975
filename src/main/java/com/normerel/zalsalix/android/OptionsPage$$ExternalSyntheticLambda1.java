/*
 * Turns clicks into calls to one of eleven OptionsPage handlers, each given the captured page and
 * the clicked view. Many listeners share this one class. The byte passed at construction picks the
 * handler, so buttons built with different bytes run different handlers through the same code.
 */
package com.normerel.zalsalix.android;

import android.view.View;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda1 implements View.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    /**
     * The page the chosen handler acts on. It is set once and passed on unchanged with every
     * click.
     */
    public final /* synthetic */ OptionsPage f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda1(OptionsPage optionsPage, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 through 9 each map to their own handler. Every other value, whether 10,
        // larger or negative, falls through to the last handler rather than failing, so an
        // out-of-range byte still runs that handler.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$jI7R5jx4baEcb3RpZ9DhBF1KZPU(this.f$0, view);
                return;
            case 1:
                OptionsPage.$r8$lambda$PlxMiF5P0g_dydT6SLngkWMWFEI(this.f$0, view);
                return;
            case 2:
                OptionsPage.$r8$lambda$1ZCw3u3D6A_gSvA21_ByIeMhHIM(this.f$0, view);
                return;
            case 3:
                OptionsPage.$r8$lambda$EKqydmSwl5J4kHsrah6F8ehlbUs(this.f$0, view);
                return;
            case 4:
                OptionsPage.$r8$lambda$JxHZ7739E8PwqNZvZWV_HQ4xW6U(this.f$0, view);
                return;
            case 5:
                OptionsPage.$r8$lambda$1pQ5O9QkU1GS_m9lvRoaxPaxPBw(this.f$0, view);
                return;
            case 6:
                OptionsPage.$r8$lambda$9_LFPZ1CCi6usYy_sC7sBT2izKA(this.f$0, view);
                return;
            case 7:
                OptionsPage.$r8$lambda$UQ4acdASn9yhcBj5CobGvqvvfFE(this.f$0, view);
                return;
            case 8:
                OptionsPage.$r8$lambda$YvNDbvGIQfUF6ZXtUwkkMlPHGqs(this.f$0, view);
                return;
            case 9:
                OptionsPage.$r8$lambda$7XmxXx1tZnSdaxTjUOHmW1LE6F8(this.f$0, view);
                return;
            default:
                OptionsPage.$r8$lambda$7q_w3Hke46EYc545akBeCk12fek(this.f$0, view);
                return;
        }
    }
}
