/*
 * Wraps one target object and a byte tag in a single Runnable. run() uses the tag to choose an
 * action and casts the target to the type that action needs. The object therefore has to be built
 * with a target that matches its tag. Some branches call a method on the target directly, such as
 * counting down a latch or interrupting a thread. The others pass the target to a static method on
 * that type's class.
 */
package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.input.touch.TouchTarget;
import com.normerel.zalsalix.lan.ui.LanOverlay;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.SoundStreamWorker;
import com.normerel.zalsalix.viewer5.handlers.blp.TextureTranscoder;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderAttackInstant;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderDoodad;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderSpellEffect;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simthread.PendingLightning;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public final /* synthetic */ class LanGameStart$$ExternalSyntheticLambda0 implements Runnable {
    /**
     * Tag read by run(): 0 through 11 each pick their own case, and every other byte value,
     * including 12 and any negative one, runs the default branch.
     */
    public final /* synthetic */ byte $r8$classId;
    /**
     * Target handed to the chosen branch; if its runtime type does not match the tag's cast, run()
     * throws ClassCastException instead of acting.
     */
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LanGameStart$$ExternalSyntheticLambda0(Object obj, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // For example, tag 4 with a CountDownLatch counts the latch down once per run, and tag 5
        // with a Thread interrupts that thread; the tag alone fixes which branch runs.
        switch (this.$r8$classId) {
            case 0:
                ((LockstepTurnManager) this.f$0).catchUp();
                return;
            case 1:
                ((TouchTarget) this.f$0).touchCenterOnHero();
                return;
            case 2:
                ((LanOverlay.Host) this.f$0).leave();
                return;
            case 3:
                GameUI.$r8$lambda$iOKu_8jSOMjznH1w6r6DJ6iRPok((GameUI) this.f$0);
                return;
            case 4:
                ((CountDownLatch) this.f$0).countDown();
                return;
            case 5:
                ((Thread) this.f$0).interrupt();
                return;
            case 6:
                SoundStreamWorker.$r8$lambda$xe6LKIUoWAy5OffU_A4GSxHt2lU((SoundStreamWorker) this.f$0);
                return;
            case 7:
                // Here the target is a File rather than an object of the class whose static method
                // is called.
                TextureTranscoder.$r8$lambda$NDKwXwcRXoqRwlOX1EaF2rAnzb0((File) this.f$0);
                return;
            case 8:
                RenderAttackInstant.$r8$lambda$CNm2YazpPr_lnq1Xm4q_9Ngf_yM((RenderAttackInstant) this.f$0);
                return;
            case 9:
                RenderDoodad.$r8$lambda$M0mkDDHQBmtOC2bEDU5d7rm7XOo((RenderDoodad) this.f$0);
                return;
            case 10:
                RenderSpellEffect.$r8$lambda$_yKz3d5vR6YJewLhw390_VqhuH8((RenderSpellEffect) this.f$0);
                return;
            case 11:
                ((RenderWidget.UnitAnimationListenerImpl) this.f$0).modelLoaded();
                return;
            // Reached for any tag without its own case.
            default:
                PendingLightning.$r8$lambda$l1ZKjRTmZHqgqYb70LWOhyDGB9o((PendingLightning) this.f$0);
                return;
        }
    }
}
