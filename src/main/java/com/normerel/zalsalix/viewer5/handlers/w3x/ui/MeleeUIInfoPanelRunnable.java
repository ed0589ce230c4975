/*
 * A Runnable whose classId selects one of the info panel's change handlers, so one class can serve
 * as several distinct callbacks.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

public final class MeleeUIInfoPanelRunnable implements Runnable {
    public final byte classId;
    public final MeleeUIInfoPanel panel;

    public MeleeUIInfoPanelRunnable(MeleeUIInfoPanel panel, byte classId) {
        this.classId = classId;
        this.panel = panel;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0: this.panel.hideStateChanged(); break;
            case 1: this.panel.lifeChanged(); break;
            case 2: this.panel.manaChanged(); break;
            // Any classId outside 0 to 2 goes to a static MeleeUIInfoPanel helper that receives
            // the panel.
            default: MeleeUIInfoPanel.$r8$lambda$diQMFBmpqs9S1LWjwSg_DXHzlMY(this.panel); break;
        }
    }
}
