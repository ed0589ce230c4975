/*
 * A Runnable that holds three captured objects and a byte id, and on run casts the objects to the
 * types its target expects and passes them to one static method chosen by that id. Ids 0 through
 * 13 each name one target, and any other id goes to the LauncherActivity target. Only id 0 reaches
 * LoadPage, through bridgeFilterSaves, which lists the saves again against the filter text.
 */
package com.normerel.zalsalix.android;

public final class LoadPage$$ExternalSyntheticLambda3 implements java.lang.Runnable {
    /**
     * Picks which static target run calls. It is fixed at construction, so one instance always
     * calls the same target.
     */
    public final /* synthetic */ byte $id;
    /**
     * The three captured values are stored untyped and each case casts them. If the id and the
     * stored objects do not match, a ClassCastException is thrown when run executes, not when the
     * instance is built.
     */
    public final /* synthetic */ java.lang.Object f$0;
    public final /* synthetic */ java.lang.Object f$1;
    public final /* synthetic */ java.lang.Object f$2;

    /**
     * Arguments come in capture order with the id last, and nothing reads the fields until run.
     */
    public /* synthetic */ LoadPage$$ExternalSyntheticLambda3(java.lang.Object obj, java.lang.Object obj2, java.lang.Object obj3, byte b) {
        this.$id = b;
        this.f$0 = obj;
        this.f$1 = obj2;
        this.f$2 = obj3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Each case returns right after its call, so each call to run reaches exactly one target.
        switch (this.$id) {
            case 0:
                // For id 0, f$1 must be the list layout and f$2 the filter field, in the parameter
                // order of bridgeFilterSaves.
                LoadPage.bridgeFilterSaves((LoadPage) this.f$0, (android.widget.LinearLayout) this.f$1, (android.widget.EditText) this.f$2);
                return;
            case 1:
                AndroidLauncher$3.$r8$lambda$sWfpjB_EtaSGsdyxlQ9hiiEEVzo((AndroidLauncher$3) this.f$0, (java.lang.Thread) this.f$1, (java.lang.Throwable) this.f$2);
                return;
            case 2:
                DataFolderActivity.$r8$lambda$xE_kFqNesYlt_kMkuRar0MFu0Zs((DataFolderActivity) this.f$0, (java.lang.String) this.f$1, (SkinCache) this.f$2);
                return;
            case 3:
                LobbyPage.$r8$lambda$Cp1Nu_wIQ6_39VgchROnCYKT4sA((LobbyPage) this.f$0, (com.normerel.zalsalix.launcher.lan.LanLauncherModel) this.f$1, (java.lang.Runnable) this.f$2);
                return;
            case 4:
                OptionsPage.$r8$lambda$KVgdpxR4XAHz5XnyDlagIjupfEw((OptionsPage) this.f$0, (java.io.File) this.f$1, (com.normerel.zalsalix.launcher.DataFolderCheck.Readability) this.f$2);
                return;
            case 5:
                OptionsPage.$r8$lambda$VvtJLI0CgsjvjkzjX9tcwMB7mXs((OptionsPage) this.f$0, (com.normerel.zalsalix.launcher.ProblemReport.Result) this.f$1, (java.lang.String) this.f$2);
                return;
            case 6:
                PrepPage.$r8$lambda$YgGXaC5DeE8kJVZMid3P3QvuKSw((PrepPage) this.f$0, (boolean[]) this.f$1, (SkinCache) this.f$2);
                return;
            case 7:
                PrepPage.$r8$lambda$lwr0eiL03wluvUSr4RlOiFVj9WU((PrepPage) this.f$0, (SkinCache) this.f$1, (java.lang.Exception) this.f$2);
                return;
            case 8:
                ProfileMatchesPage.$r8$lambda$uWedNBACAG1Ki5_msNP35UpvIqk((ProfileMatchesPage) this.f$0, (com.normerel.zalsalix.launcher.ProfileGame) this.f$1, (com.normerel.zalsalix.android.LauncherKit.GlueButton) this.f$2);
                return;
            case 9:
                ProfileMatchesPage.$r8$lambda$Cm2GflYtCqM6Gvw9mM7tBgfuv9U((ProfileMatchesPage) this.f$0, (android.view.View) this.f$1, (java.lang.Runnable) this.f$2);
                return;
            case 10:
                ProfileToasts.$r8$lambda$XSowuIcOY0IAF6P_nVHjMVBIXGM((ProfileToasts) this.f$0, (android.view.View) this.f$1, (com.normerel.zalsalix.launcher.ProfileData) this.f$2);
                return;
            case 11:
                ReplayPage.$r8$lambda$upeghWl3WaLGCj_ZMvux9AwlRtY((ReplayPage) this.f$0, (com.normerel.zalsalix.launcher.GameCatalog.ReplayEntry) this.f$1, (java.lang.String) this.f$2);
                return;
            case 12:
                AndroidLauncher.$r8$lambda$qZS94zebFvqEZI7Bu7lZRU2UtFM((AndroidLauncher) this.f$0, (java.lang.Runnable) this.f$1, (java.util.List) this.f$2);
                return;
            case 13:
                DataFolderActivity.$r8$lambda$EGsdfziR4LlPvGr1c0UzXt1r_uw((DataFolderActivity) this.f$0, (java.util.List) this.f$1, (com.normerel.zalsalix.launcher.GameImportRunner) this.f$2);
                return;
            // Every id not matched above, including negative bytes, ends here, so an unmatched id
            // still calls the LauncherActivity target rather than failing.
            default:
                LauncherActivity.$r8$lambda$956JKirCSO2FB7JtdfAZRvmQK40((LauncherActivity) this.f$0, (com.normerel.zalsalix.launcher.ProfileData) this.f$1, (com.normerel.zalsalix.launcher.ProgressDelta) this.f$2);
                return;
        }
    }
}
