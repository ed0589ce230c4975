/*
 * A Consumer that keeps a page, a generation number, a loading label, a frame and two sizes, and
 * passes them, together with the list it receives, to one of two page callbacks chosen by a byte
 * id. Id 0 goes to LoadPage.bridgeOnSavesLoaded with save entries, and every other id goes to a
 * ReplayPage target with replay entries.
 */
package com.normerel.zalsalix.android;

public final class LoadPage$$ExternalSyntheticLambda6 implements java.util.function.Consumer {
    public final /* synthetic */ byte $id;
    /**
     * Typed as LauncherViews so one field can hold either page. Each case casts it to the page its
     * target needs.
     */
    public final /* synthetic */ LauncherViews f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ android.widget.TextView f$2;
    public final /* synthetic */ android.widget.FrameLayout f$3;
    public final /* synthetic */ float f$4;
    public final /* synthetic */ float f$5;

    public /* synthetic */ LoadPage$$ExternalSyntheticLambda6(LauncherViews launcherViews, int i, android.widget.TextView textView, android.widget.FrameLayout frameLayout, float f, float f2, byte b) {
        this.$id = b;
        this.f$0 = launcherViews;
        this.f$1 = i;
        this.f$2 = textView;
        this.f$3 = frameLayout;
        this.f$4 = f;
        this.f$5 = f2;
    }

    @Override // java.util.function.Consumer
    public final void accept(java.lang.Object obj) {
        // The received object is cast to a List without checking its elements or null. A null
        // result from the loader therefore reaches the target, and LoadPage treats it as an
        // unreadable list.
        switch (this.$id) {
            case 0:
                LoadPage loadPage = (LoadPage) this.f$0;
                float f = this.f$5;
                java.util.List<com.normerel.zalsalix.launcher.GameCatalog.SaveEntry> list = (java.util.List) obj;
                // The arguments go in the order generation, loading label, frame, width, inset, so
                // in the LoadPage signature f$4 is the width and f$5 the inset.
                LoadPage.bridgeOnSavesLoaded(loadPage, this.f$1, this.f$2, this.f$3, this.f$4, f, list);
                return;
            default:
                ReplayPage replayPage = (ReplayPage) this.f$0;
                float f2 = this.f$5;
                java.util.List<com.normerel.zalsalix.launcher.GameCatalog.ReplayEntry> list2 = (java.util.List) obj;
                ReplayPage.$r8$lambda$6NR7GtVloplww2lspqRxYicfQDE(replayPage, this.f$1, this.f$2, this.f$3, this.f$4, f2, list2);
                return;
        }
    }
}
