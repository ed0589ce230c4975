/*
 * Runs the game in libGDX's headless application, which loops on a thread of its own while main
 * sleeps in 100 ms steps. create starts the menu and the map. render stores a crash, the game's
 * end or a timeout in ended[0] and then exits. dispose interrupts main, which returns the stored
 * result, or "exit" if none was stored.
 */
package com.normerel.zalsalix.stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.backends.headless.mock.graphics.MockGraphics;
import com.normerel.zalsalix.ZalsalixGdxMapScreen;
import com.normerel.zalsalix.ZalsalixGdxMenuScreen;
import com.normerel.zalsalix.ZalsalixGdxMultiScreenGame;
import com.normerel.zalsalix.lan.LanHeadless;
import com.normerel.zalsalix.launcher.GameResult;
import com.normerel.zalsalix.launcher.LaunchRequest;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.AudioDestination;
import com.normerel.zalsalix.viewer5.gl.AudioExtension;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.GameOptions;

/**
 * The game's headless start: a stand-in for the phone and its GL that does the host's part of the
 * game activity and no more. Under libGDX's headless backend with {@link NullGL} as the GL, it makes
 * the game as the game activity does (a {@link ZalsalixGdxMultiScreenGame} showing a
 * {@link ZalsalixGdxMenuScreen} of the zalsalix.ini given) and starts the map given as a launcher
 * start does (a {@link LaunchRequest} of a custom map, with the slots in the launcher's form
 * "index:TYPE:race:team:colour;...", such as "1:COMPUTER_NORMAL:2" for a computer in slot 1), or,
 * when zalsalix.lan.host or zalsalix.lan.join are set, as {@link LanHeadless} plays it. It runs frames
 * until the game ends or for the seconds given; a failure that the game does not catch ends it as the
 * phone's crash handler does, with a crash result. The game's own log goes to the console; the last
 * line says how the game ended: {@code Game result: <result> <reason>}.
 *
 * <pre>
 * HeadlessStart zalsalix.ini map [seconds] [index:TYPE:race:team:colour;...]
 * </pre>
 */
public final class HeadlessStart {
	private static final int WIDTH = 1280;
	private static final int HEIGHT = 720;

	private HeadlessStart() {
	}

	public static void main(final String[] args) throws IOException, InterruptedException {
		if (args.length < 2) {
			System.err.println("HeadlessStart zalsalix.ini map [seconds] [index:TYPE:race:team:colour;...]");
			System.exit(2);
		}
		final DataTable ini = new DataTable(StringBundle.EMPTY);
		try (InputStream stream = new FileInputStream(args[0])) {
			ini.readTXT(stream, true);
		}
		final GameResult result = run(ini, args[1], args.length > 2 ? Float.parseFloat(args[2]) : 60,
				args.length > 3 ? args[3] : null);
		System.out.println("Game result: " + result.result + (result.reason == null ? "" : " " + result.reason));
		System.exit("error".equals(result.result) || "crash".equals(result.result) ? 1 : 0);
	}

	/**
	 * Runs the game until it ends, for the seconds at most; how it ended: the launcher's result of
	 * the game (or of its failed start), else "timeout" when the time ran out, or "exit" when the game
	 * stopped of itself (a LAN game after its steps).
	 */
	public static GameResult run(final DataTable ini, final String map, final float seconds, final String slots)
			throws InterruptedException {
		ZalsalixConstants.loadConstants(ini.get("Emulator"), ini);
		final ZalsalixGdxMultiScreenGame game = new ZalsalixGdxMultiScreenGame();
		final GameResult[] ended = new GameResult[1];
		final Thread main = Thread.currentThread();
		final HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
		config.updatesPerSecond = 60;
		final long deadline = System.nanoTime() + (long) (seconds * 1e9);
		final HeadlessApplication application = new HeadlessApplication(new ApplicationAdapter() {
			@Override
			public void create() {
				Gdx.gl = Gdx.gl20 = Gdx.gl30 = new NullGL().gl;
				final Graphics frames = Gdx.graphics;
				// A phone's screen, whose frames last as long as the application's do.
				Gdx.graphics = new MockGraphics() {
					@Override
					public int getWidth() {
						return WIDTH;
					}

					@Override
					public int getHeight() {
						return HEIGHT;
					}

					@Override
					public int getBackBufferWidth() {
						return WIDTH;
					}

					@Override
					public int getBackBufferHeight() {
						return HEIGHT;
					}

					@Override
					public float getDeltaTime() {
						return frames.getDeltaTime();
					}

					@Override
					public float getRawDeltaTime() {
						return frames.getRawDeltaTime();
					}

					@Override
					public long getFrameId() {
						return frames.getFrameId();
					}
				};
				// A silent speaker: sounds play nowhere, each under an id of its own.
				Extensions.audio = new AudioExtension() {
					private long nextId;

					@Override
					public AudioContext createContext(final boolean threaded) {
						return new AudioContext(new AudioContext.Listener.Placed(), new AudioDestination() {
						});
					}

					@Override
					public long play(final Sound sound, final float volume, final float pitch, final float x,
							final float y, final float z, final boolean positional, final float rolloffFactor,
							final float maxDistance, final boolean loop) {
						return ++this.nextId;
					}
				};
				game.create();
				GameOptions.reload();
				startEngine(game, ini, map, slots, result -> {
					ended[0] = result;
					Gdx.app.exit();
				});
			}

			@Override
			public void render() {
				try {
					game.render();
				}
				catch (final RuntimeException | Error crash) {
					// As the phone's crash handler does: the launcher's result of the game is a crash.
					Log.error(crash);
					ended[0] = new GameResult();
					ended[0].result = "crash";
					ended[0].reason = GameResult.describeFailure(crash);
					Gdx.app.exit();
					return;
				}
				final ZalsalixGdxMapScreen running = game.getRunningMapScreen();
				if ((ended[0] == null) && (running != null) && running.getViewer().isGameEnded()) {
					ended[0] = running.gameResult(running.localPlayerResult());
					Gdx.app.exit();
				}
				else if ((ended[0] == null) && (System.nanoTime() > deadline)) {
					ended[0] = new GameResult();
					ended[0].result = "timeout";
					Gdx.app.exit();
				}
			}

			@Override
			public void dispose() {
				game.dispose();
				LanHeadless.finish();
				main.interrupt();
			}
		}, config);
		try {
			while (true) {
				Thread.sleep(100);
			}
		}
		catch (final InterruptedException stopped) {
			// The application has stopped.
		}
		if (ended[0] == null) {
			ended[0] = new GameResult();
			ended[0].result = "exit";
		}
		Log.info("Headless start ended after " + application.getGraphics().getFrameId() + " frames");
		return ended[0];
	}

	/** As the game activity's start: the menu screen, and the launcher's start of the map once the menu is made. */
	private static void startEngine(final ZalsalixGdxMultiScreenGame game, final DataTable ini, final String map,
			final String slots, final java.util.function.Consumer<GameResult> end) {
		final ZalsalixGdxMenuScreen menuScreen = new ZalsalixGdxMenuScreen(ini, game);
		if (LanHeadless.requested()) {
			menuScreen.setWaitForTap(false);
			menuScreen.whenLoaded(menu -> LanHeadless.begin(menu, map, System.getProperty("zalsalix.lan.computer")));
		}
		else {
			final LaunchRequest launch = new LaunchRequest();
			launch.customMap = map;
			launch.mapFile = map;
			launch.slots = slots;
			launch.prepare(menuScreen);
			menuScreen.setWaitForTap(false);
			menuScreen.setGameEndListener(new ZalsalixGdxMenuScreen.GameEndListener() {
				@Override
				public void gameEnded(final GameResult result) {
					end.accept(result);
				}

				@Override
				public void startupFailed(final Throwable error, final GameResult result) {
					end.accept(result);
				}
			});
			menuScreen.whenLoaded(menu -> {
				if (!launch.start(menu)) {
					final GameResult failed = new GameResult();
					failed.result = "error";
					failed.map = map;
					failed.reason = menu.mapLoadFailureReason();
					failed.issue = menu.mapLoadFailureIssue();
					end.accept(failed);
				}
			});
		}
		game.setScreen(menuScreen);
	}
}
