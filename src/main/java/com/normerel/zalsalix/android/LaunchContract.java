package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

/**
 * The hand-over between the launcher and the game activity: the launch request travels in the
 * intent's extras, a one-use token kept in private preferences tells a launcher start from any
 * other, and the game's result comes back as a JSON file in the private files folder.
 */
final class LaunchContract {
	private static final String PREFERENCES = "launchContract";
	private static final String TOKEN = "launchToken";
	private static final String RESULT_FILE = "gameResult.json";

	/** A LAN session is a live object, so it stays in this process rather than in the intent. */
	private static Object lanSession;

	private LaunchContract() {
	}

	/** Writes the request into the intent's extras. */
	static void put(final Intent intent, final LaunchRequest request) {
		intent.putExtra("campaign", request.campaign);
		intent.putExtra("customCampaign", request.customCampaign);
		intent.putExtra("mission", request.mission);
		intent.putExtra("campaignMaps", request.campaignMaps);
		intent.putExtra("mapfile", request.mapFile);
		intent.putExtra("difficulty", request.difficulty);
		intent.putExtra("mapChecked", request.mapChecked);
		intent.putExtra("customMap", request.customMap);
		intent.putExtra("slots", request.slots);
		intent.putExtra("options", request.options);
		intent.putExtra("saveFile", request.saveFile);
		intent.putExtra("replayfile", request.replayFile);
		intent.putExtra("replayForced", request.replayForced);
		intent.putExtra("profile", request.profile);
		intent.putExtra("skin", request.skin);
		intent.putExtra("edition", request.edition);
		intent.putExtra("portrait", request.portrait);
		intent.putExtra("lan", request.lan);
		lanSession = request.lan ? request.lanSession : null;
	}

	/** Reads back the request that {@link #put} wrote; an intent without one gives an empty request. */
	static LaunchRequest request(final Intent intent) {
		final LaunchRequest request = new LaunchRequest();
		request.campaign = intent.getIntExtra("campaign", -1);
		request.customCampaign = intent.getStringExtra("customCampaign");
		request.mission = intent.getIntExtra("mission", -1);
		request.campaignMaps = intent.getStringExtra("campaignMaps");
		request.mapFile = intent.getStringExtra("mapfile");
		request.difficulty = intent.getStringExtra("difficulty");
		request.mapChecked = intent.getBooleanExtra("mapChecked", false);
		request.customMap = intent.getStringExtra("customMap");
		request.slots = intent.getStringExtra("slots");
		request.options = intent.getStringExtra("options");
		request.saveFile = intent.getStringExtra("saveFile");
		request.replayFile = intent.getStringExtra("replayfile");
		request.replayForced = intent.getBooleanExtra("replayForced", false);
		request.profile = intent.getStringExtra("profile");
		request.skin = intent.getStringExtra("skin");
		request.edition = intent.getStringExtra("edition");
		request.portrait = intent.getIntExtra("portrait", 0);
		request.lan = intent.getBooleanExtra("lan", false);
		request.lanSession = request.lan ? lanSession : null;
		return request;
	}

	private static SharedPreferences preferences(final Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** Makes a new token, replacing any unused one. */
	static String newToken(final Context context) {
		final String token = UUID.randomUUID().toString();
		preferences(context).edit().putString(TOKEN, token).commit();
		return token;
	}

	/** True once for the token that {@link #newToken} made last; the token is then spent. */
	static boolean consumeToken(final Context context, final String token) {
		final SharedPreferences preferences = preferences(context);
		final String expected = preferences.getString(TOKEN, null);
		if (expected == null || !expected.equals(token)) {
			return false;
		}
		preferences.edit().remove(TOKEN).commit();
		return true;
	}

	private static File resultFile(final Context context) {
		return new File(context.getFilesDir(), RESULT_FILE);
	}

	/** Written by the game activity; replaces a result that the launcher has not taken. */
	static void writeResult(final Context context, final GameResult result) {
		final File file = resultFile(context);
		final File partial = new File(file.getPath() + ".part");
		try {
			Files.write(partial.toPath(), result.toJson().getBytes(StandardCharsets.UTF_8));
			if (!partial.renameTo(file)) {
				throw new IOException("Unable to rename " + partial);
			}
		}
		catch (final IOException e) {
			android.util.Log.e("Zalsalix", "Unable to write the game result", e);
		}
	}

	/** The result that the game wrote, taken once: null when there is none or it is unreadable. */
	static GameResult takeResult(final Context context) {
		final File file = resultFile(context);
		if (!file.isFile()) {
			return null;
		}
		try {
			return GameResult.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		catch (final IOException | IllegalArgumentException e) {
			android.util.Log.w("Zalsalix", "Unable to read the game result", e);
			return null;
		}
		finally {
			file.delete();
		}
	}

	/** Whether a crash log was written at or after the given time. */
	static boolean crashedSince(final Context context, final long launched) {
		final File latest = CrashLogs.latest(context);
		return latest != null && latest.lastModified() >= launched;
	}
}
