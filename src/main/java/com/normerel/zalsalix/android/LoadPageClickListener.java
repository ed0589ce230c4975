package com.normerel.zalsalix.android;

/**
 * The tap on the load button of the load page. Both ids start loading the chosen save.
 */
public final class LoadPageClickListener implements android.view.View.OnClickListener {
    public final /* synthetic */ byte $id;
    public final /* synthetic */ LoadPage f$0;

    public /* synthetic */ LoadPageClickListener(LoadPage loadPage, byte b) {
        this.$id = b;
        this.f$0 = loadPage;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(android.view.View view) {
        // Id 0 is the tablet button and any other id is the phone button. Both end in startLoad.
        switch (this.$id) {
            case 0:
                LoadPage.bridgeOnLoadTabletTap(this.f$0, view);
                return;
            default:
                LoadPage.bridgeOnLoadTap(this.f$0, view);
                return;
        }
    }
}
