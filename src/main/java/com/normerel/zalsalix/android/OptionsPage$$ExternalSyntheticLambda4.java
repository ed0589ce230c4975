/*
 * Passes the value from a Consumer callback to one of five OptionsPage handlers on the captured
 * page. Four of them take a Boolean and one takes a ProblemReport.Result.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.ProblemReport;

import java.util.function.Consumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda4 implements Consumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OptionsPage f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda4(OptionsPage optionsPage, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
    }

    @Override
    public final void accept(Object obj) {
        // The cast happens inside each case because selector 3 expects a ProblemReport.Result.
        // Passing a Boolean to a selector-3 instance, or a Result to any other, throws
        // ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$SXBh_2MscobIO9I6EMcNjXbDGDA(this.f$0, (Boolean) obj);
                return;
            case 1:
                OptionsPage.$r8$lambda$n6jjpyeac6HUQcqPRbE2Zfc3BM8(this.f$0, (Boolean) obj);
                return;
            case 2:
                OptionsPage.$r8$lambda$7AfSBCkXUq5XcVo2M1cRdSMC6Uo(this.f$0, (Boolean) obj);
                return;
            case 3:
                OptionsPage.$r8$lambda$lgpR_wiT_uIry2RIxD3D_C8__sI(this.f$0, (ProblemReport.Result) obj);
                return;
            // Any byte other than 0 to 3 lands here and treats the input as a Boolean.
            default:
                OptionsPage.$r8$lambda$Djy5drGYKnHcvHqbDXAQNu1RMfo(this.f$0, (Boolean) obj);
                return;
        }
    }
}
