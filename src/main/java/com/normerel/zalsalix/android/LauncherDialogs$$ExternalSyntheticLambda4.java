/*
 * Runnable bound to a LauncherActivity, choosing its work by $r8$classId: 0 finishes the activity,
 * 1 runs one LauncherActivity static method, and every other value runs another, each given f$0.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class LauncherDialogs$$ExternalSyntheticLambda4
implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ LauncherActivity f$0;

    public /* synthetic */ LauncherDialogs$$ExternalSyntheticLambda4(LauncherActivity launcherActivity, byte b) {
        this.$r8$classId = b;
        this.f$0 = launcherActivity;
    }

    @Override
    public final void run() {
        switch (this.$r8$classId) {
            default: {
                LauncherActivity.$r8$lambda$tVaAXB6bw84Q6cq_WL7nxiszZUQ((LauncherActivity)this.f$0);
                return;
            }
            case 1: {
                LauncherActivity.$r8$lambda$dq9j2zoXP9RZE9qWwP4kr5NXNdg((LauncherActivity)this.f$0);
                return;
            }
            // Case 0 leaves the switch and falls through to finish().
            case 0: 
        }
        this.f$0.finish();
    }
}
