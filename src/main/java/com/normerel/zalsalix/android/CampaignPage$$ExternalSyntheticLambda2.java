/*
 * An animator update listener. For tag 0 it feeds the animator's current play time, in
 * milliseconds, to a stored LongConsumer, so the consumer derives all motion from elapsed time.
 * For any other tag it passes the animator to a static method of the autocast ring.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class CampaignPage$$ExternalSyntheticLambda2 implements android.animation.ValueAnimator.AnimatorUpdateListener {
    public final /* synthetic */ byte $t;
    public final /* synthetic */ java.lang.Object f$0;

    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda2(java.lang.Object obj, byte b) {
        this.$t = b;
        this.f$0 = obj;
    }

    public final void onAnimationUpdate(android.animation.ValueAnimator valueAnimator) {
        switch (this.$t) {
            case 0:
                ((java.util.function.LongConsumer) this.f$0).accept(valueAnimator.getCurrentPlayTime());
                return;
            default:
                com.normerel.zalsalix.android.ProfileViews.AutocastRing.$r8$lambda$3i578_Fe6LgOJMM4XVC1TQxAPnM((com.normerel.zalsalix.android.ProfileViews.AutocastRing) this.f$0, valueAnimator);
                return;
        }
    }
}
