/*
 * A Runnable bound to one MultiSelectUnitStateListener. classId 0, 1, or any other value selects
 * one of three static helpers on the listener's class, and each helper receives the listener.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

public final class MeleeUIMultiSelectRunnable implements Runnable {
    public final MeleeUIInput.MultiSelectUnitStateListener listener;
    public final byte classId;

    public MeleeUIMultiSelectRunnable(MeleeUIInput.MultiSelectUnitStateListener listener, byte classId) {
        this.classId = classId;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (this.classId) {
            case 0: MeleeUIInput.MultiSelectUnitStateListener.$r8$lambda$VqoWIlCF_EaA8PIqUGPosukdxdU(this.listener); break;
            case 1: MeleeUIInput.MultiSelectUnitStateListener.$r8$lambda$n9INk0Q5ph7OxmTEzlqSbKBD8iU(this.listener); break;
            // Every id other than 0 and 1, including negative ones, falls through to this third
            // helper.
            default: MeleeUIInput.MultiSelectUnitStateListener.$r8$lambda$rhkQ3nf0aRtEFqgij3_IUtaJzg4(this.listener); break;
        }
    }
}
