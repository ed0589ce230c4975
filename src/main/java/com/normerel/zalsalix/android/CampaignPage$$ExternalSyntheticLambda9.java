/*
 * An int consumer that dispatches on its tag byte over six actions, using two stored objects and
 * the index it is given. Tag 0 stores a campaign map set for a profile and rebuilds the mission
 * page. Tags 1 to 5 forward both objects and the int to static methods of the hotkey, options,
 * icons and matches pages. For every action, f$0 is the first argument and f$1 the second.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.LauncherKeys;

public final /* synthetic */ class CampaignPage$$ExternalSyntheticLambda9 implements java.util.function.IntConsumer {
    public final /* synthetic */ byte $t;
    public final /* synthetic */ java.lang.Object f$0;
    public final /* synthetic */ java.lang.Object f$1;

    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda9(java.lang.Object obj, java.lang.Object obj2, byte b) {
        this.$t = b;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    public final void accept(int i) {
        java.lang.Object obj = this.f$1;
        java.lang.Object obj2 = this.f$0;
        switch (this.$t) {
            case 0:
                CampaignPage campaignPage = (CampaignPage) obj2;
                // The int selects a row of LauncherKeys.CAMPAIGN_MAPS, and that row's column 0 is
                // the value stored; f$1 is passed as the profile. An index outside the table
                // throws. showMissions then rebuilds the page so the version art, rows and map
                // issues follow the new choice.
                campaignPage.activity.profiles.setCampaignMaps((java.lang.String) obj, LauncherKeys.CAMPAIGN_MAPS[i][0]);
                campaignPage.showMissions();
                return;
            case 1:
                HotkeyEditorPage.$r8$lambda$N64pmonAB41PaP1U0vtw0FsW46s((HotkeyEditorPage) obj2, (com.normerel.zalsalix.launcher.KeyEditor) obj, i);
                return;
            case 2:
                com.normerel.zalsalix.android.OptionsPage.$r8$lambda$XIwR0S5tiNUa_JvvGrLPdDbb_ig((com.normerel.zalsalix.launcher.LauncherOptions.Row) obj2, (com.normerel.zalsalix.android.EngineSettings) obj, i);
                return;
            case 3:
                com.normerel.zalsalix.android.OptionsPage.$r8$lambda$neHsFqrvRVD6SlSzS_ee8cipIs4((com.normerel.zalsalix.android.OptionsPage) obj2, (com.normerel.zalsalix.android.EngineSettings) obj, i);
                return;
            case 4:
                ProfileIconsPage.$r8$lambda$3lsQ071Ji4QQhTwvWhvCgqAnsrc((ProfileIconsPage) obj2, (java.lang.Runnable) obj, i);
                return;
            default:
                ProfileMatchesPage.$r8$lambda$GChucCfygc__7OINs_LpyRXb_lI((ProfileMatchesPage) obj2, (java.lang.Runnable) obj, i);
                return;
        }
    }
}
