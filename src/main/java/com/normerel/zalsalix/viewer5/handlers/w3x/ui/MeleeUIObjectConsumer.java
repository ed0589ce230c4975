/*
 * A Consumer whose classId fixes both the target's type and how the accepted object is used. Id 0
 * passes a SpriteBatch to a static MeleeUI helper, and id 1 hands a Runnable to the viewer's
 * whileSimulationHeld. Any other id registers the Runnable as an AllyColorFilter listener.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.util.function.Consumer;

public final class MeleeUIObjectConsumer implements Consumer {
    public final byte classId;
    public final Object target;

    public MeleeUIObjectConsumer(Object target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final void accept(Object secondary) {
        switch (this.classId) {
            case 0: MeleeUI.$r8$lambda$7BUv0hArxmQ9NtWgpmQUdKgjEKo((MeleeUI) this.target, (SpriteBatch) secondary); break;
            case 1: {
                ((War3MapViewer) this.target).whileSimulationHeld((Runnable) secondary);
                break;
            }
            // Both the target and the argument are cast, so a mismatched pairing fails with
            // ClassCastException.
            default: {
                ((AllyColorFilter) this.target).addListener((Runnable) secondary);
            }
        }
    }
}
