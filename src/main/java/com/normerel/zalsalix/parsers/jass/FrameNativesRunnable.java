/*
 * Runs one deferred action on a single captured object, with classId deciding both the action and
 * the type the object is cast to.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;

public final class FrameNativesRunnable implements Runnable {
    // selects which action runs on the captured value
    public final byte classId;
    public final Object target;

    @Override
    public final void run() {
        // 0 expects a FrameNatives and 1 a CameraNatives; every other value treats target as a
        // SimulationRenderComponentWeather and calls remove on it.
        switch (this.classId) {
            case (byte) 0:
                FrameNatives.runFunctionThread((FrameNatives) this.target);
                return;
            case (byte) 1:
                CameraNatives.createCameraSetupCameraField((CameraNatives) this.target);
                return;
            default:
                ((SimulationRenderComponentWeather) this.target).remove();
                return;
        }
    }

    public FrameNativesRunnable(Object obj, byte b) {
        this.classId = (byte) b;
        this.target = obj;
    }
}
