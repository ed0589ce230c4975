/*
 * Wraps one of two OptionsPage actions as an IntConsumer. Each action gets the captured page, the
 * settings, a captured collection and the received int. The byte given at construction decides
 * which action runs.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.datasources.GraphicsSet;

import java.util.List;
import java.util.function.IntConsumer;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda0 implements IntConsumer {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ OptionsPage f$0;
    public final /* synthetic */ EngineSettings f$1;
    /**
     * Typed as Object so both actions can share the field. Its real type depends on $r8$classId.
     */
    public final /* synthetic */ Object f$2;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda0(OptionsPage optionsPage, EngineSettings engineSettings, Object obj, byte classId) {
        this.$r8$classId = classId;
        this.f$0 = optionsPage;
        this.f$1 = engineSettings;
        this.f$2 = obj;
    }

    @Override
    public final void accept(int i) {
        // Selector 0 casts f$2 to List, and any other value casts it to GraphicsSet[]. If the byte
        // and the object do not match, the cast throws ClassCastException.
        switch (this.$r8$classId) {
            case 0:
                OptionsPage.$r8$lambda$z9U6QUQtJSd5TMDA9J_0ZKq8IGo(this.f$0, this.f$1, (List) this.f$2, i);
                return;
            default:
                OptionsPage.$r8$lambda$gbsOeRZBY6n41gdbkhj8lgXBPwA(this.f$0, this.f$1, (GraphicsSet[]) this.f$2, i);
                return;
        }
    }
}
