/*
 * Wraps two unrelated one-argument conversions in one Function type, choosing one by a byte tag
 * set at construction.
 */
package com.normerel.zalsalix.parsers.jass;

import java.util.function.Function;

public final /* synthetic */ class FrameNatives$$ExternalSyntheticLambda8 implements Function {
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ FrameNatives$$ExternalSyntheticLambda8(byte b) {
        this.$r8$classId = b;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.$r8$classId) {
            case 0:
                return FrameNatives.$r8$lambda$jmARw_jHeYe61UcKUmcyyq0QV24((Integer) obj);
            // Every tag except 0 lands here; the input is cast to String, so an Integer input with
            // such a tag throws ClassCastException.
            default:
                return PlatformNatives.$r8$lambda$d9J7Z88ucPV0Ex4ixXwI2MgaOas((String) obj);
        }
    }
}
