/*
 * A long-click listener that serves four kinds of hold, picked by the tag byte. Tag 0 shows a hint
 * on the campaign page, anchored on the stored view and using the stored text. Tags 1 to 3 pass
 * the options page, a stored view, the text and the held view to static methods of the options
 * page; tags 1 and 3 cast the stored view to LinearLayout and TextView.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class CampaignPage$$ExternalSyntheticLambda6 implements android.view.View.OnLongClickListener {
    public final /* synthetic */ byte $t;
    public final /* synthetic */ com.normerel.zalsalix.android.LauncherViews f$0;
    public final /* synthetic */ android.view.View f$1;
    public final /* synthetic */ java.lang.String f$2;

    public /* synthetic */ CampaignPage$$ExternalSyntheticLambda6(com.normerel.zalsalix.android.LauncherViews launcherViews, android.view.View view, java.lang.String str, byte b) {
        this.$t = b;
        this.f$0 = launcherViews;
        this.f$1 = view;
        this.f$2 = str;
    }

    public final boolean onLongClick(android.view.View view) {
        switch (this.$t) {
            case 0:
                ((com.normerel.zalsalix.android.CampaignPage) this.f$0).showHint(this.f$1, this.f$2);
                // Returning true consumes the long press, so Android does not also deliver an
                // ordinary click for it.
                return true;
            case 1:
                // For tags 1 to 3, whether the hold is consumed is decided by the options page's
                // method, which returns the value given back here.
                return com.normerel.zalsalix.android.OptionsPage.$r8$lambda$mAz0AvHolV3DfiQI8dNHOpavs8I((com.normerel.zalsalix.android.OptionsPage) this.f$0, (android.widget.LinearLayout) this.f$1, this.f$2, view);
            case 2:
                return com.normerel.zalsalix.android.OptionsPage.$r8$lambda$nOyam24ESLt0__J7WHS8lI_yr44((com.normerel.zalsalix.android.OptionsPage) this.f$0, this.f$1, this.f$2, view);
            default:
                return com.normerel.zalsalix.android.OptionsPage.$r8$lambda$qVj42HVnbi1uGuZLLET44LKdgM0((com.normerel.zalsalix.android.OptionsPage) this.f$0, (android.widget.TextView) this.f$1, this.f$2, view);
        }
    }
}
