/*
 * Lets one DataFolderActivity serve as both a GameSetupText.Texts and a
 * StorageTree.DownloadsIndex: each interface method passes the held activity and its own argument
 * to a static DataFolderActivity method and returns that method's result unchanged.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.GameSetupText;
import com.normerel.zalsalix.launcher.StorageTree;

public final /* synthetic */ class DataFolderActivity$$ExternalSyntheticLambda7 implements GameSetupText.Texts,
        StorageTree.DownloadsIndex {
    /**
     * The activity every call is forwarded to, fixed by the constructor.
     */
    public final /* synthetic */ DataFolderActivity f$0;

    public /* synthetic */ DataFolderActivity$$ExternalSyntheticLambda7(DataFolderActivity dataFolderActivity) {
        this.f$0 = dataFolderActivity;
    }

    @Override // com.normerel.zalsalix.launcher.GameSetupText.Texts
    public final String get(String str, Object[] objArr) {
        return DataFolderActivity.$r8$lambda$C0M8847XZYsyLTqW0SZoEN93u8c(this.f$0, str, objArr);
    }

    @Override // com.normerel.zalsalix.launcher.StorageTree.DownloadsIndex
    public final StorageTree.Location locate(String str) {
        return DataFolderActivity.$r8$lambda$FUwpnAJYGuIM5BGT2dN3_6hxyP8(this.f$0, str);
    }
}
