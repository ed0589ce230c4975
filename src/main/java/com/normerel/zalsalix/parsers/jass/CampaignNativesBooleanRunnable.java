/*
 * Wraps a CampaignNatives instance and one boolean as a Runnable, so a deferred call can later
 * reach one of five static CampaignNatives methods, chosen by classId. Because every field is
 * final, each run() passes the same captured pair.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesBooleanRunnable implements Runnable {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final boolean first;
    public final CampaignNatives natives;

    public CampaignNativesBooleanRunnable(final CampaignNatives natives, final boolean first, final byte classId) {
        this.classId = classId;
        this.natives = natives;
        this.first = first;
    }

    @Override
    public final void run() {
        // Ids 0 to 3 each pick their own target; every other byte value, negative ones included,
        // falls to the default branch.
        switch (classId) {
        case 0:
            CampaignNatives.$r8$lambda$uKqAxPuNMmNIoLsCfm4n37pBzXk(natives, first);
            break;
        case 1:
            CampaignNatives.$r8$lambda$5h0bAGNRrnpQQ83yJf_q2SUe8Wc(natives, first);
            break;
        case 2:
            CampaignNatives.$r8$lambda$U4tArnyZfYpFFRJGVx3k3uM34R0(natives, first);
            break;
        case 3:
            CampaignNatives.$r8$lambda$zLpOUcC0lUx2OwjEGKDAK_8W4sM(natives, first);
            break;
        default:
            CampaignNatives.$r8$lambda$wiwK_iLT6UX_RbimmwnuXS8612k(natives, first);
            break;
        }
    }
}
