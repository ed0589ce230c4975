/*
 * A click listener that picks its action from the tag byte. Tag 0 launches a campaign mission. Tag
 * 1 passes a profile page, an int, a Runnable and the clicked view to a static method of the
 * achievements page, and any other tag passes them to one of the matches page. The first
 * constructor always sets tag 0, and the second takes the tag from its caller.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class CampaignPage$$ExternalSyntheticLambda16 implements android.view.View.OnClickListener {
    public final /* synthetic */ byte $t;
    public final /* synthetic */ com.normerel.zalsalix.android.LauncherViews f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ java.lang.Object f$2;

    /**
     * For the campaign action, f$2 holds the catalog entry and f$1 the mission index. A click
     * launches that mission and passes 4 as the page to launchMission.
     */
    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda16(CampaignPage campaignPage, com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog.Entry entry, int i) {
        this.$t = 0;
        this.f$0 = campaignPage;
        this.f$2 = entry;
        this.f$1 = i;
    }

    /**
     * f$0 is typed as the shared page base, so the caller must pass a page that matches the tag.
     * onClick casts it back to the achievements page for tag 1 and to the matches page for any
     * other tag.
     */
    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda16(ProfileViews profileViews, int i, java.lang.Runnable runnable, byte b) {
        this.$t = b;
        this.f$0 = profileViews;
        this.f$1 = i;
        this.f$2 = runnable;
    }

    public final void onClick(android.view.View view) {
        switch (this.$t) {
            case 0:
                com.normerel.zalsalix.android.CampaignPage campaignPage = (com.normerel.zalsalix.android.CampaignPage) this.f$0;
                com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog.Entry entry = (com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu.CampaignCatalog.Entry) this.f$2;
                campaignPage.launchMission(entry, this.f$1, 4);
                return;
            case 1:
                ProfileAchievementsPage.$r8$lambda$hs9v20tApybcNtuMx6eDgGT_u4s((ProfileAchievementsPage) this.f$0, this.f$1, (java.lang.Runnable) this.f$2, view);
                return;
            default:
                ProfileMatchesPage.$r8$lambda$CA77qhNA8ktXDsMYJVccFkAMPfY((ProfileMatchesPage) this.f$0, this.f$1, (java.lang.Runnable) this.f$2, view);
                return;
        }
    }
}
