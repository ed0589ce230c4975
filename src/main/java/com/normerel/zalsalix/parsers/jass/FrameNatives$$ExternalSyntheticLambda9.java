/*
 * Holds an owner object, a target object and an int, and on run passes them to one of six static
 * methods in FrameNatives, DestructableNatives, SoundNatives or UnitNatives, chosen by a byte tag.
 * Both objects are stored as Object and cast only inside run, so the tag must match the types
 * given at construction or run throws ClassCastException. Cases 2 and 3 pass the int before the
 * target, and the others pass it after.
 */
package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.CheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleCheckBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

public final /* synthetic */ class FrameNatives$$ExternalSyntheticLambda9 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ Object f$1;

    /**
     * The int comes before the frame here; for example (natives, 5, frame, (byte) 2) stores f$2 =
     * 5 and f$1 = frame.
     */
    public /* synthetic */ FrameNatives$$ExternalSyntheticLambda9(FrameNatives frameNatives, int i, AbstractRenderableFrame abstractRenderableFrame, byte b) {
        this.$r8$classId = b;
        this.f$0 = frameNatives;
        this.f$2 = i;
        this.f$1 = abstractRenderableFrame;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                FrameNatives.$r8$lambda$2k7n9_aJ0p0UNWUNQefcPUuB1_c((FrameNatives) this.f$0, (UIFrame) this.f$1, this.f$2);
                return;
            case 1:
                DestructableNatives.$r8$lambda$HbOrnBkw2bwlApOdiJQyLkF52BY((DestructableNatives) this.f$0, (CDestructable) this.f$1, this.f$2);
                return;
            case 2:
                // The int is passed second, before the frame, matching the parameter order this
                // method expects.
                FrameNatives.$r8$lambda$XNNpcPek2cLCNAMc7oxVEc2KxVo((FrameNatives) this.f$0, this.f$2, (CheckBoxFrame) this.f$1);
                return;
            case 3:
                FrameNatives.$r8$lambda$lkdbA_wvSW1JEeoOz4Ts_4se2rA((FrameNatives) this.f$0, this.f$2, (SimpleCheckBoxFrame) this.f$1);
                return;
            case 4:
                SoundNatives.$r8$lambda$MZ_k2cuPNjV6KWt_XjOm_TKqy_s((SoundNatives) this.f$0, (String) this.f$1, this.f$2);
                return;
            // Covers tag 5 and any other byte, so a mistaken tag reaches UnitNatives and fails on
            // the casts unless f$0 and f$1 happen to fit.
            default:
                UnitNatives.$r8$lambda$REEC_TUSyIHZNO_UMrw8w05qW3Q((UnitNatives) this.f$0, (CUnit) this.f$1, this.f$2);
                return;
        }
    }

    /**
     * Takes the target before the int, unlike the other constructor, and accepts any owner and
     * target type, for example a SoundNatives owner with a String target for tag 4.
     */
    public /* synthetic */ FrameNatives$$ExternalSyntheticLambda9(Object owner, Object target, int i, byte b) {
        this.$r8$classId = b;
        this.f$0 = owner;
        this.f$1 = target;
        this.f$2 = i;
    }
}
