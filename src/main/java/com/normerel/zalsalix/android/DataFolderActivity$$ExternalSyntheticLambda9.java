/*
 * Runs one of five static DataFolderActivity methods on the held activity, so a single Runnable
 * type can carry several actions.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class DataFolderActivity$$ExternalSyntheticLambda9 implements Runnable {
    /**
     * Picks the action in run, and is fixed by the constructor: 0 to 3 each name their own method,
     * and any other value falls to the default branch.
     */
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ DataFolderActivity f$0;

    public /* synthetic */ DataFolderActivity$$ExternalSyntheticLambda9(DataFolderActivity dataFolderActivity, byte b) {
        this.$r8$classId = b;
        this.f$0 = dataFolderActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every branch returns straight after its call, so exactly one method runs per call to
        // run.
        switch (this.$r8$classId) {
            case 0:
                DataFolderActivity.$r8$lambda$ni7KocQGWqvx1W9RIjOnZLferUc(this.f$0);
                return;
            case 1:
                DataFolderActivity.$r8$lambda$DJHOujgrwXhSaqipSrKdJMf_c7A(this.f$0);
                return;
            case 2:
                DataFolderActivity.$r8$lambda$XpHyJkkHnTe3zWt_k5gUKagz3eE(this.f$0);
                return;
            case 3:
                DataFolderActivity.$r8$lambda$314N70eil_ztuXFrvW_8wsL41WM(this.f$0);
                return;
            default:
                DataFolderActivity.$r8$lambda$OKDIdL5oYQo1CrP6w1Q2mC6qadw(this.f$0);
                return;
        }
    }
}
