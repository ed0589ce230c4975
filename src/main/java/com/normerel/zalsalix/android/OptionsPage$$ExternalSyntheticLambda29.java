/*
 * Binds an EngineSettings object to one of four OptionsPage handlers that take an int. A caller
 * supplying an int reaches the handler along with the settings captured at construction.
 */
package com.normerel.zalsalix.android;

import java.util.function.IntConsumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda29 implements IntConsumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ EngineSettings f$0;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda29(EngineSettings engineSettings, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = engineSettings;
    }

    @Override
    public final void accept(int i) {
        // Selectors 0, 1 and 2 have their own handler. Every other byte, not only 3, runs the
        // fourth.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$TWrmSVlLiP2RMLayv8Ge_YUr3EY(this.f$0, i);
                return;
            case 1:
                OptionsPage.$r8$lambda$3nnphH3bbUa4633V4DJENzlnKMg(this.f$0, i);
                return;
            case 2:
                OptionsPage.$r8$lambda$0hahhfg7TlXuvpBSKSURc5z_sK8(this.f$0, i);
                return;
            default:
                OptionsPage.$r8$lambda$XkHjhZ2qGIW2HyFfEBK3expq8oM(this.f$0, i);
                return;
        }
    }
}
