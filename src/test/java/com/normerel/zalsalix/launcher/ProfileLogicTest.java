/*
 * Picks the first TYPE_IGR achievement from the classic definitions and checks that
 * ProfileLogic.achievementFile gives null when the flag is set and the lookup finds no file.
 */
package com.normerel.zalsalix.launcher;

import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

/** The icons of the profile's achievements page. */
public class ProfileLogicTest {

	/** An achievement of no category, on the Reforged skin without its portrait, shows no icon. */
	@Test
	public void anUncategorisedAchievementWithoutItsPortraitHasNoIcon() {
		final ProfileData data = new ProfileData("Ann", 0, Collections.emptyList(), null);
		data.achievements = AchievementDefs.classic();
		final AchievementDefs.Def igr = data.achievements.all().stream()
				.filter(def -> AchievementDefs.TYPE_IGR.equals(def.type)).findFirst().get();
		// The lambda answers false for every path, so no image can be found.
		assertNull(ProfileLogic.achievementFile(data, igr, true, path -> false));
	}
}
