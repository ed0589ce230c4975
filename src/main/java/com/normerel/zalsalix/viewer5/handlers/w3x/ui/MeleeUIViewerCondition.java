/*
 * A BooleanSupplier that reads one flag from a War3MapViewer: classId 0 asks whether the viewer is
 * a package interface, and any other id asks whether its simulation is threaded.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.util.function.BooleanSupplier;

public final class MeleeUIViewerCondition implements BooleanSupplier {
    public final byte classId;
    public final War3MapViewer viewer;

    public MeleeUIViewerCondition(War3MapViewer viewer, byte classId) {
        this.classId = classId;
        this.viewer = viewer;
    }

    @Override
    public final boolean getAsBoolean() {
        switch (this.classId) {
            case 0:  return this.viewer.isPackageInterface();
            default: return this.viewer.isSimulationThreaded();
        }
    }
}
