package com.normerel.zalsalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.zip.CRC32;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import com.sun.net.httpserver.HttpServer;

import com.normerel.zalsalix.stubs.ShadowAndroidGraphics;

/**
 * The launcher as a user taps it, under Robolectric with a small game data folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class LauncherActivityTest {
	/**
	 * Each test gets a fresh root folder, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The files the launcher checks for in a folder of loose game data. */
	static File gameData(final File folder) throws IOException {
		// The same eight files that the data-setup test packs with backslash paths under "Game\".
		for (final String file : new String[] { "ui/WorldEditGameStrings.txt", "units/UnitData.slk", "Scripts/common.j",
				"Scripts/Blizzard.j", "UI/war3skins.txt", "UI/MiscData.txt", "Units/CommandFunc.txt",
				"Units/CommandStrings.txt" }) {
			final File target = new File(folder, file);
			target.getParentFile().mkdirs();
			Files.write(target.toPath(), (file.endsWith(".slk") ? "ID;P\nE\n" : "[Default]\n").getBytes(StandardCharsets.UTF_8));
		}
		return folder;
	}

	static void writeIni(final File data) throws IOException {
		// A single Folder data source whose quoted path is the given folder, written where
		// SkinCache expects the settings. Tests may append sections after it.
		final File ini = SkinCache.iniFile(RuntimeEnvironment.getApplication());
		ini.getParentFile().mkdirs();
		Files.write(ini.toPath(), ("[DataSources]\nCount=1\nType00=Folder\nPath00=\"" + data + "\"\n")
				.getBytes(StandardCharsets.UTF_8));
	}

	/** Lets the launcher's threads and its main looper run until the condition holds. */
	static void waitFor(final java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of a 25 ms real sleep, so background threads can run, followed by 25 ms
		// of main-looper time, so posted work is handled. That is about five seconds before the
		// final assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The view with this description on the page put up last. */
	static View find(final ViewGroup root, final CharSequence description) {
		// String.valueOf turns a missing description into "null", so a view without a description
		// never matches a real one.
		return find(root, view -> description.toString().equals(String.valueOf(view.getContentDescription())));
	}

	/** The last view that matches, searching the views put up last first. */
	static View find(final ViewGroup root, final Predicate<View> match) {
		// Children are visited from last to first, depth first. A later page is searched before
		// earlier ones, and a matching group is returned before anything inside it.
		for (int i = root.getChildCount() - 1; i >= 0; i--) {
			final View child = root.getChildAt(i);
			if (match.test(child)) {
				return child;
			}
			final View inside = child instanceof ViewGroup ? find((ViewGroup) child, match) : null;
			if (inside != null) {
				return inside;
			}
		}
		return null;
	}

	/**
	 * Searches the whole decor view for a TextView whose text equals the string resource, and
	 * returns null when there is none.
	 */
	static View text(final android.app.Activity activity, final int text) {
		return find((ViewGroup) activity.getWindow().getDecorView(),
				view -> view instanceof TextView && activity.getString(text).equals(((TextView) view).getText().toString()));
	}

	/** A RAR archive (version 4) of stored files. */
	static byte[] rar(final String... namesAndTexts) {
		// Writes a fixed signature and a 13-byte main block, then a header block followed by the
		// raw bytes for each file, then a fixed closing block.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		// Only the type byte and the block's own length, 13 at offset 5, are set; block fills in
		// the CRC.
		block(out, ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN).put(2, (byte) 0x73).putShort(5, (short) 13));
		// Arguments alternate name and text; an odd count throws at namesAndTexts[i + 1].
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			final byte[] name = namesAndTexts[i].getBytes(StandardCharsets.UTF_8);
			final byte[] data = namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8);
			final CRC32 crc = new CRC32();
			crc.update(data);
			final ByteBuffer header = ByteBuffer.allocate(32 + name.length).order(ByteOrder.LITTLE_ENDIAN);
			header.put(2, (byte) 0x74).putShort(3, (short) 0x8000).putShort(5, (short) header.capacity());
			// The data length goes into both size fields because the files are stored as they are,
			// and the CRC-32 of the data goes at offset 16.
			header.putInt(7, data.length).putInt(11, data.length).put(15, (byte) 2).putInt(16, (int) crc.getValue());
			header.put(24, (byte) 20).put(25, (byte) 0x30).putShort(26, (short) name.length).putInt(28, 0x20);
			// The absolute puts above leave the position at 0; moving it to 32 places the name
			// right after the fixed fields.
			header.position(32);
			header.put(name);
			block(out, header);
			out.writeBytes(data);
		}
		// A fixed closing block ends the archive.
		out.writeBytes(new byte[] { (byte) 0xC4, 0x3D, 0x7B, 0x00, 0x40, 0x07, 0x00 });
		return out.toByteArray();
	}

	/** A block with the low half of the CRC-32 of all after the CRC field written in front. */
	private static void block(final ByteArrayOutputStream out, final ByteBuffer block) {
		final CRC32 crc = new CRC32();
		// Covers everything after the two CRC bytes, 11 bytes for the 13-byte main block, so every
		// field must be set before this call; the cast keeps the low 16 bits.
		crc.update(block.array(), 2, block.capacity() - 2);
		block.putShort(0, (short) crc.getValue());
		out.writeBytes(block.array());
	}

	@Test
	public void eachRailEntryOpensItsPageAndMarksItsEntry() throws Exception {
		writeIni(gameData(temp.newFolder("game")));
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		// setup returns before the data has loaded, and the home page appears only after that, so
		// the test waits for it.
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HOME);
		// Pages in the same order as the RAIL entries; entry n must open pages[n].
		final int[] pages = { LauncherActivity.PAGE_CAMPAIGN, LauncherActivity.PAGE_LOAD, LauncherActivity.PAGE_REPLAY,
				LauncherActivity.PAGE_CUSTOM, LauncherActivity.PAGE_LAN, LauncherActivity.PAGE_OPTIONS,
				LauncherActivity.PAGE_HELP };
		for (int entry = 0; entry < LauncherActivity.RAIL.length; entry++) {
			// Each click starts from the home page, so every rail entry is reached the same way.
			launcher.homePage.showHome();
			find(launcher.root, label(launcher, entry)).performClick();
			final int page = pages[entry];
			waitFor(() -> launcher.shown == page);
			for (int other = 0; other < LauncherActivity.RAIL.length; other++) {
				// Exactly the clicked entry is selected; the RAIL key is the message when one is
				// wrong.
				assertEquals(LauncherActivity.RAIL[other], other == entry,
						find(launcher.root, label(launcher, other)).isSelected());
			}
		}
		// The help entry also works when the rail is reached from the options page.
		launcher.optionsPage.showOptions(0);
		find(launcher.root, label(launcher, LauncherActivity.RAIL_HELP)).performClick();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HELP);
	}

	@Test
	public void theHotkeysLoadWhenTheirSectionIsBuiltTwiceWhileAsking() throws Exception {
		writeIni(gameData(temp.newFolder("game")));
		// Appends a [Touch] section after the data source that writeIni wrote, so both are read.
		Files.write(SkinCache.iniFile(RuntimeEnvironment.getApplication()).toPath(),
				"[Touch]\nTouchControls=Off\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		final LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HOME);
		launcher.optionsPage.showOptions(3);
		// The same section is built a second time while the first build is still loading; the wait
		// passes only once no loading text is left.
		launcher.optionsPage.showOptions(3);
		waitFor(() -> text(launcher, R.string.game_loading_list) == null);
	}

	/**
	 * A mission from the campaign page and a map from the custom game page: each starts the game activity with
	 * the page's launch request, and the game activity unpacks the engine folder and sets up the game view.
	 */
	@Test
	public void aCampaignMissionAndACustomMapStartTheGame() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final File data = gameData(temp.newFolder("game"));
		// Both campaign file keys point at the one CampaignInfo.txt below.
		Files.write(new File(data, "UI/war3skins.txt").toPath(),
				"[Default]\nCampaignFile_V0=UI\\CampaignInfo.txt\nCampaignFile_V1=UI\\CampaignInfo.txt\n"
						.getBytes(StandardCharsets.UTF_8));
		// One campaign, open by default, with one mission on Human01.w3m; its name and mission
		// text are what the descriptions are matched on.
		Files.write(new File(data, "UI/CampaignInfo.txt").toPath(), ("[Index]\nCampaignList=Human\n[Human]\n"
				+ "Name=Scourge\nDefaultOpen=1\nMission0=\"One\",\"Defense\",\"Maps\\Campaign\\Human01.w3m\"\n")
				.getBytes(StandardCharsets.UTF_8));
		for (final String map : new String[] { "Maps/Campaign/Human01.w3m", "Maps/(2)Two.w3x" }) {
			new File(data, map).getParentFile().mkdirs();
			// Each map archive holds the shared information file stored uncompressed and a script
			// with an empty main, so both maps can be started.
			new mpq.MpqWriter().add("war3map.w3i", com.normerel.zalsalix.ZalsalixGdxMenuScreenTest.information(),
					mpq.MpqWriter.STORED, false, false)
					.add("war3map.j", "function main takes nothing returns nothing\nendfunction\n")
					.write(new File(data, map).toPath());
		}
		writeIni(data);

		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_HOME);
		find(launcher.root, label(launcher, LauncherActivity.RAIL_CAMPAIGN)).performClick();
		// The campaign list fills in asynchronously, so the test waits for the entry before
		// clicking it.
		waitFor(() -> find(launcher.root, view -> String.valueOf(view.getContentDescription()).endsWith("Scourge")) != null);
		find(launcher.root, view -> String.valueOf(view.getContentDescription()).endsWith("Scourge")).performClick();
		waitFor(() -> launcher.shown == LauncherActivity.PAGE_MISSIONS);
		find(launcher.root, view -> String.valueOf(view.getContentDescription()).endsWith("Defense")).performClick();
		final AndroidLauncher game = startsTheGame(app, "Maps\\Campaign\\Human01.w3m");
		// While the game runs, the launcher brings it back and ends cleanly.
		final ActivityController<LauncherActivity> again = Robolectric.buildActivity(LauncherActivity.class).create();
		assertEquals(AndroidLauncher.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Destroys that launcher and finishes the game so the custom-map part starts with no game
		// running.
		again.destroy();
		game.finish();

		final LauncherActivity custom = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		waitFor(() -> custom.shown == LauncherActivity.PAGE_HOME);
		find(custom.root, label(custom, LauncherActivity.RAIL_CUSTOM)).performClick();
		// "Two" is the map name from the information file.
		waitFor(() -> find(custom.root, "Two") != null);
		find(custom.root, "Two").performClick();
		// The start button counts only once it is enabled and shows the KEY_START_GAME text, which
		// label gives for entry -1.
		final Predicate<View> start = view -> view instanceof LauncherKit.GlueButton && view.isEnabled()
				&& label(custom, -1).equals(((TextView) view).getText().toString());
		waitFor(() -> find(custom.root, start) != null);
		find(custom.root, start).performClick();
		startsTheGame(app, "Maps\\(2)Two.w3x").finish();
	}

	private static AndroidLauncher startsTheGame(final Application app, final String map) throws InterruptedException {
		// peek leaves the intent in place, so the get below takes the same one.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		final Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(AndroidLauncher.class.getName(), start.getComponent().getClassName());
		// Slashes are turned into backslashes before comparing, so either separator in the request
		// matches.
		assertEquals(map, LaunchContract.request(start).mapFile.replace('/', '\\'));
		final AndroidLauncher game = Robolectric.buildActivity(AndroidLauncher.class, start).create().get();
		// Creating the game activity unpacks the engine folder; one of its files is checked.
		assertTrue(new File(EngineResources.folder(app), "UI/FrameDef/SmashUI/SmashStrings.fdf").isFile());
		assertTrue(!game.isFinishing() && game.getGraphics() != null);
		return game;
	}

	private static String label(final LauncherActivity launcher, final int entry) {
		// A negative entry selects the start-game text instead of a rail entry.
		return LauncherKit.glueText(launcher.homePage.glue(entry < 0 ? "KEY_START_GAME" : LauncherActivity.RAIL[entry]))
				.toString();
	}

	@Test
	public void withoutGameDataTheDataFolderScreenTakesOver() {
		// An activity that finishes in onCreate is destroyed next, as on a phone.
		final ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class)
				.create();
		final Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(DataFolderActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		controller.destroy();
	}

	@Test
	public void dataSetupDownloadsOrFindsTheGameDataAndWritesTheSettings() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// The system's table of which package runs under which user id, as on a phone.
		// The phone's shared storage.
		ShadowEnvironment.setExternalStorageDirectory(ShadowEnvironment.addExternalDir("storage").toPath());
		// The launcher's hand-off to the data folder screen; the same intent starts both
		// DataFolderActivity runs.
		final Intent setup = shadowOf(Robolectric.buildActivity(LauncherActivity.class).create().get())
				.getNextStartedActivity();
		// Eight names, each followed by its text, gives 16 strings for rar.
		final String[] files = new String[16];
		final String[] names = { "ui\\WorldEditGameStrings.txt", "units\\UnitData.slk", "Scripts\\common.j",
				"Scripts\\Blizzard.j", "UI\\war3skins.txt", "UI\\MiscData.txt", "Units\\CommandFunc.txt",
				"Units\\CommandStrings.txt" };
		for (int i = 0; i < names.length; i++) {
			// Paths inside the archive sit under "Game\" and use backslashes.
			files[2 * i] = "Game\\" + names[i];
			files[2 * i + 1] = "[Default]\n";
		}
		final byte[] archive = rar(files);
		// Port 0 lets the system choose a free port on the loopback address; the property below
		// gives that port.
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/2026-11/www3_1.31.rar", exchange -> {
			exchange.sendResponseHeaders(200, archive.length);
			exchange.getResponseBody().write(archive);
			exchange.close();
		});
		server.start();
		// Points the download at the local server. The finally block clears it and stops the
		// server even when the download fails, so later tests do not see it.
		System.setProperty(DataFolderActivity.SERVER_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
		try {
			final DataFolderActivity download = Robolectric.buildActivity(DataFolderActivity.class, setup).setup().get();
			text(download, R.string.data_folder_download).performClick();
			// The screen finishes once the download has been unpacked and the settings written.
			waitFor(() -> download.isFinishing());
		} finally {
			System.clearProperty(DataFolderActivity.SERVER_PROPERTY);
			server.stop(0);
		}
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		final File installed = new File(EngineResources.appFolder(app), "Warcraft III");
		final String ini = new String(Files.readAllBytes(SkinCache.iniFile(app).toPath()), StandardCharsets.UTF_8);
		// The installed folder becomes the first of three data sources, and an [Emulator] section
		// is added.
		assertTrue(ini, ini.startsWith("[DataSources]\nCount=3\nType00=Folder\nPath00=\"" + installed + "\""));
		assertTrue(ini, ini.contains("[Emulator]"));

		// Folders picked by the user, who has let the app read all files.
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		final File empty = new File(Environment.getExternalStorageDirectory(), "empty");
		empty.mkdirs();
		final File game = gameData(new File(Environment.getExternalStorageDirectory(), "game"));
		final DataFolderActivity pick = Robolectric.buildActivity(DataFolderActivity.class, setup).setup().get();
		// A folder without the data shows the missing text, and continue neither finishes the
		// screen nor starts anything.
		pick(pick, "empty");
		waitFor(() -> text(pick, R.string.data_folder_missing) != null);
		text(pick, R.string.data_folder_continue).performClick();
		assertTrue(!pick.isFinishing() && shadowOf(app).getNextStartedActivity() == null);
		// After the check for the game folder ends with no missing text, continue finishes the
		// screen, starts the launcher and writes the picked folder as Path00.
		pick(pick, "game");
		waitFor(() -> text(pick, R.string.data_folder_missing) == null && text(pick, R.string.data_folder_checking) == null);
		text(pick, R.string.data_folder_continue).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(LauncherActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(new String(Files.readAllBytes(SkinCache.iniFile(app).toPath()), StandardCharsets.UTF_8)
				.contains("Path00=\"" + game + "\""));
	}

	/** The folder picker answers with the tree of this folder of the shared storage. */
	private static void pick(final DataFolderActivity activity, final String folder) {
		// The first pick shows the choose button and later picks the change button.
		final View choose = text(activity, R.string.data_folder_choose);
		(choose != null ? choose : text(activity, R.string.data_folder_change)).performClick();
		// Answers the picker request with the tree URI of this folder on primary storage; "%3A" is
		// an encoded colon.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse(
						"content://com.android.externalstorage.documents/tree/primary%3A" + folder)));
		// Clears the picker's start so the checks after each pick see only the activity the screen
		// itself starts.
		shadowOf(activity.getApplication()).clearNextStartedActivities();
	}
}
