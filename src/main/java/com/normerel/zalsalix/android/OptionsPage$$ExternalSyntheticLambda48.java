/*
 * Carries a page and a fixed int into a Consumer, so the int captured at construction travels with
 * the value received later.
 */
package com.normerel.zalsalix.android;

import java.util.List;
import java.util.function.Consumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda48 implements Consumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OptionsPage f$0;
    public final /* synthetic */ int f$1;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda48(OptionsPage optionsPage, int i, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
        this.f$1 = i;
    }

    @Override
    public final void accept(Object obj) {
        // Selector 0 expects a Boolean and any other byte a List. In both cases the same f$1 int
        // is passed before the received value.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$5fMmWNghPf9v4CYPAxXa7aHIvJ4(this.f$0, this.f$1, (Boolean) obj);
                return;
            default:
                OptionsPage.$r8$lambda$yynk0zqqS08qi22W1LHlO2yLmSk(this.f$0, this.f$1, (List) obj);
                return;
        }
    }
}
