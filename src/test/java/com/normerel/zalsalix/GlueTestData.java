/*
 * Writes a small game data folder for the menu tests and sets up the libGDX host those tests run
 * in. Frame definitions are built as FDF text from String.format templates and nested by
 * concatenation. Each helper takes a top-left position with y measured downward and writes its
 * negation as the anchor offset. writeGlue lays down the files, ini points the game's data sources
 * at the folder, and tap and middle turn frame bounds into touches on the 600 pixel high screen.
 * Host replaces the Gdx globals, the storage root and the audio extension on construction, and
 * close clears them all to null.
 */
package com.normerel.zalsalix;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.launcher.StorageRoot;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.stubs.NullGL;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.AudioDestination;
import com.normerel.zalsalix.viewer5.gl.AudioExtension;
import com.normerel.zalsalix.viewer5.gl.Extensions;

import mpq.MpqWriter;

/**
 * A small game data folder for the menu's tests: the skin, the glue screens' frame definitions,
 * and unpacked maps; and the game's host around them (libGDX's headless application with the GL
 * stand-in, an 800 by 600 screen, preferences and saves in the test's folder).
 */
public final class GlueTestData {
	/**
	 * %1$s names the button, names its text child "<name>Text" and is also the text shown; %2$s
	 * and %3$s are the x and the negated y offsets from TOPLEFT. SetAllPoints makes the text cover
	 * the button.
	 */
	private static final String BUTTON = "Frame \"GLUETEXTBUTTON\" \"%1$s\" { Width 0.15, Height 0.03, Anchor TOPLEFT, %2$s, %3$s, "
			+ "ButtonText \"%1$sText\", Frame \"TEXT\" \"%1$sText\" { SetAllPoints, Text \"%1$s\", } }\n";
	/**
	 * %1$s names the popup, its title button "<name>Title" with the text "<name>TitleText", and
	 * its menu "<name>Menu". The menu's top-left is pinned to the popup's top-right, so it opens
	 * beside the title.
	 */
	private static final String POPUP = "Frame \"POPUPMENU\" \"%1$s\" { Width 0.1, Height 0.03, Anchor TOPLEFT, %2$s, %3$s, "
			+ "PopupTitleFrame \"%1$sTitle\", PopupMenuFrame \"%1$sMenu\", Frame \"GLUETEXTBUTTON\" \"%1$sTitle\" { SetAllPoints, "
			+ "ButtonText \"%1$sTitleText\", Frame \"TEXT\" \"%1$sTitleText\" { SetAllPoints, } } Frame \"MENU\" \"%1$sMenu\" { "
			+ "Width 0.1, MenuItemHeight 0.02, MenuBorder 0.0, SetPoint TOPLEFT, \"%1$s\", TOPRIGHT, 0.0, 0.0, } }\n";

	private GlueTestData() {
	}

	private static String button(final String name, final float x, final float y) {
		// %s prints each Float with Float.toString, so button("X", 0.6f, 0.1f) writes "Anchor
		// TOPLEFT, 0.6, -0.1".
		return String.format(java.util.Locale.ROOT, BUTTON, name, x, -y);
	}

	private static String popup(final String name, final float x, final float y) {
		return String.format(java.util.Locale.ROOT, POPUP, name, x, -y);
	}

	/**
	 * inner is raw FDF placed before the closing brace: child frames or extra fields such as
	 * EditTextFrame. An empty string gives a frame with no children.
	 */
	private static String frame(final String type, final String name, final float x, final float y,
			final float width, final float height, final String inner) {
		return String.format(java.util.Locale.ROOT,
				"Frame \"%s\" \"%s\" { Width %s, Height %s, Anchor TOPLEFT, %s, %s,\n%s}\n", type, name, width,
				height, x, -y, inner);
	}

	private static String screen(final String name, final String inner) {
		// A screen is the full 0.8 by 0.6 area at the top-left corner, with its controls nested
		// inside.
		return frame("FRAME", name, 0, 0, 0.8f, 0.6f, inner);
	}

	private static String texts(final String... names) {
		final StringBuilder texts = new StringBuilder();
		for (int i = 0; i < names.length; i++) {
			// Text frames are stacked 0.03 apart from the top, so the third name sits at y 0.06.
			texts.append(frame("TEXT", names[i], 0.01f, 0.03f * i, 0.2f, 0.03f, ""));
		}
		return texts.toString();
	}

	private static String frames(final String type, final String... names) {
		final StringBuilder frames = new StringBuilder();
		for (final String name : names) {
			// Every frame goes to 0,0 with the same 0.3 by 0.2 size, so the frames overlap one
			// another.
			frames.append(frame(type, name, 0, 0, 0.3f, 0.2f, ""));
		}
		return frames.toString();
	}

	/** The glue screens' frames, as the menu looks them up, each in its own spot. */
	private static String glueScreens() {
		// PlayerSlot, AdvancedOptionsPane, ErrorDialog and LoadingPlayerSlot are written at the
		// top level, outside any screen. The screens themselves hold their buttons and panels as
		// children.
		return "StringList { TEAM \"Team\", HUMAN \"Human\", ORC \"Orc\", OPEN \"Open\", NORMAL \"Normal\", HARD \"Hard\", }\n"
				+ "Frame \"LISTBOX\" \"ListBoxWar3\" { ListBoxItemHeight 0.02, ListBoxBorder 0.0, }\n"
				+ screen("MainMenuFrame", button("SinglePlayerButton", 0.6f, 0.1f) + button("OptionsButton", 0.6f, 0.15f)
						+ button("ExitButton", 0.6f, 0.2f))
				+ screen("SinglePlayerMenu", button("CampaignButton", 0.6f, 0.1f) + button("LoadSavedButton", 0.6f, 0.15f)
						+ button("SkirmishButton", 0.6f, 0.2f) + button("ProfileButton", 0.6f, 0.25f)
						+ button("CancelButton", 0.6f, 0.3f) + frame("TEXT", "ProfileNameText", 0.6f, 0.35f, 0.15f, 0.03f, "")
						+ frame("FRAME", "ProfilePanel", 0.05f, 0.05f, 0.4f, 0.5f, frame("EDITBOX", "NewProfileEditBox", 0,
								0, 0.3f, 0.03f, "EditTextFrame \"NewProfileEditBoxText\",\n"
										+ frame("TEXT", "NewProfileEditBoxText", 0, 0, 0.3f, 0.03f, ""))
								+ frame("TEXT", "ProfileListText", 0, 0.04f, 0.3f, 0.02f, "")
								+ frame("FRAME", "ProfileListContainer", 0, 0.05f, 0.3f, 0.2f, "")
								+ button("AddProfileButton", 0, 0.3f) + button("DeleteProfileButton", 0, 0.35f)
								+ button("SelectProfileButton", 0, 0.4f)))
				+ screen("SkirmishMenu", frame("FRAME", "MapListContainer", 0.02f, 0.05f, 0.3f, 0.2f, "")
						+ frame("TEXT", "MapNameValue", 0.35f, 0.05f, 0.3f, 0.03f, "")
						+ frame("TEXT", "MapPlayersValue", 0.35f, 0.08f, 0.3f, 0.03f, "")
						+ frame("FRAME", "TeamSetupContainer", 0.35f, 0.12f, 0.2f, 0.2f, "")
						+ frame("FRAME", "AdvancedOptionsContainer", 0.02f, 0.4f, 0.3f, 0.1f, "")
						+ button("PlayGameButton", 0.6f, 0.5f) + button("SkirmishCancelButton", 0.6f, 0.55f))
				+ frame("FRAME", "PlayerSlot", 0, 0, 0.2f, 0.03f, frame("TEXT", "PlayerSlotName", 0, 0, 0.08f, 0.03f, "")
						+ popup("RaceMenu", 0.08f, 0) + popup("TeamMenu", 0.32f, 0))
				+ frame("FRAME", "AdvancedOptionsPane", 0, 0, 0.3f, 0.1f,
						frames("GLUECHECKBOX", "LockTeamsCheckBox", "TeamsTogetherCheckBox", "AdvSharedControlCheckBox",
								"RandomRacesCheckBox", "RandomHeroCheckBox") + frame("TEXT", "ObserversLabel", 0, 0, 0.1f, 0.02f, "")
								+ popup("ObserversMenu", 0, 0) + popup("MapVisibilityMenu", 0, 0))
				+ screen("CampaignMenu", frame("SPRITE", "SlidingDoors", 0, 0, 0.8f, 0.6f, "")
						+ frame("SPRITE", "WarCraftIIILogo", 0, 0, 0.2f, 0.1f, "") + button("BackButton", 0.05f, 0.55f)
						+ frame("FRAME", "CampaignSelectFrame", 0, 0, 0.3f, 0.1f, "")
						+ frame("FRAME", "MissionSelectFrame", 0.05f, 0.05f, 0.3f, 0.1f,
								texts("MissionNameHeader", "MissionName"))
						+ popup("DifficultySelect", 0.05f, 0.45f))
				+ frame("FRAME", "ErrorDialog", 0.2f, 0.2f, 0.4f, 0.2f, frame("TEXT", "ErrorDialogText", 0, 0, 0.4f, 0.1f, "")
						+ button("ErrorDialogOkButton", 0.1f, 0.12f))
				+ screen("Loading", frame("SPRITE", "LoadingBackground", 0, 0, 0.8f, 0.6f, "")
						+ frame("SPRITE", "LoadingBar", 0.1f, 0.55f, 0.6f, 0.02f, "")
						+ frame("TEXT", "LoadingBarText", 0.1f, 0.55f, 0.6f, 0.02f, "")
						+ frame("FRAME", "LoadingCustomPanel", 0, 0, 0.8f, 0.5f,
								texts("LoadingTitleText", "LoadingSubtitleText", "LoadingText"))
						+ frame("SIMPLEFRAME", "LoadingMeleePanel", 0, 0, 0.8f, 0.5f,
								texts("LoadingMeleeMapName", "LoadingMeleeGameTypeValue")
										+ frame("FRAME", "LoadingMeleePlayerContainer", 0.4f, 0.1f, 0.3f, 0.1f, "")
										+ frame("BACKDROP", "MinimapImage", 0.05f, 0.1f, 0.16f, 0.16f, "")))
				+ frame("FRAME", "LoadingPlayerSlot", 0, 0, 0.3f, 0.0217f,
						texts("LoadingPlayerSlotName", "LoadingPlayerSlotRace", "LoadingPlayerSlotLevel"));
	}

	/** The game menu's save and options panels, which the menus and the in-game interface share. */
	public static String escMenuPanels() {
		// Returned as text rather than written to a file, so a caller can append it to a frame
		// file of its own. Nested containers keep the save, overwrite and delete parts apart under
		// one panel.
		return frame("TEXT", "EscMenuSaveDialogTextTemplate", 0, 0, 0.2f, 0.02f, "")
				+ frame("FRAME", "EscMenuSaveGamePanel", 0, 0, 0.5f, 0.5f, frame("FRAME", "EscMenuSaveLoadContainer", 0, 0,
						0.5f, 0.5f, frame("TEXT", "LoadGameTitleText", 0, 0, 0.3f, 0.03f, "")
								+ frame("FRAME", "FileListFrame", 0.02f, 0.05f, 0.3f, 0.2f, "")
								+ frame("EDITBOX", "SaveGameFileEditBox", 0.02f, 0.3f, 0.3f, 0.03f,
										"EditTextFrame \"SaveGameFileEditBoxText\",\n"
												+ frame("TEXT", "SaveGameFileEditBoxText", 0, 0, 0.3f, 0.03f, ""))
								+ frame("FRAME", "SaveAndLoad", 0, 0, 0.5f, 0.5f, "")
								+ frame("FRAME", "LoadOnly", 0, 0, 0.5f, 0.5f,
										button("LoadGameLoadButton", 0.33f, 0.05f) + button("LoadGameCancelButton", 0.33f, 0.1f))
								+ frame("FRAME", "SaveOnly", 0, 0, 0.5f, 0.5f, button("SaveGameSaveButton", 0.33f, 0.05f)
										+ button("SaveGameDeleteButton", 0.33f, 0.1f) + button("SaveGameCancelButton", 0.33f, 0.15f)))
						+ frame("FRAME", "EscMenuOverwriteContainer", 0, 0, 0.5f, 0.5f, frame("FRAME", "OverwriteOnly", 0, 0,
								0.5f, 0.5f, frame("TEXT", "OverwriteMessageText", 0, 0, 0.3f, 0.03f, "")
										+ button("OverwriteOverwriteButton", 0, 0.1f) + button("OverwriteCancelButton", 0, 0.15f)))
						+ frame("FRAME", "EscMenuDeleteContainer", 0, 0, 0.5f, 0.5f, frame("FRAME", "DeleteOnly", 0, 0, 0.5f,
								0.5f, frame("TEXT", "DeleteMessageText", 0, 0, 0.3f, 0.03f, "")
										+ button("DeleteDeleteButton", 0, 0.1f) + button("DeleteCancelButton", 0, 0.15f))))
				+ frame("FRAME", "EscMenuOptionsPanel", 0, 0, 0.5f, 0.5f, frame("FRAME", "OptionsPanel", 0, 0, 0.3f, 0.4f,
						button("GameplayButton", 0, 0.05f) + button("VideoButton", 0, 0.1f) + button("SoundButton", 0, 0.15f)
								+ button("NetworkButton", 0, 0.2f) + button("OptionsPreviousButton", 0, 0.25f))
						+ frames("FRAME", "GameplayPanel", "VideoPanel", "NetworkPanel")
						+ frame("FRAME", "SoundPanel", 0, 0, 0.3f, 0.3f,
								frame("GLUECHECKBOX", "MusicCheckBox", 0.05f, 0.05f, 0.02f, 0.02f, ""))
						+ frame("FRAME", "BottomButtonPanel", 0, 0.4f, 0.5f, 0.1f,
								button("OptionsOKButton", 0, 0) + button("OptionsCancelButton", 0.2f, 0)));
	}

	/**
	 * Writes the skin (with the races' sections), the glue screens' frame definitions and the
	 * engine's, a campaign table (an open campaign of two missions on Maps\\Test, and a closed one)
	 * and the game's data that a map's start reads into the data folder.
	 */
	public static void writeGlue(final File data) throws IOException {
		// These run first, so the files written below win on any shared path, since Files.write
		// truncates an existing file.
		TestMaps.gameData(data.toPath());
		TestMaps.engineFrames(data.toPath());
		// The TestMaps skin text is extended with a GlueScreenLoop line and one empty section for
		// each race.
		write(data, "UI/war3skins.txt", TestMaps.SKIN + "GlueScreenLoop=Sound\\Music\\mp3Music\\Glues.mp3\n[Human]\n"
				+ "[Orc]\n[Undead]\n[NightElf]\n");
		// CampaignList gives the campaigns' order. Each mission entry lists a header key, a name
		// and a map path, and all three missions point at Maps\Test.
		write(data, "UI/CampaignInfoClassic.txt", "[Index]\nCampaignList=Exodus,Ruins\n[Exodus]\nHeader=PROLOGUE\n"
				+ "Name=Exodus\nCursor=1\nDefaultOpen=1\nMission0=CHAPTER_ONE,Landfall,Maps\\Test\n"
				+ "Mission1=CHAPTER_TWO,Riders,Maps\\Test\n[Ruins]\nHeader=ACT_ONE\nName=Ruins\nCursor=0\nDefaultOpen=0\n"
				+ "Mission0=CHAPTER_ONE,Stones,Maps\\Test\n");
		// Glue.fdf is listed ahead of the game's frame files in the table of contents.
		write(data, "UI/FrameDef/FrameDef.toc", "UI\\FrameDef\\Glue.fdf\n" + TestMaps.GAME_FRAME_FILES);
		write(data, "UI/FrameDef/Glue.fdf", glueScreens());
	}

	/**
	 * The path may hold forward slashes; missing parent folders are created first, and the text is
	 * saved as UTF-8.
	 */
	public static void write(final File data, final String path, final String text) throws IOException {
		final File file = new File(data, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** The settings that open the data folder as the game's data. */
	public static DataTable ini(final File data) throws IOException {
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		// The settings are parsed from text in memory, as a [DataSources] section with one Folder
		// source at this folder's path.
		ini.readTXT(new ByteArrayInputStream(("[DataSources]\nCount=1\nType00=Folder\nPath00=" + data.getPath() + "\n")
				.getBytes(StandardCharsets.UTF_8)), true);
		return ini;
	}

	/** A two-player map archive with an empty main script at the path under the data folder. */
	public static void writeMap(final File data, final String path, final String name) throws IOException {
		final File map = new File(data, path);
		map.getParentFile().mkdirs();
		// The information file is added uncompressed with MpqWriter.STORED; the script's main does
		// nothing, so starting the map runs no script actions.
		new MpqWriter().add("war3map.w3i", TestMaps.information(31, name, 4 | 64).bytes(), MpqWriter.STORED, false, false)
				.add("war3map.j", "function main takes nothing returns nothing\nendfunction\n").write(map.toPath());
	}

	/** The tap's point on the screen: the middle of the frame. */
	public static int[] middle(final Object frame) {
		final Rectangle bounds = ((AbstractRenderableFrame) frame).getRenderBounds();
		// Render bounds grow upward from the bottom, and touches grow downward from the top, so
		// the centre's y is subtracted from 600. For bounds x 100, y 400, width 200 and height 50,
		// this gives (200, 175); the int casts truncate.
		return new int[] { (int) (bounds.x + (bounds.width / 2)), (int) (600 - (bounds.y + (bounds.height / 2))) };
	}

	/** Taps the screen at a point of the interface. */
	public static void tap(final ZalsalixGdxMenuScreen screen, final float x, final float y) {
		// Pointer 0, button 0, with down and up sent back to back and no render between them.
		screen.touchDown((int) x, (int) (600 - y), 0, 0);
		screen.touchUp((int) x, (int) (600 - y), 0, 0);
	}

	/** Taps the middle of the frame. */
	public static void tap(final ZalsalixGdxMenuScreen screen, final Object frame) {
		final int[] at = middle(frame);
		screen.touchDown(at[0], at[1], 0, 0);
		screen.touchUp(at[0], at[1], 0, 0);
	}

	/**
	 * The game's host for a test: libGDX's headless application running nothing, an 800 by 600
	 * screen with the GL stand-in, a silent audio, the preferences and the local files (saves) in
	 * the folder.
	 */
	public static final class Host implements AutoCloseable {
		public final NullGL nullGL = new NullGL();
		private final HeadlessApplication application;

		public Host(final File folder) {
			final Map<String, Preferences> preferences = new HashMap<>();
			// Constructing the application sets Gdx.app and its other globals. getPreferences
			// caches one HeadlessPreferences per name, stored at <name>.prefs in the folder, so
			// repeated lookups share one object and its unsaved values.
			this.application = new HeadlessApplication(new ApplicationAdapter() {
			}) {
				@Override
				public Preferences getPreferences(final String name) {
					return preferences.computeIfAbsent(name,
							key -> new HeadlessPreferences(new FileHandle(new File(folder, key + ".prefs"))));
				}
			};
			// Assigned after the application is built, because its constructor sets Gdx.graphics
			// too. The fixed 800 by 600 size matches the 600 used by middle and tap.
			Gdx.graphics = new MockGraphics() {
				@Override
				public int getWidth() {
					return 800;
				}

				@Override
				public int getHeight() {
					return 600;
				}
			};
			// All three GL fields share one NullGL, which the public nullGL field exposes for
			// counting calls.
			Gdx.gl = Gdx.gl20 = Gdx.gl30 = this.nullGL.gl;
			StorageRoot.set(folder);
			// Every audio context gets a placed listener and an empty destination, and play
			// returns 0 without playing, so no sound device is needed.
			Extensions.audio = new AudioExtension() {
				@Override
				public AudioContext createContext(final boolean threaded) {
					return new AudioContext(new AudioContext.Listener.Placed(), new AudioDestination() {
					});
				}

				@Override
				public long play(final Sound sound, final float volume, final float pitch, final float x,
						final float y, final float z, final boolean positional, final float rolloffFactor,
						final float maxDistance, final boolean loop) {
					return 0;
				}
			};
		}

		@Override
		public void close() {
			// Unlike the other tests' setups, close does not restore earlier values: each global
			// is left null.
			this.application.exit();
			StorageRoot.set(null);
			Extensions.audio = null;
			Gdx.app = null;
			Gdx.gl = Gdx.gl20 = Gdx.gl30 = null;
			Gdx.graphics = null;
		}
	}
}
