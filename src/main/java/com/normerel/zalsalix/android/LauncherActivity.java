package com.normerel.zalsalix.android;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.GlueBackdropRenderer;
import com.normerel.zalsalix.datasources.GameLanguage;
import com.normerel.zalsalix.launcher.AchievementDefs;
import com.normerel.zalsalix.launcher.CampaignChoice;
import com.normerel.zalsalix.launcher.CampaignResult;
import com.normerel.zalsalix.launcher.CustomGame;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchGuard;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.LauncherBoard;
import com.normerel.zalsalix.launcher.MapIssue;
import com.normerel.zalsalix.launcher.ProfileData;
import com.normerel.zalsalix.launcher.ProgressDelta;
import com.normerel.zalsalix.launcher.lan.LanLauncherModel;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zalsalix.lan.maps.LanMapIndex;

/**
 * The Android launcher: home, options, help and the other menu pages, drawn
 * over the 3D glue backdrop, plus the return from a game and the skin
 * preparation. The rail order is the order of {@link #RAIL}.
 */
public class LauncherActivity extends AndroidApplication {
	/** Width over height of the 3D glue scene. */
	private static final float SCENE_ASPECT = 2.3703704F;
	static final String TAG = "Zalsalix";
	/** Rail entries, in rail order. */
	static final String[] RAIL = { "KEY_CAMPAIGN", "KEY_LOAD_SAVED_GAME", "KEY_VIEW_REPLAY",
			"KEY_CUSTOM_GAME", "KEY_LOCAL_AREA_NETWORK", "KEY_OPTIONS", "KEY_HELP" };
	static final int RAIL_NONE = RAIL.length;
	static final int RAIL_CAMPAIGN = 0;
	static final int RAIL_LOAD = 1;
	static final int RAIL_REPLAY = 2;
	static final int RAIL_CUSTOM = 3;
	static final int RAIL_LAN = 4;
	static final int RAIL_OPTIONS = 5;
	static final int RAIL_HELP = 6;
	static final int PAGE_PREP = -1;
	static final int PAGE_HOME = 0;
	static final int PAGE_OPTIONS = 1;
	static final int PAGE_HELP = 2;
	static final int PAGE_CAMPAIGN = 3;
	static final int PAGE_MISSIONS = 4;
	static final int PAGE_CUSTOM = 5;
	static final int PAGE_LOAD = 6;
	static final int PAGE_PROFILE = 7;
	static final int PAGE_REPLAY = 8;
	static final int PAGE_LAN = 9;
	/** The resumed launcher, if any. */
	private static LauncherActivity currentActivity;

	/** Process-wide LAN state, shared by every launcher activity. */
	private static LanLauncherModel lanModel;
	private static AndroidLanEnv lanEnv;
	private long lanTickAt;
	private final Handler lanClock = new Handler(Looper.getMainLooper());
	private final Runnable lanTick = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// The step is capped at half a second, so a long gap after a pause or a stalled main
			// thread reaches the model as 0.5 s rather than as, say, 10 s.
			float elapsed = Math.min(0.5f, (now - lanTickAt) / 1000f);
			lanTickAt = now;
			LanLauncherModel lan = lan();
			lan.update(elapsed);
			homePage.setLanAttention(lan.attention().isLit(), lan.attention().hasChatDot());
			if (shown == PAGE_LAN) {
				if (lobbyPage.isShown()) {
					lobbyPage.onTick();
				} else {
					lanPage.onTick();
				}
			}
			// The tick reposts itself every 50 ms only while resumed. onPause removes it, and
			// onResume posts a fresh one after resetting lanTickAt.
			if (resumed) {
				lanClock.postDelayed(this, 50);
			}
		}
	};

	LanLauncherModel lan() {
		// lanModel and lanEnv are static and may be created from either lan() or lanIndex(), so
		// both are guarded by the class lock.
		synchronized (LauncherActivity.class) {
			if (lanModel == null) {
				lanEnv = lanEnv != null ? lanEnv : new AndroidLanEnv(getApplicationContext());
				lanModel = new LanLauncherModel(lanEnv);
			}
			// Reduced motion is read again on every call, so a change to the system animator
			// setting reaches the model at the next tick.
			lanModel.attention().setReducedMotion(!ValueAnimator.areAnimatorsEnabled());
			return lanModel;
		}
	}

	static LauncherActivity current() {
		return currentActivity;
	}

	/** The LAN map index. */
	static LanMapIndex lanIndex(Context context) {
		synchronized (LauncherActivity.class) {
			if (lanEnv == null) {
				lanEnv = new AndroidLanEnv(context.getApplicationContext());
			}
			return lanEnv.mapIndex();
		}
	}

	/**
	 * Hands the catalog's data checksum and virtual maps to the LAN environment,
	 * once per catalog.
	 */
	void askLanChecksum() {
		// This runs once per catalog. reloadContent clears the flag so that a new catalog is asked
		// again.
		if (lanChecksumAsked || catalog == null) {
			return;
		}
		lanChecksumAsked = true;
		// Calling lan() here makes sure lanEnv exists before it is used below.
		lan();
		catalog.dataChecksum(sum -> lanEnv.setDataChecksum(sum));
		lanEnv.mapIndex().setVirtualMaps(catalog.virtualMaps());
	}

	boolean lanChecksumAsked;

	// Scene layers.
	static final int LAYER_PAGE = 0;
	static final int LAYER_BANNER = 1;
	private static final long PAGE_FADE_MILLIS = 150;

	private final LanguageResources languageResources = new LanguageResources();
	// Resources may be asked for before the base context is attached.
	@Override
	public Resources getResources() {
		Resources system = super.getResources();
		// Before a base context is attached, the plain resources are returned. While ini is still
		// null, the language passed on is "".
		if (getBaseContext() == null) {
			return system;
		}
		Resources chosen = languageResources.get(this, system,
				ini == null ? "" : GameLanguage.configured(ini));
		// Only resources that differ from the plain ones are handed on.
		ZalsalixApplication.useLanguageResources(chosen == system ? null : chosen);
		return chosen;
	}

	/** A glue string from the app's own resources, or the key itself. */
	String glueFallback(String key) {
		// For example, "KEY_HELP" looks up the string "glue_key_help". An id of 0 means there is
		// no such string, and the key is returned as it is.
		int id = getResources().getIdentifier("glue_" + key.toLowerCase(Locale.ROOT), "string",
				getPackageName());
		return id != 0 ? getString(id) : key;
	}

	// Services and state.
	SharedPreferences preferences;
	Profiles profiles;
	DataTable ini;
	SkinCache cache;
	SkinCache.Art art;
	GameCatalog catalog;
	com.normerel.zalsalix.launcher.GameCatalog.Campaigns campaigns;
	private GameResult returned;
	private boolean returnedUnexpectedly;
	/** What the last game changed in its profile's progress, worked out off the UI thread. */
	private ProgressDelta returnDelta;
	private ProfileData returnData;
	private boolean returnDeltaBusy;
	private final List<Runnable> afterReturnDelta = new ArrayList<>();

	/**
	 * Scene arbitration: shownScenes[] is what each layer draws, buildingScenes[]
	 * what the page being built asked for. The request id ties the renderer's
	 * shown callback to the view it reveals.
	 */
	private long sceneRequests;
	/**
	 * These arrays are indexed by layer: LAYER_PAGE is 0 and LAYER_BANNER is 1.
	 */
	final GlueBackdropRenderer.Request[] buildingScenes = new GlueBackdropRenderer.Request[2];
	final BackdropView[] buildingSceneViews = new BackdropView[2];
	/**
	 * A value of 0 means the layer has no scene. Request ids start at 1 because sceneRequests is
	 * pre-incremented.
	 */
	private final long[] shownScenes = new long[2];
	private final BackdropView[] sceneViews = new BackdropView[2];

	/** The 3D backdrop renderer behind the pages. */
	GlueBackdropRenderer renderer;

	/** The view the scene is drawn on. */
	private View sceneView;

	/** The click sounds. */
	private SoundPool clicks;
	private int click;
	private int bigClick;
	/** The menu music, streamed from the cached skin. */
	private MediaPlayer music;
	private File musicTrack;

	/** Whether the activity is resumed. */
	boolean resumed;
	private boolean checkingMap;
	/** The board-sized frame the scene and the pages sit in. */
	FrameLayout root;
	LauncherBoard board;
	float scale;
	int shown = PAGE_PREP;
	int afterPrep = PAGE_HOME;
	boolean launching;
	/** Set when the activity is destroyed. */
	final boolean[] cancelled = new boolean[1];
	/**
	 * The live backdrops of the page on screen and the one being built; the
	 * lists swap as the new page takes over.
	 */
	List<BackdropView> backdrops = new ArrayList<>();
	List<BackdropView> building = new ArrayList<>();
	private FrameLayout page;
	int generation;

	// One page object per screen; each builds and repaints its own root view.
	final PrepPage prepPage = new PrepPage(this);
	final HomePage homePage = new HomePage(this);
	final OptionsPage optionsPage = new OptionsPage(this);
	final HelpPage helpPage = new HelpPage(this);
	final CampaignPage campaignPage = new CampaignPage(this);
	final CustomGamePage customPage = new CustomGamePage(this);
	final CustomContentActions customContent = new CustomContentActions(this);
	final LoadPage loadPage = new LoadPage(this);
	final ReplayPage replayPage = new ReplayPage(this);
	final ProfilePage profilePage = new ProfilePage(this);
	final LanPage lanPage = new LanPage(this);
	final LobbyPage lobbyPage = new LobbyPage(this);
	final LauncherDialogs dialogs = new LauncherDialogs(this);

	GameResult campaignResult;
	TextView pageNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves catalog, clicks and music null, which onDestroy tolerates.
		if (GlesSupport.redirect(this)) {
			return;
		}
		// The toast shows only on a fresh start, not when the activity is recreated.
		if (savedInstanceState == null) {
			AppdaToast.show(this);
		}
		MemoryState.noteAsync(this, "launcher created");
		ExitLogs.recordPreviousExit(this);
		// Point folder resolution at the cached folder before anything reads the data source.
		DataFolderActivity.useFolderCache(this);
		// Debuggable builds open every campaign mission.
		boolean debuggable = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		CCampaignProgress.setAllMissionsOpen(debuggable);
		BackCallbacks.register(this, this::goBack);
		// A game that is still running is shown instead of this launcher.
		if (AndroidLauncher.showRunningGame(this)) {
			AndroidLauncher.skipKeyboardHeightClose(this);
			finish();
			return;
		}
		preferences = getSharedPreferences("launcher", MODE_PRIVATE);
		profiles = new Profiles(this, preferences);

		File iniFile = SkinCache.iniFile(this);
		try {
			ini = iniFile.isFile() ? AndroidLauncher.loadZalsalixIni(iniFile) : null;
		} catch (IOException e) {
			Log.e(TAG, "Unable to read " + iniFile, e);
			ini = null;
		}
		// cache is null whenever ini is null, so the check below never calls ini.get on null.
		cache = ini == null ? null : SkinCache.forConfiguration(this, ini, chosenSkin());
		// Without a skin or game data, the data folder screen takes over.
		if (cache == null || !DataFolderCheck.hasGameData(ini.get("DataSources"))) {
			openGameData();
			return;
		}

		// Draw under display cutouts and fit the board, letterboxed, into the screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		hideSystemBars();
		DisplayMetrics display = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(display);
		// The long and short screen sides are taken so the board is landscape whatever the current
		// orientation. For example, 1080x2400 gives hw 2400 and hh 1080.
		float hw = Math.max(display.widthPixels, display.heightPixels);
		float hh = Math.min(display.widthPixels, display.heightPixels);
		board = LauncherBoard.device(hw, hh);
		scale = board.scale;

		FrameLayout pillarbox = new FrameLayout(this);
		pillarbox.setBackgroundColor(Color.BLACK);
		root = new FrameLayout(this);
		// root is the board size in pixels, centred. The black pillarbox fills the rest of the
		// screen.
		pillarbox.addView(root, new FrameLayout.LayoutParams(px(board.width), px(board.height), Gravity.CENTER));
		// This needs root to exist, because the scene view goes in at index 0 beneath every page.
		addSceneView();
		setContentView(pillarbox);

		dialogs.trackOnscreenKeyboard();
		catalog = newCatalog();
		// takeReturn sets afterPrep and the returned result, so it must run before showAfterPrep.
		takeReturn();
		if (cache.isCurrent()) {
			showAfterPrep();
		}
		else {
			prepPage.showPrep();
		}
	}

	/** Adds the GL view the 3D backdrop scenes are drawn on. */
	private void addSceneView() {
		AndroidLauncher.loadExtensions(new File(getCacheDir(), "sounds"));
		renderer = new GlueBackdropRenderer(ini, new GlueBackdropRenderer.Listener() {
			@Override
			public void shown(int layer, long request) {
				runOnUiThread(() -> {
					// A superseded request is stale -- the newer one's own callback reveals it.
					if (shownScenes[layer] == request && sceneViews[layer] != null) {
						sceneViews[layer].reveal();
					}
				});
			}
			@Override
			public void failed(int layer, long request) {
				Log.w(TAG, "The 3D scene of layer " + layer + " cannot be shown");
			}
		});
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useGL30 = true;
		config.disableAudio = true;     // Sound here goes through MediaPlayer and SoundPool.
		config.useImmersiveMode = true;
		config.useAccelerometer = false;
		config.useCompass = false;
		config.useGyroscope = false;
		config.useRotationVectorSensor = false;
		// No alpha channel, a 16-bit depth buffer.
		config.a = 0;
		config.depth = 16;
		View view = initializeForView(GlContextWatch.watch(renderer, renderer::contextLost), config);
		GlContextWatch.dropContextOnPauseIfAsked(this, view);
		sceneView = view;
		// The GL view sits at index 0 and fills root (-1 is MATCH_PARENT). Pages are inserted
		// above it.
		root.addView(sceneView, 0, new FrameLayout.LayoutParams(-1, -1));
	}

	private GameCatalog newCatalog() {
		GameCatalog catalog = new GameCatalog(this, ini, GameCatalog.dataKey(ini));
		// The edition defaults to TFT.
		catalog.setEdition(preferences.getString("edition", "tft"));
		return catalog;
	}

	private void takeReturn() {
		// "launched" is written by beginLaunch. When it is 0, this launcher did not start a game,
		// and any leftover result is taken only to discard it.
		long launched = preferences.getLong("launched", 0);
		if (launched == 0) {
			LaunchContract.takeResult(this);
			return;
		}
		returned = LaunchContract.takeResult(this);
		// Without a result, a crash is inferred from the launch time.
		returnedUnexpectedly = returned == null ? LaunchContract.crashedSince(this, launched) : returned.crashed();
		// A crashed result is dropped, so it is neither recorded nor shown beyond the crash
		// dialog.
		if (returned != null && returned.crashed()) {
			returned = null;
		}
		// Go back to the page the game was launched from.
		afterPrep = preferences.getInt("returnPage", PAGE_HOME);
		if (afterPrep == PAGE_LAN) {
			lan().gameEnded();
		}
		if (returned != null && "exit".equals(returned.result)) {
			afterPrep = PAGE_HOME;
		}
		// A normal return with no result and no crash leads home.
		if (returned == null && !returnedUnexpectedly) {
			afterPrep = PAGE_HOME;
		}
		campaignResult = null;
		// A campaign result shown to the player overrides every earlier choice of page.
		if (CampaignResult.shows(returned)) {
			campaignResult = returned;
			afterPrep = PAGE_MISSIONS;
		}
		boolean lanGame = returned != null && "lan".equals(returned.source);
		if (returned != null && ("custom".equals(returned.source) || lanGame) && !returned.failed()
				&& !"exit".equals(returned.result) && !returned.profile.isEmpty()) {
			// The race the game reported, else the launch choice for custom games.
			int playedRace = returned.race > 0 && returned.race < CustomGame.RACES.length ? returned.race
					: (lanGame ? 0 : preferences.getInt("launchRace", 0));
			profiles.record(returned.profile, returned.result, playedRace);
		}
		if (returned != null && !returned.profile.isEmpty()) {
			recordReturn(returned);
		}
		// "launched" is removed so that a later start does not process this return again.
		SharedPreferences.Editor editor = preferences.edit().remove("launched");
		// Remember the campaign the game returned from.
		if (CampaignResult.shows(returned) && returned.campaign >= 0
				&& preferences.getInt("campaign", -1) != returned.campaign) {
			// Switching to another campaign also forgets the remembered mission.
			editor.putInt("campaign", returned.campaign).remove("mission");
		}
		if (returned != null && "victory".equals(returned.result) && "campaign".equals(returned.source)) {
			editor.remove("mission");
		}
		editor.apply();
	}

	/**
	 * Logs the returned game in its profile's match log and works out, off the UI thread, how the
	 * profile's progress moved; pages that show it wait through {@link #returnDeltaThen}.
	 */
	private void recordReturn(final GameResult result) {
		returnDeltaBusy = true;
		final com.normerel.zalsalix.launcher.GameCatalog.Campaigns known = campaigns;
		final GameCatalog games = catalog;
		new Thread(() -> {
			// The definitions come from the catalog's worker, so they are asked for off the UI thread.
			AchievementDefs defs = games.achievementDefs();
			ProfileData before = ProfileData.load(profiles, result.profile, known, defs);
			profiles.recordMatch(result, result.race, known == null ? null : known.catalog);
			ProfileData after = ProfileData.load(profiles, result.profile, known, defs);
			ProgressDelta delta = ProgressDelta.between(before.progress, after.progress, defs);
			runOnUiThread(() -> {
				returnData = after;
				returnDelta = delta;
				returnDeltaBusy = false;
				List<Runnable> waiting = new ArrayList<>(afterReturnDelta);
				afterReturnDelta.clear();
				for (Runnable then : waiting) {
					then.run();
				}
			});
		}, "return-delta").start();
	}

	boolean returnDeltaBusy() {
		return returnDeltaBusy;
	}

	/** Runs now, or on the UI thread once the returned game's progress is worked out. */
	void returnDeltaThen(final Runnable then) {
		if (returnDeltaBusy) {
			afterReturnDelta.add(then);
		} else {
			then.run();
		}
	}

	ProgressDelta returnDelta() {
		return returnDelta;
	}

	ProfileData returnData() {
		return returnData;
	}

	private void showReturnDialog() {
		GameResult result = returned;
		boolean crashed = returnedUnexpectedly;
		// The fields are cleared first so the dialog shows only once.
		returned = null;
		returnedUnexpectedly = false;
		if (crashed) {
			dialogs.showMessage(getString(R.string.game_closed_title), getString(R.string.game_closed_line));
		} else if (result != null && result.loadFailure != null) {
			dialogs.showMessage(getString(R.string.game_cannot_load), loadPage.loadFailureText(result.loadFailure));
		} else if (result != null && result.failed()) {
			dialogs.showMessage(getString(R.string.game_not_started),
					result.issue != MapIssue.NONE ? customPage.issueText(result.issue, false) : result.failureText());
		}
	}

	/** The chosen skin, falling back to classic when Reforged is unavailable. */
	String chosenSkin() {
		String choice = preferences.getString("skin", "classic");
		return "reforged".equals(choice) && SkinCache.hasReforged(this) ? "reforged" : "classic";
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemBars();
		}
	}

	private void hideSystemBars() {
		// This is reapplied whenever focus returns, because the system bars can come back while
		// focus is elsewhere.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		currentActivity = this;
		ProfileStorageAndroid.mirror(profiles);
		lanTickAt = SystemClock.uptimeMillis();
		lanClock.removeCallbacks(lanTick);
		lanClock.post(lanTick);
		// Restart the page's backdrops.
		for (BackdropView backdrop : backdrops) {
			backdrop.play();
		}
		updateMusic();
	}
	@Override
	protected void onPause() {
		resumed = false;
		lanClock.removeCallbacks(lanTick);
		if (currentActivity == this) {
			currentActivity = null;
		}
		for (BackdropView backdrop : backdrops) {
			backdrop.stop();
		}
		stopMusic();
		super.onPause();
	}

	/**
	 * Keeps the MP3 in sync with the menu music preference and every state change:
	 * on only once the skin is ready (shown != PAGE_PREP), off across prep and
	 * across game launches.
	 */
	void updateMusic() {
		File track = menuMusic();
		// Music plays only when resumed, past prep, with a track in the cache, and with the
		// preference on (default true).
		boolean wanted = resumed && shown != PAGE_PREP && track != null
				&& preferences.getBoolean("music", true);
		if (!wanted) {
			stopMusic();
			return;
		}
		if (music != null) {
			// The same file keeps playing, so a page change does not restart the music.
			if (track.equals(musicTrack)) {
				return; // Already playing this very file.
			}
			stopMusic();
		}
		MediaPlayer player = new MediaPlayer();
		music = player;
		musicTrack = track;
		try {
			player.setDataSource(track.getAbsolutePath());
			player.setLooping(true);
			// The volume is clamped to 0..100 and scaled. The default of 40 gives 0.4.
			float volume = Math.max(0, Math.min(100, new EngineSettings(this).number("musicVolume", 40))) / 100f;
			player.setVolume(volume, volume);
			player.setOnPreparedListener(mp -> {
				// A player replaced or stopped before preparing finished never starts.
				if (music == mp) {
					mp.start();
				}
			});
			player.setOnErrorListener((mp, what, extra) -> {
				Log.w(TAG, "The menu music cannot play: " + what + "/" + extra);
				stopMusic();
				// Returning true marks the error as handled.
				return true;
			});
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "The menu music cannot play", e);
			stopMusic();
		}
	}

	/** The active edition's menu theme in the cache, or null when there is none. */
	private File menuMusic() {
		if (cache == null) {
			return null;
		}
		File roc = cache.file("menu-music-roc.mp3");
		if ("roc".equals(preferences.getString("edition", "tft")) && roc.isFile()) {
			return roc;
		}
		File tft = cache.file("menu-music.mp3");
		return tft.isFile() ? tft : null;
	}

	private void stopMusic() {
		if (music != null) {
			try {
				music.release();
			} catch (RuntimeException released) {
				Log.w(TAG, "Unable to release the menu music", released);
			}
			music = null;
		}
	}


	@Override
	protected void onDestroy() {
		stopMusic();
		if (clicks != null) {
			clicks.release();
			clicks = null;
			// The shared click hook is cleared so it no longer points at the released pool.
			LauncherKit.clicks = null;
		}
		// The flag tells pending asynchronous work that the activity is gone.
		cancelled[0] = true;
		if (catalog != null) {
			catalog.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Options hotkeys see every key before normal dispatch.
		if (optionsPage.hotkeys.handleKey(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onBackPressed() { goBack(); }

	private void goBack() {
		// Back is ignored once a launch is under way.
		if (launching) {
			return;
		}
		if (dialogs.dialog != null) {
			// A locked dialog swallows back without closing.
			if (!dialogs.dialogLocked) {
				dialogs.closeDialog();
			}
		} else if (shown == PAGE_MISSIONS && campaignResult != null) {
			// Back from a mission result shows the plain mission list.
			campaignResult = null;
			campaignPage.showMissions();
		} else if (shown == PAGE_MISSIONS) {
			campaignPage.showCampaign();
		} else if (shown == PAGE_LAN && lan().inSession()) {
			lobbyPage.leave();
		} else if (shown == PAGE_OPTIONS || shown == PAGE_HELP || shown == PAGE_CAMPAIGN || shown == PAGE_LAN
				|| shown == PAGE_CUSTOM || shown == PAGE_LOAD || shown == PAGE_PROFILE || shown == PAGE_REPLAY) {
			homePage.showHome();
		} else if (shown == PAGE_HOME) {
			dialogs.showExit();
		} else {
			// Any other page, such as PAGE_PREP, finishes the activity.
			finishAfterTransition();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (launching) {
			// Touches are consumed while launching, so no second action starts.
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	/** Loads the click sounds once, when the skin has them. */
	private void loadClicks() {
		// This runs on every page change but loads only once.
		if (clicks != null || cache == null || !cache.file("click.ogg").isFile()) {
			return;
		}
		clicks = new SoundPool.Builder()
				.setMaxStreams(2) // Two clicks may overlap.
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
				.build();
		click = clicks.load(cache.file("click.ogg").getAbsolutePath(), 1);
		bigClick = cache.file("click-big.ogg").isFile()
				? clicks.load(cache.file("click-big.ogg").getAbsolutePath(), 1) : click;
		LauncherKit.clicks = big -> {
			if (clicks != null) {
				// The arguments are full left and right volume, priority 1, no loop and normal
				// rate.
				clicks.play(big ? bigClick : click, 1, 1, 1, 0, 1);
			}
		};
	}

	int px(float logical) {
		// For example, with scale 2.5 a logical 100 becomes 250 pixels.
		return Math.round(logical * scale);
	}

	void setPage(FrameLayout next, int page) {
		// The old page's backdrops stop; the ones built for the new page take over.
		for (BackdropView backdrop : backdrops) {
			backdrop.stop();
		}
		// backdrop() adds to building while a page is being built, so the swap hands those
		// backdrops to the page now shown.
		backdrops = building;
		building = new ArrayList<>();
		View old = this.page;
		this.page = next;
		// Leaving the LAN page tells the LAN model it is hidden.
		if (shown == PAGE_LAN && page != PAGE_LAN && lanModel != null) {
			lanModel.pageHidden();
		}
		shown = page;
		// campaignResult survives only on the missions page and during prep.
		if (page != PAGE_MISSIONS && page != PAGE_PREP) {
			campaignResult = null;
		}
		// generation changes on every page switch.
		generation++;
		// The new page goes right above the old one, or above the scene view.
		int at = old != null ? 1 + root.indexOfChild(old) : (sceneView != null ? 1 : 0);
		root.addView(next, at, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		if (old != null) {
			// With animators enabled, the old page is removed only after the fade-in ends.
			// Otherwise it is removed at once.
			if (ValueAnimator.areAnimatorsEnabled()) {
				next.setAlpha(0);
				next.animate().alpha(1).setDuration(PAGE_FADE_MILLIS)
						.withEndAction(() -> root.removeView(old));
			} else {
				root.removeView(old);
			}
		}
		loadClicks();
		if (resumed) {
			for (BackdropView backdrop : backdrops) {
				backdrop.play();
			}
		}
		// The scenes the new page asked for are shown once it is in place.
		for (int layer = 0; layer < GlueBackdropRenderer.LAYERS; layer++) {
			showScene(layer, buildingScenes[layer], buildingSceneViews[layer]);
			buildingScenes[layer] = null;
			buildingSceneViews[layer] = null;
		}
		updateMusic();
	}

	/**
	 * Shows a layer's scene; the view is revealed once the renderer reports the
	 * request as shown.
	 */
	void showScene(int layer, GlueBackdropRenderer.Request request, BackdropView view) {
		shownScenes[layer] = request != null ? request.id() : 0;
		sceneViews[layer] = view;
		if (renderer != null) {
			renderer.show(layer, request);
		}
	}

	/** Shows the page the prep was asked to lead to. */
	void showAfterPrep() {
		int destination = afterPrep;
		// afterPrep is reset so that a later prep leads home unless it is set again.
		afterPrep = PAGE_HOME;
		prepPage.prepDone = 0;
		prepPage.prepTotal = 0;
		showPage(destination);
		// The return dialog opens over the destination page.
		if (returnedUnexpectedly || returned != null) {
			showReturnDialog();
		}
	}

	/** Shows the given page; anything else shows the home page. */
	void showPage(int page) {
		switch (page) {
		case PAGE_OPTIONS:
			optionsPage.showOptions(optionsPage.optionsTab);
			break;
		case PAGE_CAMPAIGN:
			campaignPage.showCampaign();
			break;
		case PAGE_MISSIONS:
			campaignPage.showMissions();
			break;
		case PAGE_CUSTOM:
			customPage.showCustom();
			break;
		case PAGE_LAN:
			lanPage.showLan();
			break;
		case PAGE_LOAD:
			loadPage.showLoad();
			break;
		case PAGE_REPLAY:
			replayPage.showReplays();
			break;
		case PAGE_PROFILE:
			profilePage.showProfile();
			break;
		default:
			homePage.showHome();
			break;
		}
	}

	/** Whether animated backgrounds play. */
	boolean animated() {
		return preferences.getBoolean("animatedBackground", true) && ValueAnimator.areAnimatorsEnabled();
	}

	/** A backdrop: the still, or its recording when backgrounds are animated. */
	BackdropView backdrop(Drawable still, String modelPath, float focus) {
		return backdrop(still, modelPath, focus, 1, 1);
	}

	/**
	 * {@link #backdrop(Drawable, String, float)} with a zoom and the vertical
	 * point it zooms about.
	 */
	BackdropView backdrop(Drawable still, String modelPath, float focus, float zoomScale, float focusY) {
		// The recording is placed as sceneBackdrop places a zoomed scene: a 16:9 box of the board's
		// height, scaled by zoomScale and shifted by focus and focusY.
		float boreW = 16f / 9f * board.height;
		float left = -Math.max(0, boreW - board.width) * focus * zoomScale;
		float top = focusY * board.height * (1 - zoomScale);
		BackdropView backdrop = new BackdropView(this, still,
				animated() ? art.recording(modelPath) : null,
				new RectF(px(left), px(top), px(left + boreW * zoomScale), px(top + board.height * zoomScale)));
		building.add(backdrop);
		return backdrop;
	}

	/** {@link #sceneBackdrop} over the whole board, centred, with no model to keep in view. */
	BackdropView sceneBackdrop(String modelPath, Drawable still, int layer, String skinField, String fallbackField,
			FogSettings fog, int fogVersion) {
		return sceneBackdrop(still, modelPath, 0.5f, layer, skinField, fallbackField, fog, fogVersion,
				0, 0, board.width, board.height, -1);
	}

	/**
	 * A backdrop that, without a recording, asks the renderer for a 3D scene
	 * drawn into the given board rect.
	 */
	BackdropView sceneBackdrop(Drawable still, String modelPath, float focus, int layer,
			String skinField, String fallbackField, FogSettings fog, int fogVersion,
			float glueX, float glueY, float glueW, float glueH, float modelX) {
		return sceneBackdrop(still, modelPath, focus, layer, skinField, fallbackField, fog, fogVersion,
				glueX, glueY, glueW, glueH, modelX, 1, 1);
	}

	/** {@link #sceneBackdrop} plus a zoom and the vertical point it zooms about. */
	BackdropView sceneBackdrop(Drawable still, String modelPath, float focus, int layer,
			String skinField, String fallbackField, FogSettings fog, int fogVersion,
			float glueX, float glueY, float glueW, float glueH, float modelX, float zoomScale, float focusY) {
		BackdropView view = backdrop(still, modelPath, focus, zoomScale, focusY);
		// A 3D scene is requested only when there is no recording, backgrounds are animated, and a
		// renderer exists.
		if (!view.hasRecording() && animated() && renderer != null) {
			Rectangle widget = glRect(glueX, glueY, glueW, glueH);
			// A viewport other than the widget rect is clipped to it.
			Rectangle clipRect = widget;
			Rectangle viewport = widget;
			// The scene is glueH * 2.37 wide. For example, glueH 300 gives about 711.
			float sceneW = glueH * SCENE_ASPECT;
			if (zoomScale > 1 || focusY < 1) {
				// Zooming uses a 16:9 box. For example, glueH 360 gives boreW 640, which is then
				// scaled by zoomScale and shifted by focus and focusY.
				float boreW = 16f / 9f * glueH;
				viewport = glRect(glueX - Math.max(0, boreW - glueW) * focus * zoomScale,
						glueY + focusY * glueH * (1 - zoomScale), boreW * zoomScale, glueH * zoomScale);
			} else if (modelX >= 0 && sceneW > glueW) {
				// A scene wider than the widget pans so the model stays in view.
				float anchorX = CampaignChoice.modelFocus(modelX, glueW / glueH, SCENE_ASPECT);
				// The scene is shifted left by (sceneW - glueW) * anchorX, so anchorX 0.5 centres
				// the overflow.
				viewport = glRect(glueX - (sceneW - glueW) * anchorX, glueY, sceneW, glueH);
			}
			buildingScenes[layer] = new GlueBackdropRenderer.Request(++sceneRequests,
					skinField, fallbackField, fog, fogVersion, viewport, viewport == clipRect ? null : clipRect);
			buildingSceneViews[layer] = view;
		}
		return view;
	}

	/** The backdrop field for a background in the chosen edition. */
	String backdropField(String path) {
		return CampaignChoice.backdropField(path, preferences.getString("edition", "tft"));
	}

	/** A board rect flipped into GL's bottom-left viewport space. */
	private Rectangle glRect(float x, float y, float w, float h) {
		// Board y runs downward and GL y runs upward. For example, with scale 1 and a height of
		// 1080, y 100 and h 200 give a bottom of 780.
		return new Rectangle(px(x), px(board.height) - px(y + h), px(w), px(h));
	}

	void openEntry(int entry) {
		if (entry == RAIL_OPTIONS) {
			// Choosing Options while on Options keeps the current tab. Choosing it from any other
			// page opens tab 0.
			optionsPage.showOptions(shown == PAGE_OPTIONS ? optionsPage.optionsTab : 0);
		} else if (entry == RAIL_HELP) {
			helpPage.showHelp(shown == PAGE_HELP ? helpPage.helpTab : 0);
		} else if (entry == RAIL_CAMPAIGN) {
			campaignPage.showCampaign();
		} else if (entry == RAIL_LOAD) {
			loadPage.showLoad();
		} else if (entry == RAIL_REPLAY) {
			replayPage.showReplays();
		} else if (entry == RAIL_LAN) {
			lanPage.showLan();
		} else if (entry == RAIL_CUSTOM) {
			customPage.forget();
			customPage.showCustom();
		}
	}

	/** Launches the game, checking its map first when that has not been done. */
	void launchGame(LaunchRequest request, int returnTo) {
		// The guard is checked again in beginLaunch, which is also reached after the asynchronous
		// map check.
		LaunchGuard.Blocked blocked = LaunchGuard.check(request);
		if (blocked != null) {
			lanPage.showBlocked(blocked, () -> launchGame(request, returnTo));
			return;
		}
		// These checks stop a second launch while one is starting or a map check is pending.
		if (launching || checkingMap || isFinishing()) {
			return;
		}
		if (request.mapFile == null || request.mapChecked) {
			beginLaunch(request, returnTo);
			return;
		}
		GameCatalog viewer = catalog;
		if (viewer == null) {
			beginLaunch(request, returnTo);
			return;
		}
		checkingMap = true;
		viewer.mapIssue(request.mapFile, issue -> {
			checkingMap = false;
			if (isFinishing()) {
				return;
			}
			// A null issue, unlike MapIssue.NONE, ends the launch. Only LAN launches report it.
			if (issue == null) {
				if (request.lan) {
					lan().launchFailed();
				}
			} else if (issue == MapIssue.NONE) {
				beginLaunch(request, returnTo);
			} else if (request.lan) {
				lan().launchRefused(issue);
			} else {
				dialogs.showMessage(getString(R.string.game_not_started), customPage.issueText(issue, false));
			}
		});
	}

	private void beginLaunch(LaunchRequest request, int returnTo) {
		LaunchGuard.Blocked blocked = LaunchGuard.check(request);
		if (blocked != null) {
			lanPage.showBlocked(blocked, () -> beginLaunch(request, returnTo));
			return;
		}
		if (launching || isFinishing()) {
			return;
		}
		launching = true;
		stopMusic();
		request.profile = profiles.current();
		request.edition = preferences.getString("edition", "tft");
		request.skin = chosenSkin();
		if ("reforged".equals(request.skin)) {
			// The portrait is passed one-based.
			request.portrait = profiles.portrait(request.profile) + 1;
		}
		Intent intent = new Intent(this, AndroidLauncher.class);
		LaunchContract.put(intent, request);
		LaunchContract.takeResult(this); // Drops any result left from an earlier game.
		intent.putExtra("launchToken", LaunchContract.newToken(this));
		// returnPage and launched are read back by takeReturn when the launcher returns.
		SharedPreferences.Editor editor = preferences.edit().putInt("returnPage", returnTo)
				.putLong("launched", System.currentTimeMillis());
		if (request.saveFile != null && request.campaign >= 0) {
			editor.putInt("campaign", request.campaign);
			if (request.mission >= 0) {
				editor.putInt("mission", request.mission);
			} else {
				editor.remove("mission");
			}
		}
		// commit writes synchronously, so the values are stored before the game starts and this
		// activity finishes.
		editor.commit();
		startActivity(intent);
		finish();
		cutTo();
	}

	/** Switches to the game without a transition animation. */
	private void cutTo() {
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both pickers must return a Uri. Anything else is ignored.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		if (requestCode == 7301) {
			customContent.folderChosen(data);
		} else if (requestCode == 7302) {
			customContent.mapChosen(data.getData());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 7303) {
			customContent.storageAnswered();
		}
	}

	/** Reloads the ini and reopens the game catalog after the content changed. */
	void reloadContent() {
		if (isDestroyed()) {
			return;
		}
		File iniFile = SkinCache.iniFile(this);
		try {
			ini = AndroidLauncher.loadZalsalixIni(iniFile);
		} catch (IOException e) {
			Log.e(TAG, "Unable to read " + iniFile, e);
			return;
		}
		// The flag is reset so that the new catalog's checksum and maps reach the LAN environment.
		lanChecksumAsked = false;
		GameCatalog previous = catalog;
		catalog = newCatalog();
		// The old catalog closes only after its replacement is in place.
		if (previous != null) {
			previous.close();
		}
		customPage.forget(); // The old map list is closed.
		// campaigns is cleared so it is built again from the new catalog.
		campaigns = null;
	}

	/** Replaces the launcher with the data folder screen. */
	void openGameData() {
		if (isFinishing()) {
			return;
		}
		Intent setup = new Intent(this, DataFolderActivity.class).putExtra("openLauncher", true);
		startActivity(setup);
		AndroidLauncher.skipKeyboardHeightClose(this);
		finish();
	}
}
