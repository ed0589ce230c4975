/*
 * Records a run of victories for one profile and compares the ProgressDelta between the
 * ProfileData loaded before and after each recordMatch with values computed directly from
 * AccountXp, CampaignMastery and AchievementDefs. Each result comes from victory(), which sends it
 * through toJson and fromJson, so the launcher records what it would read back. Five melee wins an
 * hour apart come first, and only the fifth win's delta is kept. A hard campaign mission follows,
 * and its own delta is checked.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.launcher.AccountXp;
import com.normerel.zalsalix.launcher.AchievementDefs;
import com.normerel.zalsalix.launcher.CampaignMastery;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProgressDelta;

/**
 * A victory that the game wrote as JSON is read back and recorded as the launcher
 * does on its return, and the match log, XP, level and achievements move by the rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProgressTest {

	private static GameResult victory(final long finished) {
		final GameResult won = new GameResult();
		won.result = "victory";
		won.source = "custom";
		won.kind = GameResult.KIND_MELEE;
		won.profile = "Ann";
		won.map = "Maps\\(2)Bridge.w3x";
		won.race = 1;
		won.score = new GameResult.Score();
		// The game lasts 18 minutes, which is the 18 passed to matchXp below; the only opponent is
		// an insane computer.
		won.seconds = 18 * 60;
		won.actions = 18 * 60;
		won.finished = finished;
		won.opponents.add(new GameResult.Opponent(GameResult.Opponent.AI, "insane", 2, 1));
		return GameResult.fromJson(won.toJson());
	}

	@Test
	public void victoriesMoveTheMatchLogXpAndAchievements() {
		final Context context = RuntimeEnvironment.getApplication();
		final Profiles profiles = new Profiles(context, context.getSharedPreferences("launcher", Context.MODE_PRIVATE));
		profiles.create("Ann", 0, true);
		final AchievementDefs defs = AchievementDefs.classic();
		final long day = 1_700_000_000_000L;
		ProgressDelta delta = null;
		// Each pass loads the profile before and after recording, so delta ends as the change made
		// by the fifth win alone.
		for (int game = 0; game < 5; game++) {
			final ProfileData before = ProfileData.load(profiles, "Ann", null, defs);
			profiles.recordMatch(victory(day + game * 3_600_000L), 1);
			delta = ProgressDelta.between(before.progress, ProfileData.load(profiles, "Ann", null, defs).progress, defs);
		}
		// Two hours after the last melee win; the parsed copy is turned into a hard campaign
		// mission with a score of 2000.
		final GameResult mission = victory(day + 6 * 3_600_000L);
		mission.source = "campaign";
		mission.kind = GameResult.KIND_CAMPAIGN;
		mission.campaign = 1;
		mission.mapKey = "classic:Human:01";
		mission.difficulty = "hard";
		mission.score.totalScore = 2000;
		final ProfileData before = ProfileData.load(profiles, "Ann", null, defs);
		profiles.recordMatch(mission, 1);
		final ProgressDelta campaignDelta = ProgressDelta.between(before.progress,
				ProfileData.load(profiles, "Ann", null, defs).progress, defs);
		assertEquals(6, profiles.matches("Ann").size());
		// The fifth win of the day against an insane computer, and the fifth melee win of its race.
		final long xp = AccountXp.matchXp("victory", 18, Collections.singletonList("ai:insane"), false, 4);
		assertEquals(xp, delta.xpGain);
		// The level checks take the account total to be four xp before the fifth win and five
		// after, so every one of the five wins must earn the same xp.
		assertEquals(AccountXp.levelOf(4 * xp).level, delta.levelBefore);
		assertEquals(AccountXp.levelOf(5 * xp).level, delta.levelAfter);
		// Exactly one achievement unlocks on the fifth win, and it is a melee one.
		assertEquals(1, delta.achievements.size());
		assertEquals(AchievementDefs.TYPE_MELEE, defs.get(delta.achievements.get(0)).type);
		// A first hard win of a mission: XP by the campaign rule, and the mission's mastery rises.
		assertEquals(AccountXp.campaignXp(CampaignMastery.factor(CampaignMastery.HARD),
				CampaignMastery.performance(2000, -1), 0), campaignDelta.xpGain);
		assertEquals("classic:Human:01", campaignDelta.missionKey);
		// For this first hard win, masteryGain is positive and rankedUp is true.
		assertTrue(campaignDelta.masteryGain > 0);
		assertTrue(campaignDelta.rankedUp());
	}
}
