/*
 * Dispatches string field reads the same way: a byte id fixed at construction picks, on each get
 * call, one static ObjectFieldNatives method to receive the natives object and the cast target,
 * and its string is returned as is.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final class ObjectFieldNatives$StringGetDispatcher implements ObjectFieldNatives.StringGet {
    // Selects which ObjectFieldNatives getter this instance forwards to
    public final byte classId;

    public ObjectFieldNatives$StringGetDispatcher(final byte classId) {
        this.classId = classId;
    }

    @Override
    public final String get(final ObjectFieldNatives natives, final Object target) {
        return switch (this.classId) {
            // Ids 0 and 2 cast target to CUnit, while 1, 3 and the default cast to CItem; a target
            // of the wrong type throws ClassCastException.
            case 0 -> ObjectFieldNatives.$r8$lambda$OSWt8Q39NjQaPJmEMOzGQPJ9Sw8(natives, (CUnit) target);
            case 1 -> ObjectFieldNatives.$r8$lambda$KCq7FuvqS3v0i2kR8SHQ40krcvM(natives, (CItem) target);
            case 2 -> ObjectFieldNatives.$r8$lambda$_R5ywzg60cL2gY3BqpxraL17z3s(natives, (CUnit) target);
            case 3 -> ObjectFieldNatives.$r8$lambda$_rXVaYF0uScUC_8wnmggrKVwbbg(natives, (CItem) target);
            default -> ObjectFieldNatives.$r8$lambda$a03jxgm6zlkD4jP4E7d_m_j4zWM(natives, (CItem) target);
        };
    }
}
