/*
 * Holds one of two deferred actions as a Runnable, chosen by which constructor built it. One
 * launches a replay through the replay page's activity. The other passes a profile page, an index
 * and profile data to that page's delete callback.
 */
package com.normerel.zalsalix.android;

import com.normerel.zalsalix.launcher.GameCatalog.ReplayEntry;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.ProfileData;

public final class ReplayPage$$ExternalSyntheticLambda10 implements Runnable {
	/**
	 * Picks the branch in run: 0 from the replay constructor, 1 from the profile constructor.
	 */
	public final /* synthetic */ byte $r8$classId;
	public final /* synthetic */ LauncherViews f$0;
	public final /* synthetic */ int f$2;
	public final /* synthetic */ Object f$1;

	public /* synthetic */ ReplayPage$$ExternalSyntheticLambda10(ReplayPage replayPage, ReplayEntry replayEntry,
			int i) {
		this.$r8$classId = 0;
		this.f$0 = replayPage;
		this.f$1 = replayEntry;
		this.f$2 = i;
	}

	public /* synthetic */ ReplayPage$$ExternalSyntheticLambda10(ProfileSummaryPage profileSummaryPage, int i,
			ProfileData profileData) {
		this.$r8$classId = 1;
		this.f$0 = profileSummaryPage;
		this.f$2 = i;
		this.f$1 = profileData;
	}

	public final void run() {
		switch (this.$r8$classId) {
		case 0:
			ReplayPage replayPage = (ReplayPage) this.f$0;
			// The int captured at construction becomes the launch code.
			replayPage.activity.launchGame(LaunchRequest.replay((ReplayEntry) this.f$1, true), this.f$2);
			return;
		// Any selector other than 0 takes the profile branch.
		default:
			ProfileSummaryPage.lambda$askDeleteProfile$9((ProfileSummaryPage) this.f$0, this.f$2,
					(ProfileData) this.f$1);
			return;
		}
	}
}
