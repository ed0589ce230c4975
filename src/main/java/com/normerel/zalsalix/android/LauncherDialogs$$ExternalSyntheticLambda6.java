/*
 * Click listener that closes the open dialog and then passes the stored int f$2 to the IntConsumer
 * f$1; both branches of the switch do the same.
 */
package com.normerel.zalsalix.android;

import android.view.View;

import java.util.function.IntConsumer;

public final /* synthetic */ class LauncherDialogs$$ExternalSyntheticLambda6
implements View.OnClickListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ LauncherDialogs f$0;
    public final /* synthetic */ IntConsumer f$1;
    public final /* synthetic */ int f$2;

    public /* synthetic */ LauncherDialogs$$ExternalSyntheticLambda6(LauncherDialogs launcherDialogs, IntConsumer intConsumer, int n, byte b) {
        this.$r8$classId = b;
        this.f$0 = launcherDialogs;
        this.f$1 = intConsumer;
        this.f$2 = n;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            default: {
                this.f$0.closeDialog();
                this.f$1.accept(this.f$2);
                return;
            }
            case 0: 
        }
        // Closing first sets the dialog field to null, so a consumer that opens another dialog is
        // not refused. For example, with f$2 = 3, the consumer receives 3 only after the overlay
        // is removed.
        this.f$0.closeDialog();
        this.f$1.accept(this.f$2);
    }
}
