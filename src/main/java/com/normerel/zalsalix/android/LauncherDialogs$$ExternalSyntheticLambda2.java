/*
 * Window-insets listener whose behaviour is picked by $r8$classId: 0 passes the insets to
 * LauncherDialogs.liftDialog, and any other value hands the view and insets to an AndroidLauncher
 * static method. The object in f$0 must match the chosen branch, or its cast throws
 * ClassCastException.
 */
package com.normerel.zalsalix.android;

import android.view.View;
import android.view.WindowInsets;

public final /* synthetic */ class LauncherDialogs$$ExternalSyntheticLambda2
implements View.OnApplyWindowInsetsListener {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ LauncherDialogs$$ExternalSyntheticLambda2(Object object, byte b) {
        this.$r8$classId = b;
        this.f$0 = object;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        switch (this.$r8$classId) {
            default: {
                return AndroidLauncher.$r8$lambda$peQNjXr9cACRQr3F2Lc8or7_brQ((AndroidLauncher)this.f$0, view, windowInsets);
            }
            case 0: 
        }
        LauncherDialogs launcherDialogs = (LauncherDialogs)this.f$0;
        launcherDialogs.liftDialog(windowInsets);
        // Returning the view's own handling keeps the usual inset processing, so lifting the
        // dialog consumes nothing.
        return view.onApplyWindowInsets(windowInsets);
    }
}
