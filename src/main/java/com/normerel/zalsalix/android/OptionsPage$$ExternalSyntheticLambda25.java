/*
 * Stores one of three OptionsPage actions on a ProblemReport.Result as a Runnable, so the page and
 * result captured now are handled whenever run is called.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.ProblemReport;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda25 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OptionsPage f$0;
    public final /* synthetic */ ProblemReport.Result f$1;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda25(OptionsPage optionsPage, ProblemReport.Result result, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
        this.f$1 = result;
    }

    @Override
    public final void run() {
        // Bytes 0 and 1 pick their handlers, and any other byte runs the third. Nothing is checked
        // before forwarding, so a null result reaches the handler as is.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$v_rJrOm_LtLI2BiYTqgzjxNOnaA(this.f$0, this.f$1);
                return;
            case 1:
                OptionsPage.$r8$lambda$t5Wb5ARahrjdYsGT4bwFJAesKJA(this.f$0, this.f$1);
                return;
            default:
                OptionsPage.$r8$lambda$UaUoB5Ktm4F9hfSXFSQIN7K8mks(this.f$0, this.f$1);
                return;
        }
    }
}
