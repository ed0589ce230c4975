/*
 * Packs one of six no-argument OptionsPage actions into a Runnable. It holds only the page and a
 * selector byte, so the action can be stored and run later.
 */
package com.normerel.zalsalix.android;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda7 implements Runnable {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OptionsPage f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda7(OptionsPage optionsPage, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
    }

    @Override
    public final void run() {
        // Bytes 0 to 4 each name a handler, and any other value, including 5, larger or negative
        // bytes, runs the sixth. Each call to run invokes the handler again, so running the same
        // instance twice repeats its action.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$95SsyLOmECbO9e_oioEIY4q7uLg(this.f$0);
                return;
            case 1:
                OptionsPage.$r8$lambda$loN783y9LSEYrQZv7op62rX3P0U(this.f$0);
                return;
            case 2:
                OptionsPage.$r8$lambda$bGv9lDibtGNfWpksxLIPh3WMU74(this.f$0);
                return;
            case 3:
                OptionsPage.$r8$lambda$75UX4RgjwZmptjVMb7EzGSHxSyI(this.f$0);
                return;
            case 4:
                OptionsPage.$r8$lambda$rLM02BVdHiLphTJrqmDTgkUiXf8(this.f$0);
                return;
            default:
                OptionsPage.$r8$lambda$5dBDKwT5hSqT1AFOboa_l9Lgmx0(this.f$0);
                return;
        }
    }
}
