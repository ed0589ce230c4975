package com.normerel.zalsalix.android;

import android.app.Activity;
import android.os.Build;
import android.window.OnBackInvokedDispatcher;

/**
 * The one place Android 13's back callback types are named. Those classes do not exist on earlier
 * releases, so no code path that can run there may name them.
 */
final class BackCallbacks {
    private BackCallbacks() {
    }

    /**
     * Registers {@code leave} for Back on SDKs that have the back callback; returns whether it did.
     */
    public static boolean register(final Activity activity, final Runnable leave) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // Returning false tells the caller that Back was not registered here.
            return false;
        }
        // The nested class is loaded only on this line, so older releases never resolve
        // OnBackInvokedDispatcher.
        Registration.register(activity, leave);
        return true;
    }

    /** The only declaration naming the back callback types; reached behind the SDK guard. */
    private static final class Registration {
        public static void register(final Activity activity, final Runnable leave) {
            // leave::run adapts the Runnable to the callback interface.
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, leave::run);
        }
    }
}
