/*
 * One Comparator picks its ordering from the byte given to its constructor: case 0 orders strings
 * in descending natural order, cases 1 to 8 pass the pair to a static method of another launcher
 * class, and any other value goes to the ProfileLogic method. Because the Comparator is raw, each
 * call casts its arguments, so a wrong element type throws ClassCastException only when compare
 * runs.
 */
package com.normerel.zalsalix.launcher;

import java.io.File;
import java.util.Comparator;

public final class SessionLog$$ExternalSyntheticLambda1 implements Comparator {
    /**
     * Set once at construction; every compare call switches on it to choose the branch.
     */
    public final /* synthetic */ byte $r8$classId;

    public /* synthetic */ SessionLog$$ExternalSyntheticLambda1(byte b) {
        this.$r8$classId = b;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.$r8$classId) {
            case 0:
                // The arguments are swapped, so "b" sorts before "a"; a null element throws
                // NullPointerException.
                return ((String) obj2).compareTo((String) obj);
            case 1:
                return CustomCampaigns.$r8$lambda$dSlw_v_75Gs6zaIpLYY1_vEDGuI((File) obj, (File) obj2);
            case 2:
                return com.normerel.zalsalix.launcher.GameCatalog.$r8$lambda$bY8JUcHsPFD_W0l_1DQnr5HMoiA((GameCatalog.Slot) obj, (GameCatalog.Slot) obj2);
            case 3:
                return com.normerel.zalsalix.launcher.GameCatalog.$r8$lambda$Fg9WkodW37LiKt5AZfVykFYXSks((GameCatalog.SaveEntry) obj, (GameCatalog.SaveEntry) obj2);
            case 4:
                return com.normerel.zalsalix.launcher.GameCatalog.$r8$lambda$_cpkc2rYxt0GLmyhUuxHKFSEGcQ((GameCatalog.ReplayEntry) obj, (GameCatalog.ReplayEntry) obj2);
            case 5:
                return MapListCache.$r8$lambda$pfCjFZO5VmE6HItea6LL6qHAxgU((GameCatalog.MapEntry) obj, (GameCatalog.MapEntry) obj2);
            case 6:
                return MapListCache.$r8$lambda$3_nLDb_e3_dbPrPw80kkZxCrrrQ((MapListCache.Skipped) obj, (MapListCache.Skipped) obj2);
            case 7:
                return MapSections.$r8$lambda$xGxARv2pjZBMCnx_erhCOzSprac((String) obj, (String) obj2);
            case 8:
                return ProfileData.$r8$lambda$IGYMyoUgQ9Go_9vheCskJq4sUYs((ProfileGame) obj, (ProfileGame) obj2);
            // Any id outside 0 to 8, negative bytes included, ends up here.
            default:
                return ProfileLogic.$r8$lambda$Hte3VmIHe7Jr4Chzi5mGHbq52IM((ProfileGame) obj, (ProfileGame) obj2);
        }
    }
}
