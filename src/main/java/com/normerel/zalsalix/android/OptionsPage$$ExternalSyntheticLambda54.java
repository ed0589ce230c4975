/*
 * A click listener that passes a captured TouchLayoutView and the clicked view to one of two
 * OptionsPage handlers.
 */
package com.normerel.zalsalix.android;

import android.view.View;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda54 implements View.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ TouchLayoutView f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda54(TouchLayoutView touchLayoutView, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = touchLayoutView;
    }

    @Override
    public final void onClick(View view) {
        // Byte 0 picks the first handler, and every other value picks the second. No OptionsPage
        // instance is held, so both handlers receive only the layout view and the clicked view.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$3c1e5kHGGYQ4ps33PyE51xVyikA(this.f$0, view);
                return;
            default:
                OptionsPage.$r8$lambda$GYq9Mklholn92wwBPG1LkIntvs4(this.f$0, view);
                return;
        }
    }
}
