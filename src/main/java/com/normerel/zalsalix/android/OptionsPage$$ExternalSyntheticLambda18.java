/*
 * One object serves both as a data-package source and as a slider listener. It stores three
 * untyped captures whose meaning depends on which interface method is called.
 */
package com.normerel.zalsalix.android;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.normerel.zalsalix.launcher.DataPackage;

import java.io.IOException;

public final /* synthetic */ class OptionsPage$$ExternalSyntheticLambda18 implements DataFolderActivity.PackageSource, LauncherKit.Slider.Listener {
    public final /* synthetic */ Object f$0;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Object f$3;

    public /* synthetic */ OptionsPage$$ExternalSyntheticLambda18(Object obj, Object obj2, Object obj3) {
        this.f$0 = obj;
        this.f$2 = obj2;
        this.f$3 = obj3;
    }

    @Override
    public final void changed(int i, boolean z) {
        OptionsPage.$r8$lambda$Cfyuya8P3o4J7RNQsJ0GSxZWaDM((OptionsPage) this.f$0, (TextView) this.f$2, (EngineSettings) this.f$3, i, z);
    }

    @Override
    public final DataPackage open() throws IOException {
        return DataFolderActivity.$r8$lambda$QPSA_QOfzmIUfv5XlnNQHJknx0k((Context) this.f$0, (Uri) this.f$2, (String) this.f$3);
    }
}
