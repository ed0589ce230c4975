/*
 * Wraps an edit box frame, a FrameNatives instance and an index into a Runnable whose run picks
 * one of two static FrameNatives calls by classId and passes all three captured values on.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.parsers.fdf.frames.EditBoxFrame;

public final class FrameNativesEditBoxRunnable implements Runnable {
    // selects which action runs for the captured edit box
    public final byte classId;
    public final FrameNatives natives;
    public final int index;
    public final EditBoxFrame frame;

    @Override
    public final void run() {
        // Only 0 goes to createFrameGetTextIndexThread; any other byte value, negatives included,
        // falls to runEditBoxAction.
        switch (this.classId) {
            case (byte) 0:
                FrameNatives.createFrameGetTextIndexThread(this.natives, this.index, this.frame);
                return;
            default:
                FrameNatives.runEditBoxAction(this.natives, this.index, this.frame);
                return;
        }
    }

    public FrameNativesEditBoxRunnable(FrameNatives frameNatives, int i, EditBoxFrame editBoxFrame, byte b) {
        this.classId = (byte) b;
        this.natives = frameNatives;
        this.index = i;
        this.frame = editBoxFrame;
    }
}
