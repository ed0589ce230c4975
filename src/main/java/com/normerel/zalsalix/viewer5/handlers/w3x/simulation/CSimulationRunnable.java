/*
 * Runs one of two static actions on a stored object, chosen by the byte id. Id 0 treats the object
 * as a CSimulation, and any other id treats it as a BufferedWriter for MovementTrace.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.io.BufferedWriter;

public final class CSimulationRunnable implements Runnable {
    public final byte classId;
    public final Object obj;

    public CSimulationRunnable(Object obj, byte classId) {
        this.classId = classId;
        this.obj = obj;
    }

    @Override
    public final void run() {
        byte classId = this.classId;
        Object obj = this.obj;
        // The cast throws ClassCastException when the stored object does not match the id.
        switch (classId) {
            case 0:
                CSimulation.$r8$lambda$3h8lGXYLlsQ2GehtXna65G7t3nQ((CSimulation) obj);
                return;
            default:
                MovementTrace.$r8$lambda$DEp9syaqOPi4ViCNSQSX3qN61Wo((BufferedWriter) obj);
                return;
        }
    }
}
