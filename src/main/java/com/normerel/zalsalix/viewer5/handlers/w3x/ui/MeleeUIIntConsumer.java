/*
 * An IntConsumer whose classId picks the method of target that receives the int. The target's
 * runtime type must fit the case: MeleeUI for 0 and MeleeUIMinimapPanel for every other id.
 * Otherwise the cast throws ClassCastException.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import java.util.function.IntConsumer;

public final class MeleeUIIntConsumer implements IntConsumer {
    public final byte classId;
    public final Object target;

    public MeleeUIIntConsumer(Object target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void accept(int renderPeer) {
        switch (this.classId) {
            case 0: MeleeUI.$r8$lambda$pukn_5s7h_jKe7T7Dqut_BTzJm4((MeleeUI) this.target, renderPeer); break;
            case 1: MeleeUIMinimapPanel.$r8$lambda$INRdUy446qLAcXoZ3ZVEfYTnicw((MeleeUIMinimapPanel) this.target, renderPeer); break;
            case 2: ((MeleeUIMinimapPanel) this.target).setAllyColorFilterByPlayer(renderPeer); break;
            case 3: MeleeUIMinimapPanel.$r8$lambda$ycMP8A82QzSndOyVwmH72lhp9_o((MeleeUIMinimapPanel) this.target, renderPeer); break;
            // Ids 1, 3 and any unlisted value go to static MeleeUIMinimapPanel helpers taking the
            // panel; only id 2 calls a panel method directly.
            default: MeleeUIMinimapPanel.$r8$lambda$0ndkp5vzZZap9KFa3VDth6wl414((MeleeUIMinimapPanel) this.target, renderPeer); break;
        }
    }
}
