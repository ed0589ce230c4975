package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.datasources.GraphicsSettings;
import com.normerel.zalsalix.input.touch.ControlScheme;
import com.normerel.zalsalix.input.touch.OnscreenKeyboard;
import com.normerel.zalsalix.input.touch.TouchInputRouter;
import com.normerel.zalsalix.input.touch.TouchSettings;
import com.normerel.zalsalix.lan.LanHeadless;
import com.normerel.zalsalix.lan.LanProperties;
import com.normerel.zalsalix.launcher.CustomContent;
import com.normerel.zalsalix.launcher.DataFolderCheck;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.launcher.MapListCache;
import com.normerel.zalsalix.launcher.RenderScaleStore;
import com.normerel.zalsalix.movie.Movies;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.gl.ANGLEInstancedArrays;
import com.normerel.zalsalix.viewer5.gl.AudioExtension;
import com.normerel.zalsalix.viewer5.gl.DynamicShadowExtension;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.gl.WireframeExtension;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CCampaignProgress;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.GameOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AndroidLauncher extends AndroidApplication {
	/** Request code of the movie activity. */
	private static final int REQUEST_MOVIES = 1;
	// Two daemon threads that prepare sounds off the render thread.
	private static final ExecutorService SOUND_PREPARER = Executors.newFixedThreadPool(2, runnable -> {
		Thread thread = new Thread(runnable, "SoundPrepare");
		thread.setDaemon(true);
		return thread;
	});
	/** One lock per file being copied, so two sounds never write it at once. */
	private static final Map<String, Object> COPY_LOCKS = new ConcurrentHashMap<>();

	private AndroidPointerSource pointerSource;

	private Runnable afterMovies;
	private Movies.Player moviePlayer;
	private boolean screenKeptOn;
	private boolean replayScreenOn;
	private boolean loadingNoted;
	private boolean initialized;
	/**
	 * Both handlers post to the main thread; their callbacks are removed in onPause and onDestroy.
	 */
	private final Handler loadWatch = new Handler(Looper.getMainLooper());
	private final Handler barsWatch = new Handler(Looper.getMainLooper());
	
	/** Intent extra with the memory tier to assume instead of the device's. */
	static final String EXTRA_MEMORY_TIER = "memtier";
	/** Intent extra with a map to load straight away. */
	static final String EXTRA_LOAD_FILE = "loadfile";
	/** Intent extra with the seed a game starts from. */
	static final String EXTRA_SEED = "seed";
	/** Intent extra with a profile to play under, outside launcher starts. */
	static final String EXTRA_TEST_PROFILE = "testprofile";
	private static final String CONTEXT_LOSS_SAVE = "context-loss.w3z";

	/** Default texture size for this device, from its screen width and memory tier. */
	static int defaultTextureSize(Context context) {
		// A smallest width of 600 dp or more counts as a tablet.
		boolean tablet = context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
		return GraphicsSettings.defaultTextureSize(true, tablet,
				GraphicsSettings.tierMemoryMb(System.getProperty("zalsalix.memtier"), totalMemoryMb(context)));
	}

	static long totalMemoryMb(Context context) {
		android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
		((android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memory);
		// Bytes shifted down by 20 give whole MB, rounded down, for example 8,589,934,592 bytes
		// becomes 8192 MB.
		return memory.totalMem >> 20;
	}

	private static final String TAG = "Zalsalix";
	static final String INI_FILE_NAME = "zalsalix.ini";

	/**
	 * Turns music back on in an ini whose emulator section has no settings
	 * version yet, and marks that section as version 2. A file without an
	 * emulator section, or one already versioned, is left alone.
	 */
	private static void migrateIni(File iniFile) throws IOException {
		java.util.List<String> lines = new java.util.ArrayList<>(
				java.nio.file.Files.readAllLines(iniFile.toPath(), java.nio.charset.StandardCharsets.UTF_8));
		boolean inEmulator = false;
		int emulatorHeader = -1;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.startsWith("[")) {
				// Section names are matched ignoring case after trimming. Any other header ends
				// the emulator section.
				inEmulator = "[Emulator]".equalsIgnoreCase(line);
				if (inEmulator) {
					emulatorHeader = i;
				}
			} else if (inEmulator && line.startsWith("SettingsVersion=")) {
				// A SettingsVersion line with any value means the file is already migrated, and it
				// is not written.
				return;
			}
		}
		if (emulatorHeader < 0) {
			return;
		}
		// The scan stops at the next section header. Only a line that is exactly EnableMusic=0
		// after trimming is changed.
		for (int i = emulatorHeader + 1; i < lines.size() && !lines.get(i).trim().startsWith("["); i++) {
			if (lines.get(i).trim().equals("EnableMusic=0")) {
				lines.set(i, "EnableMusic=1");
			}
		}
		// The version line goes right after the header, inserted after the scan so the indices
		// used there stay valid.
		lines.add(emulatorHeader + 1, "SettingsVersion=2");
		java.nio.file.Files.write(iniFile.toPath(), lines, java.nio.charset.StandardCharsets.UTF_8);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlesSupport.redirect(this)) {
			return;
		}
		// Shown on a fresh start, not on recreation.
		if (savedInstanceState == null) {
			AppdaToast.show(this);
		}
		// A launch token marks a start from the launcher.
		String token = getIntent().getStringExtra("launchToken");
		if (token != null) {
			if (showRunningGame(this)) {
				// Another game is running; it was brought to the front instead.
				android.util.Log.w("Zalsalix", "A game is already running; the second start is dropped");
				// Marked as written, so this instance never writes a result of its own.
				resultWritten = true;
				finish();
				return;
			}
			// A recreated activity or a token that is not valid goes back to
			// the launcher.
			if (savedInstanceState != null || !LaunchContract.consumeToken(this, token)) {
				// savedInstanceState is tested first, so a recreated activity goes back without
				// consuming a token.
				android.util.Log.w("Zalsalix", "Launch without a valid token, back to the launcher");
				resultWritten = true;
				startActivity(new android.content.Intent(this, LauncherActivity.class));
				finish();
				return;
			}
			this.fromLauncher = true;
			// Only launcher starts are recorded, so showRunningGame only ever finds those.
			launched = this;
			CrashLogs.crashIfAsked(this);
		}
		crashSource = this;
		leaveCrashResult();
		MemoryState.noteAsync(this, "game activity created");
		ExitLogs.recordPreviousExit(this);
		// A missing ini sends the user to pick a data folder, passing the extras on so the launch
		// request is not lost.
		File iniFile = new File(EngineResources.appFolder(this), INI_FILE_NAME);
		if (!iniFile.isFile()) {
			Intent intent = new Intent(this, DataFolderActivity.class);
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			startActivity(intent);
			finish();
			return;
		}
		DataTable zalsalixIni;
		try {
			// The ini is migrated before it is read, so the loaded table sees the migrated values.
			EngineResources.ensureCurrent(this);
			migrateIni(iniFile);
			zalsalixIni = loadZalsalixIni(iniFile);
		} catch (IOException e) {
			android.util.Log.e(TAG, "Unable to read " + iniFile, e);
			if (fromLauncher) {
				// The launcher still gets a result for a setup that cannot be
				// read.
				GameResult failed = withoutGame("error");
				failed.map = getIntent().getStringExtra("mapfile");
				failed.reason = GameResult.describeFailure(e);
				gameEnded(failed);
			} else {
				finish();
			}
			return;
		}
		if (!DataFolderCheck.hasGameData(zalsalixIni.get("DataSources"))) {
			android.util.Log.e(TAG, "No game data in the configured data folder");
			Intent intent = new Intent(this, DataFolderActivity.class);
			intent.putExtra("openLauncher", true);
			startActivity(intent);
			finish();
			return;
		}
		MapListCache.setShared(GameCatalog.mapListFile(this));
		RenderScaleStore.Holder.install(new RenderScaleStore() {
			@Override
			public int percent() {
				return com.normerel.zalsalix.datasources.GraphicsSettings.renderScalePercent(
						new EngineSettings(AndroidLauncher.this)
								.graphics("RenderScale", ""));
			}

			@Override
			public void set(int percent) {
				new EngineSettings(AndroidLauncher.this)
						.setGraphics("RenderScale", Integer.toString(percent));
			}
		});
		ZalsalixConstants.loadConstants(zalsalixIni.get("Emulator"), zalsalixIni);
		// Debuggable builds open test features.
		final boolean debugBuild = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		// Only test starts outside the launcher take LAN settings from the ini.
		LanProperties.apply(fromLauncher || !debugBuild ? null : zalsalixIni.get("Emulator"));
		CCampaignProgress.setAllMissionsOpen(debugBuild);
		String memoryTier = fromLauncher || !debugBuild ? null
				: getIntent().getStringExtra(EXTRA_MEMORY_TIER);
		if (memoryTier != null) {
			// System properties last for the whole process. The tier is therefore set or cleared
			// on every start, and before defaultTextureSize reads it below.
			System.setProperty("zalsalix.memtier", memoryTier);
		} else {
			System.clearProperty("zalsalix.memtier");
		}
		GraphicsSettings.applyDefaultTextureSize(zalsalixIni, defaultTextureSize(this));
		GraphicsSettings.setDeviceMemoryMb(totalMemoryMb(this));
		Element touchSettings = zalsalixIni.get("Touch");
		TouchInputRouter router = new TouchInputRouter(
				TouchSettings.fromIni(touchSettings, getResources().getDisplayMetrics().density,
						ControlScheme.TOUCH),
				() -> SystemClock.uptimeMillis(),
				touchSettings != null && touchSettings.getFieldValue("ShowTouchDebug") != 0);
		router.setPenCapable(AndroidPointerSource.hasStylus());
		TouchInputRouter.install(router);
		pointerSource = new AndroidPointerSource(router,
				AndroidPointerSource.touchMajorScale(getResources().getDisplayMetrics().widthPixels,
						getResources().getDisplayMetrics().heightPixels));
		loadExtensions(new File(getCacheDir(), "sounds"));
		moviePlayer = (movies, done) -> runOnUiThread(() -> {
			// Only one movie request is open at a time. A second request, or one made while the
			// activity is going away, continues at once without movies.
			if (isFinishing() || isDestroyed() || afterMovies != null) {
				done.run();
				return;
			}
			afterMovies = done;
			startActivityForResult(MovieActivity.intent(this, movies), REQUEST_MOVIES);
			overridePendingTransition(0, 0);
		});
		Movies.setPlayer(moviePlayer);
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useGL30 = true;
		config.useImmersiveMode = true;
		String fileToLoad = getIntent().getStringExtra(EXTRA_LOAD_FILE);
		String seed = getIntent().getStringExtra(EXTRA_SEED);
		if (seed != null) {
			System.setProperty("zalsalix.seed", seed);
		}
		// Cleared when not asked for, so a flag left by an earlier start in the same process does
		// not carry over.
		if (getIntent().getBooleanExtra("keepmodels", false)) {
			System.setProperty("zalsalix.keepmodels", "true");
		} else {
			System.clearProperty("zalsalix.keepmodels");
		}
		// A test profile is only taken outside launcher starts, and only with
		// a map to load.
		String testProfile = fromLauncher ? null : getIntent().getStringExtra(EXTRA_TEST_PROFILE);
		// The profile is set only when there is both a map to load and a non-empty profile name.
		// In every other case it is cleared.
		if (fileToLoad == null || testProfile == null || testProfile.isEmpty()) {
			System.clearProperty("zalsalix.profile");
		} else {
			System.setProperty("zalsalix.profile", testProfile);
		}
		ZalsalixGdxMultiScreenGame game = new ZalsalixGdxMultiScreenGame();
		// A lost GL context rebuilds the engine; see contextLost.
		initialize(GlContextWatch.watch(game, () -> contextLost(game, zalsalixIni, fileToLoad)), config);
		keepSystemBarsHidden();
		initialized = true;
		if (getIntent().getStringExtra("replayfile") != null) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			replayScreenOn = true;
		}
		// Until this is set, goBack, onBackPressed and the load watcher all treat the game as
		// absent.
		this.game = game;
		BackCallbacks.register(this, this::goBack);
		// Gdx.input exists only once initialize has run.
		com.badlogic.gdx.Gdx.input.setCatchKey(Input.Keys.ESCAPE, true);
		// The graphics view only exists once initialize has run.
		GlContextWatch.dropContextOnPauseIfAsked(this, graphics.getView());
		trackOnscreenKeyboard();
		mouseCapture = new AndroidMouseCapture(graphics.getView());
		pointerSource.setMouseCapture(mouseCapture);
		// The engine starts on the render thread once initialize has run.
		Gdx.app.postRunnable(() -> {
			GameOptions.reload();
			startEngine(game, zalsalixIni, fileToLoad, null);
		});
	}

	private String chosenSkin() {
		String skin = getIntent().getStringExtra("skin");
		return skin != null ? skin : getSharedPreferences("launcher", MODE_PRIVATE).getString("skin", null);
	}

	/**
	 * Called once the surface exists and again when the context has to be
	 * rebuilt after losing it; the game screen is the part that does not
	 * survive a new context, so it is made again from the same inputs.
	 *
	 * @param continued the autosave a new context was created to continue,
	 *                  or null to load what the launcher asked for
	 */
	private void startEngine(ZalsalixGdxMultiScreenGame game, DataTable zalsalixIni, String fileToLoad,
			FileHandle continued) {
		ZalsalixGdxMenuScreen menuScreen = new ZalsalixGdxMenuScreen(zalsalixIni, game);
		// The save is only used when its header names a map; otherwise the
		// start falls back to what was asked for.
		String continuedMap = null;
		if (continued != null) {
			// Pending save writes finish before the header is read.
			CSaveStorage.finishBackgroundWrites();
			try {
				continuedMap = SavedGame.readHeader(continued).mapFile;
			} catch (IOException e) {
				android.util.Log.e(TAG, "Unable to read the saved game " + continued, e);
			}
		}
		// The save is continued only if its header could be read and names a map. Otherwise the
		// start falls back to the original request.
		final FileHandle resume = continuedMap != null ? continued : null;
		if (fromLauncher) {
			LaunchRequest launch = LaunchContract.request(getIntent());
			launch.prepare(menuScreen);
			if (resume != null) {
				menuScreen.setStartupMap(continuedMap);
			}
			menuScreen.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
				@Override
				public void gameEnded(GameResult result) {
					AndroidLauncher.this.gameEnded(result);
				}

				@Override
				public void startupFailed(Throwable error, GameResult result) {
					// The crash log is written on its own thread.
					Thread thread = Thread.currentThread();
					// The failing thread is captured before the log thread starts. Inside the
					// lambda, currentThread would name the log thread instead.
					new Thread(() -> CrashLogs.write(AndroidLauncher.this, thread, error), "startup-failure-log")
							.start();
					AndroidLauncher.this.gameEnded(result);
				}
			});
			FileHandle handle = resume;
			menuScreen.whenLoaded(menu -> {
				boolean started;
				// A continued save runs under the launch's profile, which is set before the save
				// starts.
				if (handle != null) {
					menu.useProfile(launch.profile);
					started = menu.startSavedGame(handle);
				} else {
					started = launch.start(menu);
				}
				// A start that is refused still produces an error result, carrying the map and the
				// failure reason, so the launcher is not left waiting.
				if (!started) {
					android.util.Log.e(TAG, "The launcher asked for a game the engine cannot start: " + launch);
					GameResult failed = withoutGame("error");
					failed.map = launch.mapFile;
					failed.reason = menu.mapLoadFailureReason();
					failed.issue = menu.mapLoadFailureIssue();
					gameEnded(failed);
				}
			});
		} else if (resume != null) {
			menuScreen.setStartupMap(continuedMap);
			FileHandle handle = resume;
			menuScreen.whenLoaded(menu -> {
				if (!menu.startSavedGame(handle)) {
					menu.showMapLoadError();
				}
			});
		}
		// The reforged skin picks the reforged loading screens.
		if (!fromLauncher) {
			menuScreen.setReforgedLoadingScreens("reforged".equals(chosenSkin()));
		}
		game.setScreen(menuScreen);
		// A start outside the launcher can go straight to a map.
		if (!fromLauncher && resume == null && fileToLoad != null) {
			if (LanHeadless.requested()) {
				// A headless LAN game that is already running is resumed
				// rather than begun again.
				if (LanHeadless.isActive()) {
					menuScreen.whenLoaded(ui -> LanHeadless.resume(ui));
				} else {
					menuScreen.whenLoaded(menu -> LanHeadless.begin(menu, fileToLoad,
							System.getProperty("zalsalix.lan.computer")));
				}
			} else {
				menuScreen.startMap(fileToLoad);
			}
		}
	}

	/**
	 * The GL context is gone. A launcher LAN game rejoins its session;
	 * otherwise the running game is saved and continued, or its result ends
	 * a launcher start.
	 */
	private void contextLost(ZalsalixGdxMultiScreenGame game, DataTable zalsalixIni, String fileToLoad) {
		ZalsalixGdxMapScreen running = game.getRunningMapScreen();
		com.normerel.zalsalix.lan.LanSession lan = com.normerel.zalsalix.lan.LanSessions.current();
		if (fromLauncher && running != null && lan != null && lan.client() != null
				&& lan.client().isInGame() && !running.getViewer().isGameEnded()) {
			// The result is taken before the screens are disposed. It is needed if rejoining fails
			// and the game has to end.
			GameResult result = running.gameResult(running.localPlayerResult());
			game.disposeLostScreens();
			lan.rejoinInPlace(
					() -> startEngine(game, zalsalixIni, fileToLoad, null),
					() -> gameEnded(result));
			return;
		}
		// Every context loss writes to the same local file, so each save replaces the one before.
		FileHandle save = com.badlogic.gdx.Gdx.files.local(CONTEXT_LOSS_SAVE);
		boolean saved = running != null && running.saveAfterContextLoss(save);
		FileHandle preserved = null;
		// A result exists only when there was a game and saving it failed. Without a running map
		// screen, nothing is saved and no result is made.
		GameResult result = running != null && !saved ? running.gameResult(running.localPlayerResult()) : null;
		if (saved) {
			android.util.Log.i(TAG, "The game goes on from a save made at step "
					+ running.getViewer().simulation.getGameTurnTick());
		}
		game.disposeLostScreens();
		// Outside the launcher an unsaved game is not ended. The engine just starts again at the
		// menu or the requested map.
		if (result != null && fromLauncher) {
			gameEnded(result);
			return;
		}
		// preserved is never assigned, so an unsaved game starts the engine from what was first
		// asked for.
		startEngine(game, zalsalixIni, fileToLoad, saved ? save : preserved);
	}

	/** The activity currently playing, if any; see its use in onCreate. */
	private static volatile AndroidLauncher launched;

	/** The activity the crash handler reports for. */
	private static volatile AndroidLauncher crashSource;
	private static boolean crashHandlerSet;

	/**
	 * Brings the game already running to the front.
	 *
	 * @return whether another running game was brought to the front
	 */
	static boolean showRunningGame(android.app.Activity from) {
		AndroidLauncher running = launched;
		// The asking activity itself, or one that is finishing or destroyed, does not count as
		// running.
		if (running == null || running.isFinishing() || running.isDestroyed() || running == from) {
			return false;
		}
		Intent intent = new Intent(from, com.normerel.zalsalix.android.AndroidLauncher.class);
		// This brings the existing instance to the front instead of creating another.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		from.startActivity(intent);
		return true;
	}

	/** Leaves the result, ends the LAN session and goes back to the launcher. */
	private void gameEnded(GameResult result) {
		writeResult(result);
		endLanSession();
		// This can be called off the main thread, so starting the launcher and finishing are
		// posted to it.
		runOnUiThread(() -> {
			Intent intent = new Intent(this, com.normerel.zalsalix.android.LauncherActivity.class);
			intent.putExtra("returned", true);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
		});
	}

	/** Ends the current LAN session off the main thread. */
	private static void endLanSession() {
		com.normerel.zalsalix.lan.LanSession lan = com.normerel.zalsalix.lan.LanSessions.current();
		if (lan != null) {
			new Thread(() -> com.normerel.zalsalix.lan.LanSessions.end(lan), "lan-end").start();
		}
	}

	/** Set once a result has been written, so only one is ever written. */
	private volatile boolean resultWritten;
	private boolean fromLauncher;
	private ZalsalixGdxMultiScreenGame game;
	private AndroidMouseCapture mouseCapture;

	private void writeResult(GameResult written) {
		if (resultWritten) {
			return;
		}
		resultWritten = true;
		LaunchRequest request = LaunchContract.request(getIntent());
		written.source = request.source(written);
		// The written map is never null; an unknown map is written as an empty string.
		if (written.map == null) {
			written.map = "";
		}
		written.profile = GameCatalog.currentProfile(this);
		written.finished = System.currentTimeMillis();
		LaunchContract.writeResult(this, written);
	}

	private static GameResult withoutGame(String result) {
		GameResult failed = new GameResult();
		failed.result = result;
		return failed;
	}

	/** The map being played now, or else the one the launch asked for. */
	String currentMapFile() {
		ZalsalixGdxMultiScreenGame current = game;
		ZalsalixGdxMapScreen running = current == null ? null : current.getRunningMapScreen();
		if (running != null && running.getViewer() != null) {
			return running.getViewer().getMapFileName();
		}
		return LaunchContract.request(getIntent()).mapFile;
	}

	/**
	 * Installed once per process and not owned by any activity: the crash
	 * falls to whichever game was running. The default handler still runs,
	 * so the process dies exactly as it would have.
	 */
	private static synchronized void leaveCrashResult() {
		// The handler is installed only once per process, even across several activities.
		if (crashHandlerSet) {
			return;
		}
		crashHandlerSet = true;
		CrashLogs.prepare();
		// The previous handler is captured before it is replaced, so it still runs after the
		// result and log are written.
		Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			AndroidLauncher game = crashSource;
			if (game != null) {
				if (game.fromLauncher) {
					try {
						game.writeResult(withoutGame("crash"));
					} catch (Throwable again) {
						// Even if the result cannot be written, the crash log and the default
						// handler still run.
						android.util.Log.e(TAG, "Unable to leave the crash result", again);
					}
				}
				CrashLogs.write(game, thread, error);
			}
			if (system != null) {
				system.uncaughtException(thread, error);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_MOVIES) {
			// The callback is cleared before it runs. Because moviePlayer refuses a new request
			// while afterMovies is set, this lets the callback start the next movies itself.
			Runnable done = afterMovies;
			afterMovies = null;
			if (done != null) {
				done.run();
			}
		}
	}

	@Override
	protected void onPause() {
		MemoryState.noteAsync(this, "game paused");
		PreparedMusic.pauseAll();
		PooledSounds.pauseAll();
		if (audioFocus != null) {
			audioFocus.release();
		}
		loadWatch.removeCallbacks(loadWatcher);
		super.onPause();
		com.normerel.zalsalix.lan.LanSessions.appState(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadWatch.post(loadWatcher);
		com.normerel.zalsalix.lan.LanSessions.appState(false);
		if (audioFocus == null) {
			audioFocus = new GameAudioFocus(this);
		}
		audioFocus.acquire();
		PreparedMusic.resumeAll();
		PooledSounds.resumeAll();
	}

	/** Notes memory use at the start and end of a map load. */
	private void noteLoading(boolean loading) {
		if (loading) {
			// The peak is reset only at the first check of a load, so it covers the whole load.
			if (!loadingNoted) {
				loadingNoted = true;
				MemoryState.resetPeak();
				MemoryState.noteAsync(this, "load start");
			}
			MemoryState.samplePeakAsync();
		} else if (loadingNoted) {
			loadingNoted = false;
			// KB shifted down by 10 gives MB, for example 1,536,000 KB becomes 1500 MB.
			MemoryState.noteAsync(this, "load end (peak pss "
					+ (MemoryState.peakPssKb() >> 10) + "MB)");
		}
	}

	private final Runnable loadWatcher = this::keepScreenOnWhileLoading;

	/**
	 * Keeps the screen on while a map loads or a replay plays; checks again
	 * every second.
	 */
	private void keepScreenOnWhileLoading() {
		ZalsalixGdxMultiScreenGame current = game;
		// Before the game exists, this counts as loading for the memory notes. The screen is still
		// only kept on once the game is present.
		boolean loading = current == null || current.isLoadingMap();
		boolean keepOn = replayScreenOn || (current != null && current.isLoadingMap());
		noteLoading(loading);
		// Window flags change only when the wanted state changes, not on every one-second check.
		if (keepOn != screenKeptOn) {
			screenKeptOn = keepOn;
			if (keepOn) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		// The loop is started by onResume and stopped in onPause.
		loadWatch.postDelayed(loadWatcher, 1000);
	}

	/**
	 * Back goes to the running map, skips a model mission in the menu, or
	 * leaves. Nothing happens while a map loads.
	 */
	private void goBack() {
		ZalsalixGdxMultiScreenGame current = game;
		if (current == null || current.isLoadingMap()) {
			return;
		}
		ZalsalixGdxMapScreen running = current.getRunningMapScreen();
		if (running == null) {
			if (current.getScreen() instanceof ZalsalixGdxMenuScreen) {
				ZalsalixGdxMenuScreen menu = (ZalsalixGdxMenuScreen) current.getScreen();
				com.badlogic.gdx.Gdx.app.postRunnable(menu::skipModelMission);
				// A back press that finds a model mission playing only skips it. Otherwise the
				// activity finishes.
				if (menu.isPlayingModelMission()) {
					return;
				}
			}
			finishAfterTransition();
			return;
		}
		com.badlogic.gdx.Gdx.app.postRunnable(() -> {
			// The map screen may be disposed by the time the render thread runs this.
			if (!running.isDisposed()) {
				running.backPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		ZalsalixGdxMultiScreenGame current = game;
		// Back is ignored before the game exists and while a map loads.
		if (current == null || current.isLoadingMap()) {
			return;
		}
		super.onBackPressed();
	}

	private GameAudioFocus audioFocus;

	@Override
	protected void onDestroy() {
		// These are cleared only if they still point here, so a newer activity's entries are not
		// wiped.
		if (launched == this) {
			launched = null;
		}
		if (crashSource == this) {
			crashSource = null;
		}
		Movies.removePlayer(moviePlayer);
		if (audioFocus != null) {
			audioFocus.release();
			audioFocus = null;
		}
		// A result written earlier is kept; writeResult writes only once.
		if (fromLauncher && isFinishing()) {
			writeResult(withoutGame("exit"));
		}
		// A rotation is not an end.
		if (isFinishing() && (fromLauncher || initialized)) {
			endLanSession();
		}
		if (!initialized) {
			// An activity that returned before initialize gets a provider that does nothing.
			// super.onDestroy then has something to close.
			skipKeyboardHeightClose(this);
		}
		barsWatch.removeCallbacks(hideBars);
		super.onDestroy();
		// These are nulled after super.onDestroy, and the touch dispatchers check for null.
		game = null;
		pointerSource = null;
		mouseCapture = null;
	}

	/**
	 * Sets a keyboard height provider that does nothing when the backend has
	 * none yet, so closing it is safe.
	 */
	static void skipKeyboardHeightClose(AndroidApplication application) {
		try {
			// This reaches a private field of the backend by name. If the field cannot be found, a
			// warning is logged and nothing else happens.
			java.lang.reflect.Field field = AndroidApplication.class.getDeclaredField("keyboardHeightProvider");
			field.setAccessible(true);
			if (field.get(application) == null) {
				field.set(application, new com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightProvider() {
					@Override
					public void start() {
					}

					@Override
					public void close() {
					}

					@Override
					public void setKeyboardHeightObserver(
							com.badlogic.gdx.backends.android.keyboardheight.KeyboardHeightObserver observer) {
					}

					@Override
					public int getKeyboardLandscapeHeight() {
						return 0;
					}

					@Override
					public int getKeyboardPortraitHeight() {
						return 0;
					}
				});
			}
		} catch (ReflectiveOperationException e) {
			android.util.Log.w(TAG, "Unable to stand in for the keyboard height provider", e);
		}
	}

	private final Runnable hideBars = this::hideSystemBars;

	private void trackOnscreenKeyboard() {
		View decor = getWindow().getDecorView();
		decor.setOnApplyWindowInsetsListener((view, insets) -> {
			updateOnscreenKeyboard(view, insets);
			return view.onApplyWindowInsets(insets);
		});
		// A layout pass also catches keyboard changes that come without new
		// insets.
		decor.getViewTreeObserver().addOnGlobalLayoutListener(
				() -> updateOnscreenKeyboard(decor, null));
	}

	private static void updateOnscreenKeyboard(View decor, WindowInsets applied) {
		int covered;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			WindowInsets insets = applied != null ? applied : decor.getRootWindowInsets();
			// No insets yet leaves the last covered height in place.
			if (insets == null) {
				return;
			}
			// While the keyboard is hidden, nothing counts as covered.
			covered = insets.isVisible(WindowInsets.Type.ime())
					? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
		} else {
			android.graphics.Rect visible = new android.graphics.Rect();
			decor.getWindowVisibleDisplayFrame(visible);
			// For example, a root height of 2400 px with a visible bottom of 1500 px means 900 px
			// are covered.
			covered = decor.getRootView().getHeight() - visible.bottom;
		}
		OnscreenKeyboard.setCoveredHeightPixels(covered);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideSystemBars();
			// Pointer capture is asked for again with the focus.
			if (mouseCapture != null) {
				mouseCapture.request();
			}
		}
	}

	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
		super.onPointerCaptureChanged(hasCapture);
		if (mouseCapture != null) {
			mouseCapture.captureChanged(hasCapture);
		}
	}

	/** Hides the system bars again 1.5 seconds after the insets change. */
	private void keepSystemBarsHidden() {
		getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
			WindowInsets applied = view.onApplyWindowInsets(insets);
			// The pending hide is dropped first, so a burst of changes restarts the 1.5-second
			// delay instead of queuing several hides.
			barsWatch.removeCallbacks(hideBars);
			barsWatch.postDelayed(hideBars, 1500);
			return applied;
		});
	}

	private void hideSystemBars() {
		View decor = getWindow().getDecorView();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
			android.view.WindowInsetsController controller = decor.getWindowInsetsController();
			if (controller != null) {
				controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				controller.hide(WindowInsets.Type.systemBars());
				return;
			}
		}
		// Before API 30, or without a controller, the older visibility flags are used.
		decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Events the pointer source consumes never reach the views.
		if (pointerSource != null && pointerSource.onTouchEvent(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (pointerSource != null && pointerSource.onGenericMotionEvent(event)) {
			return true;
		}
		return super.dispatchGenericMotionEvent(event);
	}

	static DataTable loadZalsalixIni(File iniFile) throws IOException {
		DataTable zalsalixIni = new DataTable(StringBundle.EMPTY);
		try (InputStream stream = new FileInputStream(iniFile)) {
			zalsalixIni.readTXT(stream, true);
		}
		// Custom content is applied after the file is read, so it can change what the file set.
		CustomContent.apply(zalsalixIni);
		return zalsalixIni;
	}

	static void loadExtensions(File soundCache) {
		// Trims the sound cache in the background.
		SoundCache.trimInBackground(soundCache);
		Extensions.angleInstancedArrays = new ANGLEInstancedArrays() {
			@Override
			public void glVertexAttribDivisorANGLE(int index, int divisor) {
				Gdx.gl30.glVertexAttribDivisor(index, divisor);
			}

			@Override
			public void glDrawElementsInstancedANGLE(int mode, int count, int type, int indicesOffset,
					int instanceCount) {
				Gdx.gl30.glDrawElementsInstanced(mode, count, type, indicesOffset, instanceCount);
			}

			@Override
			public void glDrawArraysInstancedANGLE(int mode, int first, int count, int instanceCount) {
				Gdx.gl30.glDrawArraysInstanced(mode, first, count, instanceCount);
			}
		};
		Extensions.dynamicShadowExtension = new DynamicShadowExtension() {
			// One buffer, reused for every call.
			private final IntBuffer drawBuffers = BufferUtils.newIntBuffer(1);

			@Override
			public void glFramebufferTexture(int target, int attachment, int texture, int level) {
				// GLES has no glFramebufferTexture; the 2D form is used.
				Gdx.gl30.glFramebufferTexture2D(target, attachment, GL30.GL_TEXTURE_2D, texture, level);
			}

			// The casts call Buffer's own clear and flip, so this also runs where IntBuffer lacks
			// overrides of them. The buffer holds exactly one value per call.
			@Override
			public void glDrawBuffer(int mode) {
				((Buffer) drawBuffers).clear();
				drawBuffers.put(mode);
				((Buffer) drawBuffers).flip();
				Gdx.gl30.glDrawBuffers(1, drawBuffers);
			}
		};
		// GLES has no polygon mode, so wireframe does nothing.
		Extensions.wireframeExtension = new WireframeExtension() {
			@Override
			public void glPolygonMode(int face, int mode) {
			}
		};
		Extensions.audio = new AudioExtension() {
			private final Map<String, Sound> prefetched = new HashMap<>();

			/** Sounds play unpositioned; the position arguments are not used. */
			@Override
			public long play(Sound buffer, float volume, float pitch, float x, float y, float z,
					boolean is3dSound, float maxDistance, float refDistance, boolean looping) {
				// A missing sound yields -1 instead of a sound id.
				if (buffer == null) {
					return -1;
				}
				return looping ? buffer.loop(volume, pitch, 0) : buffer.play(volume, pitch, 0);
			}

			/** Only streamed sounds report a duration. */
			@Override
			public float duration(Sound buffer) {
				return buffer instanceof StreamedSound ? ((StreamedSound) buffer).seconds() : 0;
			}

			@Override
			public void seek(Sound buffer, long id, float seconds) {
				if (buffer instanceof StreamedSound) {
					((StreamedSound) buffer).seek(id, seconds);
				}
			}

			@Override
			public long playPanned(Sound buffer, float volume, float pitch, float pan, boolean looping) {
				if (buffer == null) {
					return -1;
				}
				return looping ? buffer.loop(volume, pitch, pan) : buffer.play(volume, pitch, pan);
			}

			@Override
			public com.normerel.zalsalix.viewer5.AudioContext createContext(boolean world) {
				return new com.normerel.zalsalix.viewer5.AudioContext(
						com.normerel.zalsalix.viewer5.AudioContext.Listener.DO_NOTHING,
						new com.normerel.zalsalix.viewer5.AudioDestination() {
						});
			}

			@Override
			public Sound newSound(FileHandle file) {
				// Removed from the map when used, so each prefetched sound is handed out once.
				Sound prefetchedSound = prefetched.remove(file.path());
				if (prefetchedSound != null) {
					return prefetchedSound;
				}
				FileHandle copy = cachedCopy(soundCache, file);
				// With audio disabled, the backend makes the sound and the pool is not used.
				if (com.badlogic.gdx.Gdx.audio instanceof com.badlogic.gdx.backends.android.DisabledAndroidAudio) {
					return com.badlogic.gdx.Gdx.audio.newSound(copy);
				}
				return PooledSounds.get().newSound(copy.file().getPath());
			}

			@Override
			public void prefetchSound(FileHandle file) {
				if (file == null || com.badlogic.gdx.Gdx.audio
						instanceof com.badlogic.gdx.backends.android.DisabledAndroidAudio
						|| prefetched.containsKey(file.path())) {
					return;
				}
				try {
					prefetched.put(file.path(),
							PooledSounds.get().newSound(cachedCopy(soundCache, file).file().getPath()));
				} catch (RuntimeException e) {
					// A prefetch that cannot load costs the sound its head
					// start, and nothing else.
				}
			}

			@Override
			public boolean newSoundLater(FileHandle file, java.util.function.Consumer<Sound> ready) {
				// Only files that still have to be copied are prepared off
				// this thread.
				com.normerel.zalsalix.datasources.IndependentStream.Opener opener = helperOpener(file, prefetched);
				// False means nothing was queued and ready will never be called.
				if (opener == null) {
					return false;
				}
				SOUND_PREPARER.execute(() -> {
					Sound made = null;
					try {
						made = PooledSounds.get()
								.newSound(cachedCopy(soundCache, file, opener).file().getPath());
					} catch (RuntimeException e) {
						// The sound is handed over as null.
						Log.w(TAG, "Unable to prepare " + file.path(), e);
					}
					Sound result = made;
					// ready always runs on the render thread, and is given null when preparing
					// failed.
					Gdx.app.postRunnable(() -> ready.accept(result));
				});
				return true;
			}

			@Override
			public Sound newSoundIfReady(FileHandle file) {
				// Null while the file still has to be copied.
				return helperOpener(file, prefetched) != null ? null : newSound(file);
			}

			/** An opener for a data source file that has no copy yet, or null. */
			private com.normerel.zalsalix.datasources.IndependentStream.Opener helperOpener(FileHandle file,
					Map<String, Sound> prefetched) {
				// There is nothing to prepare for files that are not data source files, for
				// disabled audio, for a prefetched file or for one already copied. An opener that
				// cannot be made also gives null.
				if (!(file instanceof com.normerel.zalsalix.util.DataSourceFileHandle)
						|| com.badlogic.gdx.Gdx.audio
								instanceof com.badlogic.gdx.backends.android.DisabledAndroidAudio
						|| prefetched.containsKey(file.path())
						|| hasCopy(soundCache, file)) {
					return null;
				}
				try {
					return ((com.normerel.zalsalix.util.DataSourceFileHandle) file).opener();
				} catch (RuntimeException e) {
					return null;
				}
			}

			@Override
			public boolean awaitLoading(long maxMillis) {
				return PooledSounds.get().awaitLoading(maxMillis);
			}

			@Override
			public void finishLoading(long maxMillis) {
				// Prefetched sounds that were not used are released.
				PooledSounds.get().finishLoading(maxMillis);
				// This runs after the pool finishes loading. Prefetches that nothing asked for are
				// disposed, and the map is left empty.
				for (Sound sound : prefetched.values()) {
					sound.dispose();
				}
				prefetched.clear();
			}

			@Override
			public Music newMusic(FileHandle file) {
				return new PreparedMusic(cachedCopy(soundCache, file).file().getPath());
			}
		};
	}

	/** Whether a non-empty copy is already cached. */
	private static boolean hasCopy(File cacheFolder, FileHandle file) {
		File copy = new File(cacheFolder, SoundCache.copyName(file.path()));
		// An empty file counts as no copy, matching what cachedCopy treats as missing.
		return copy.isFile() && copy.length() > 0;
	}

	private static FileHandle cachedCopy(File cacheFolder, FileHandle file) {
		return cachedCopy(cacheFolder, file, null);
	}

	/**
	 * A filesystem copy of the sound, made on first use and kept.
	 *
	 * @param opener an opener for copies made off the render thread, or null
	 *               to read the file handle
	 */
	private static FileHandle cachedCopy(File cacheFolder, FileHandle file,
			com.normerel.zalsalix.datasources.IndependentStream.Opener opener) {
		File copy = new File(cacheFolder, SoundCache.copyName(file.path()));
		// One thread per file makes the copy; an empty file counts as missing.
		SoundCache.use(copy);
		// Locks are keyed by the copy's name, so two paths that map to the same cache file share
		// one lock. An entry is kept for each name for the life of the process.
		synchronized (COPY_LOCKS.computeIfAbsent(copy.getName(), key -> new Object())) {
			// This is checked again under the lock. A thread that waited while another made the
			// copy finds it done and does not copy the file a second time.
			if (copy.isFile() && copy.length() > 0) {
				SoundCache.touch(copy);
			} else {
				makeCopy(cacheFolder, file, opener, copy);
			}
		}
		return Gdx.files.absolute(copy.getAbsolutePath());
	}

	private static void makeCopy(File cacheFolder, FileHandle file,
			com.normerel.zalsalix.datasources.IndependentStream.Opener opener, File copy) {
		// Written under a .part name and renamed only when whole.
		cacheFolder.mkdirs();
		// A reader only ever sees a complete copy under the final name. A copy left half written
		// by a failure is never taken as whole.
		File partial = new File(cacheFolder, copy.getName() + ".part");
		try (java.io.InputStream in = opener != null ? opener.open() : file.read();
				java.io.OutputStream out = new java.io.FileOutputStream(partial)) {
			if (in == null) {
				throw new java.io.IOException("The file is gone from its data source");
			}
			byte[] buffer = new byte[16384];
			// The extension is matched ignoring case.
			if (file.extension().equalsIgnoreCase("wav")) {
				// WAV files are converted to 16-bit PCM.
				java.io.ByteArrayOutputStream whole = new java.io.ByteArrayOutputStream();
				int read;
				while ((read = in.read(buffer)) != -1) {
					whole.write(buffer, 0, read);
				}
				// The whole WAV file is held in memory, because the conversion needs all of it at
				// once.
				byte[] bytes = whole.toByteArray();
				try {
					bytes = com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.WavPcm.toPcm16(bytes);
				} catch (java.io.IOException | RuntimeException e) {
					// A file that cannot be converted is kept as it is.
					Log.w(TAG, "Unable to convert " + file.path() + ": " + e);
				}
				out.write(bytes);
			} else {
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			}
		} catch (java.io.IOException | RuntimeException e) {
			// Any failure, including a data source that returns no stream, removes the partial
			// file and surfaces as a GdxRuntimeException.
			partial.delete();
			throw new com.badlogic.gdx.utils.GdxRuntimeException("Unable to copy " + file.path(), e);
		}
		// A failed rename also removes the partial file, so no .part file is left behind.
		if (!partial.renameTo(copy)) {
			partial.delete();
			throw new com.badlogic.gdx.utils.GdxRuntimeException("Unable to store " + copy);
		}
		SoundCache.copied(cacheFolder, copy.length());
	}
}
