/*
 * A campaign LaunchRequest is put into an intent and read back with the same toString and source.
 * A token from newToken is accepted once: a forged one is refused, and a second use of the real
 * one is refused. A GameResult built from the request is written and taken back once, after which
 * nothing remains to take. The token is made after the request is put into the intent, and reading
 * the request does not consume it.
 */
package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;

/**
 * A launch request travels in the intent with a one-use token, and the game's
 * result is taken back once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchContractTest {

	@Test
	public void requestTokenAndResultCrossOnce() {
		final Application app = RuntimeEnvironment.getApplication();
		final LaunchRequest request = new LaunchRequest();
		request.campaign = 2;
		request.mission = 3;
		request.campaignMaps = LaunchRequest.CAMPAIGN_MAPS_CLASSIC;
		request.mapFile = "Maps\\Campaign\\Human03.w3m";
		request.difficulty = "hard";
		request.profile = "Ann";
		request.portrait = 4;
		final Intent intent = new Intent(app, AndroidLauncher.class);
		LaunchContract.put(intent, request);
		final String token = LaunchContract.newToken(app);
		final LaunchRequest read = LaunchContract.request(intent);
		// Compares the text forms, so every field that toString prints must survive the trip
		// through the intent.
		assertEquals(request.toString(), read.toString());
		// With campaign and mission set, the request reads back as a campaign start.
		assertEquals(LaunchRequest.SOURCE_CAMPAIGN, read.source());
		assertEquals("Ann", read.profile);
		assertEquals(4, read.portrait);
		// An unknown string is refused without using up the real token.
		assertFalse(LaunchContract.consumeToken(app, "forged"));
		assertTrue(LaunchContract.consumeToken(app, token));
		// The same token used a second time is refused, so each token opens one launch only.
		assertFalse(LaunchContract.consumeToken(app, token));

		final GameResult won = new GameResult();
		won.result = "victory";
		won.source = read.source();
		won.campaign = read.campaign;
		won.map = read.mapFile;
		won.profile = read.profile;
		LaunchContract.writeResult(app, won);
		final GameResult taken = LaunchContract.takeResult(app);
		// The JSON forms are compared, so the taken result carries every field that was written.
		assertEquals(won.toJson(), taken.toJson());
		// Taking the result removes it, so a second take finds nothing.
		assertNull(LaunchContract.takeResult(app));
	}
}
