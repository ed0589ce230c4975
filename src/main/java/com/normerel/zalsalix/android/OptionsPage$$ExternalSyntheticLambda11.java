/*
 * Puts two different Boolean tests behind one Predicate. Its two captured objects change type
 * depending on the selector byte.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.LauncherOptions;

import java.util.function.Predicate;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda11 implements Predicate {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$1;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda11(Object obj, Object obj2, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = obj;
        this.f$1 = obj2;
    }

    @Override
    public final boolean test(Object obj) {
        // Selector 0 reads f$0 as a LauncherOptions.Row and f$1 as EngineSettings. Any other value
        // reads them as OptionsPage and GameCatalog.UnlockEntry. The tested object is always cast
        // to Boolean, so a non-Boolean argument throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                return OptionsPage.$r8$lambda$b4Q9g6GExMWmwvmLNhy_aFFxdCQ((LauncherOptions.Row) this.f$0, (EngineSettings) this.f$1, (Boolean) obj);
            default:
                return OptionsPage.$r8$lambda$x0dORaA0sUYqhPpgvup2hEfXL_g((OptionsPage) this.f$0,
                        (com.normerel.zalsalix.launcher.GameCatalog.UnlockEntry) this.f$1, (Boolean) obj);
        }
    }
}
