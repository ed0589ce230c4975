/*
 * Captures two floats and a boolean with a CampaignNatives instance as a Runnable whose run()
 * calls one of two static CampaignNatives methods, chosen by classId.
 */
package com.normerel.zalsalix.parsers.jass;

public final class CampaignNativesFloatRunnable implements Runnable {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final float x;
    public final float y;
    public final boolean second;
    public final CampaignNatives natives;

    /**
     * The constructor takes classId first and natives fourth, but run() passes natives, x, y,
     * second to the target, so x and y must be given in that order.
     */
    public CampaignNativesFloatRunnable(final byte classId, final float x, final float y, final CampaignNatives natives,
            final boolean second) {
        this.classId = classId;
        this.natives = natives;
        this.x = x;
        this.y = y;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (classId) {
        case 0:
            CampaignNatives.$r8$lambda$_NPXcqxpvK7y44G9LpyYIB7KLco(natives, x, y, second);
            break;
        default:
            CampaignNatives.$r8$lambda$wIEsrBTOSOsGvIpIN97_K6pIRLo(natives, x, y, second);
            break;
        }
    }
}
