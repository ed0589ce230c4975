/*
 * Packages two floats, a boolean and a CampaignNatives instance as a raw Consumer that passes the
 * accepted CSound, last, to one of two static CampaignNatives methods chosen by classId.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSound;

import java.util.function.Consumer;

public final class CampaignNativesSoundConsumer implements Consumer {
    // Selects which CampaignNatives callback this instance forwards to
    public final byte classId;
    public final float y;
    public final float x;
    public final boolean second;
    public final CampaignNatives natives;

    /**
     * The constructor takes y before x, and accept passes second, y, x, then the sound, so
     * swapping the floats at a call site swaps them at the target too.
     */
    public CampaignNativesSoundConsumer(final byte classId, final float y, final float x, final CampaignNatives natives,
            final boolean second) {
        this.classId = classId;
        this.natives = natives;
        this.second = second;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void accept(final Object object) {
        switch (classId) {
        case 0:
            CampaignNatives.$r8$lambda$wDxu2gUzGMFxsDQN04k6xKf82LE(natives, second, y, x, (CSound) object);
            break;
        default:
            CampaignNatives.$r8$lambda$6ym74179__XL_hT57j9M_4bMsPE(natives, second, y, x, (CSound) object);
            break;
        }
    }
}
