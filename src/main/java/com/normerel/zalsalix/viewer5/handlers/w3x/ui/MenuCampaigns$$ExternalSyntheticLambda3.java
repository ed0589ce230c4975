/*
 * Defers a two-int callback to an owner object held in captured0. classId 0 calls
 * MenuCampaigns.onMissionClicked with the campaign number and mission index. Any other value calls
 * MenuBattleNetServerListener.onLogonSelected with the same two ints.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

// Shared runnable: classId selects which captured owner handles the click.
public final class MenuCampaigns$$ExternalSyntheticLambda3 implements Runnable {
    public final byte classId;
    public final Object captured0;
    public final int captured1;
    public final int captured2;
    public MenuCampaigns$$ExternalSyntheticLambda3(Object captured0, int captured1, int captured2, byte classId) {
        this.classId = classId;
        this.captured0 = captured0;
        this.captured1 = captured1;
        this.captured2 = captured2;
    }
    @Override
    @SuppressWarnings({"all","unchecked","rawtypes"})
    public final void run() {
        byte classId = this.classId;
        int captured2 = this.captured2;
        int captured1 = this.captured1;
        Object captured0 = this.captured0;
        // The two int captures are passed unchanged, so their meaning depends on the target that
        // classId selects.
        switch (classId) {
            case 0:
            ((MenuCampaigns)captured0).onMissionClicked(
                (int)captured1, (int)captured2);
            return;
            default:
            ((MenuBattleNetServerListener) captured0).onLogonSelected(
                (int) captured1,
                (int) captured2
            );
            return;
        }
    }
}
