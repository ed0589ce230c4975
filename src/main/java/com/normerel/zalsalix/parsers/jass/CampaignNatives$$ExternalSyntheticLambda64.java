/*
 * Runnable that holds a CampaignNatives instance and an int and, when run, passes both to one of
 * two static CampaignNatives methods picked by a byte fixed at construction.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNatives$$ExternalSyntheticLambda64 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ CampaignNatives f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ CampaignNatives$$ExternalSyntheticLambda64(CampaignNatives campaignNatives, int i, byte b) {
        this.$r8$classId = b;
        this.f$0 = campaignNatives;
        this.f$1 = i;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A byte of 0 selects the first method; any other value falls to the default branch.
        byte b = this.$r8$classId;
        int i = this.f$1;
        CampaignNatives campaignNatives = this.f$0;
        switch (b) {
            case 0:
                CampaignNatives.$r8$lambda$oP_fAue3Q1ZdEJxe3_6G6fiuei8(campaignNatives, i);
                return;
            default:
                CampaignNatives.$r8$lambda$0lEznoTB_1K_c_Eu_4XbPrp0x68(campaignNatives, i);
                return;
        }
    }
}
