/*
 * A Runnable that runs one of three actions, chosen by the tag byte fixed at construction, on the
 * stored object and int.
 */
package com.normerel.zalsalix.android;

import android.widget.ScrollView;

public final /* synthetic */ class CampaignPage$$ExternalSyntheticLambda14 implements java.lang.Runnable {
    public final /* synthetic */ byte $t;
    public final /* synthetic */ java.lang.Object f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda14(java.lang.Object obj, int i, byte b) {
        this.$t = b;
        this.f$0 = obj;
        this.f$1 = i;
    }

    public final void run() {
        switch (this.$t) {
            case 0:
                CampaignPage campaignPage = (CampaignPage) this.f$0;
                LauncherActivity launcherActivity = campaignPage.activity;
                int i = this.f$1;
                // For tag 0 the int is a page generation taken when the callback was made. The
                // missions are shown again only if the launcher is still on that generation and on
                // page 4, so a callback that arrives after the user has moved on does nothing.
                if (i == launcherActivity.generation && launcherActivity.shown == 4) {
                    campaignPage.showMissions();
                    return;
                }
                return;
            case 1:
                HotkeyEditorPage.$r8$lambda$9dPGwDn45iZuxawzD5eAEuxbXAA((ScrollView) this.f$0, this.f$1);
                return;
            default:
                DataFolderActivity.$r8$lambda$0mk5aW3nuprCFAskblvYSPTKB7o((DataFolderActivity) this.f$0, this.f$1);
                return;
        }
    }
}
