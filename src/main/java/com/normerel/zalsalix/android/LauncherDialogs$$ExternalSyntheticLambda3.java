/*
 * Click listener bound to one LauncherDialogs: with $r8$classId 0 it closes the dialog only when
 * dialogLocked is false, as a backdrop tap does; any other value closes it unconditionally.
 */
package com.normerel.zalsalix.android;

import android.view.View;

public final /* synthetic */ class LauncherDialogs$$ExternalSyntheticLambda3
implements View.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ LauncherDialogs f$0;

    public /* synthetic */ LauncherDialogs$$ExternalSyntheticLambda3(LauncherDialogs launcherDialogs, byte b) {
        this.$r8$classId = b;
        this.f$0 = launcherDialogs;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            default: {
                this.f$0.closeDialog();
                return;
            }
            case 0: 
        }
        // closeDialog also resets dialogLocked to false, so the next dialog starts unlocked.
        if (this.f$0.dialogLocked) return;
        this.f$0.closeDialog();
    }
}
