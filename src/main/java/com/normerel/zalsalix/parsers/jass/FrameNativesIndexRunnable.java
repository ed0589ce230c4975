/*
 * Captures a FrameNatives instance and an index so one of two static FrameNatives calls can run
 * later as a Runnable, with classId choosing which.
 */
package com.normerel.zalsalix.parsers.jass;

public final class FrameNativesIndexRunnable implements Runnable {
    // selects which action runs for the captured index
    public final byte classId;
    public final FrameNatives natives;
    public final int index;

    public FrameNativesIndexRunnable(FrameNatives frameNatives, int i, byte b) {
        this.classId = (byte) b;
        this.natives = frameNatives;
        this.index = i;
    }

    @Override
    public final void run() {
        // classId 0 selects createInjectItemIDThread; any other value, such as 1 or -3, selects
        // createInjectUnitIDThread.
        switch (this.classId) {
            case (byte) 0:
                FrameNatives.createInjectItemIDThread(this.natives, this.index);
                return;
            default:
                FrameNatives.createInjectUnitIDThread(this.natives, this.index);
                return;
        }
    }
}
