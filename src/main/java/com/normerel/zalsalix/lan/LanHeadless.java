/*
 * Runs LAN play from system properties instead of menus, then hands the started game to the menu.
 * begin builds the single active instance and calls connect, which opens a host with a local
 * client of its own, or joins by address, by lobby search or with a rejoin key. The Events
 * listener routes lobby, start, rejoin and disconnect callbacks into lobbyChanged and started.
 * started wires onStep, onPausedFrame and restartGame into the LanGameStart. onStep then plays
 * scripted test events each step, and stopGame or finish end the session after a grace delay.
 */
package com.normerel.zalsalix.lan;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerGameResult;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay.CReplay;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityActivationReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.PointAbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.MenuUI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.RejoinKey;
import net.zalsalix.lan.RejoinStore;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.host.LanHost;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocol;
import net.zalsalix.lan.protocol.LanTimings;
import net.zalsalix.lan.transport.LanDiscovery;
import net.zalsalix.lan.transport.LanFaultInjector;
import net.zalsalix.lan.transport.LanLoop;

/**
 * LAN play driven by system properties instead of menus.
 *
 * <p>Setting {@code zalsalix.lan.host} hosts a game, otherwise
 * {@code zalsalix.lan.join} is a host's address and port, or a search for a
 * game in the lobby.</p>
 */
public final class LanHeadless {
	/**
	 * Static, so it outlives a restarted or resumed game: the scripted desync happens once per
	 * process unless zalsalix.lan.desync.repeat is "1".
	 */
	private static boolean desyncDone;
	/**
	 * Assigned only in begin; every static query below reads it.
	 */
	private static LanHeadless active;

	/** Whether this process asked for LAN play. */
	public static boolean requested() {
		return System.getProperty("zalsalix.lan.host") != null || System.getProperty("zalsalix.lan.join") != null;
	}

	public static void begin(MenuUI menu, final String mapFile, final String computerSlots) {
		try {
			// If the constructor throws, active keeps what it held before, so fail runs only when
			// the instance exists and connect threw.
			active = new LanHeadless(menu, mapFile, computerSlots);
			active.connect();
		}
		catch (IOException | RuntimeException exc) {
			Log.error("LAN: cannot begin: " + exc);
			Log.error(exc);
			if (active != null) {
				active.fail("the LAN game cannot begin");
			}
		}
	}

	/** Whether LAN play was begun in this process. */
	public static boolean isActive() {
		return active != null;
	}

	/** Whether the LAN game failed. */
	public static boolean hasFailed() {
		return active != null && active.failed;
	}

	public static void finish() {
		if (active == null) {
			return;
		}
		// Set before the sleep so a disconnect during teardown does not start the host-lost
		// watchdog.
		active.finishing = true;

		// Waits before the session is torn down.
		final long grace = Long.getLong("zalsalix.lan.exitdelay", 1500L);
		try {
			Thread.sleep(grace);
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		// This runs on the calling thread after it has slept for the whole grace period, 1500 ms
		// by default.
		LanSessions.endNow(active.session);
	}

	private MenuUI menu;
	private final String mapFile;
	private final String computerSlots;
	private final LanSession session;
	private final DataSource data;
	private final int humans;
	private final boolean auto;
	private final int lobbyQuit;
	private boolean startRequested;
	private boolean slotRequested;
	private int expectedComputers;
	private boolean computersSet;
	private boolean lobbyQuitDone;
	/**
	 * Holds System.nanoTime() from a rejoin until onCaughtUp reports the catch-up time; 0 means no
	 * catch-up is being timed.
	 */
	private volatile long catchUpSince;
	private volatile boolean failed;

	private volatile boolean hosting;
	private volatile boolean finishing;
	private LanGameStart start;
	private List<CReplay.Command> feed;
	/**
	 * Index of the next feed command not yet handled. feedPlayer -1 means the local slot's
	 * commands are sent.
	 */
	private int feedNext;
	private int feedPlayer = -1;
	private Random botRandom;
	private int botInterval;

	/**
	 * Each entry is {step, kind, ms}: kind 0 is a stall for ms milliseconds and kind 1 is a cut.
	 * parseFaults sorts the entries by step.
	 */
	private final List<long[]> faultSchedule = new ArrayList<>();
	private int nextFault;
	private boolean stopping;

	private int ticks;
	private long pausedSince;
	private boolean unpauseSent;

	/**
	 * Consumed in the given order, at most one per step. With 50,20, step 50 pauses and step 51
	 * pauses again, because 20 <= 51.
	 */
	private int[] pauseSteps = new int[0];
	private int nextPause;
	/**
	 * For leaveAt, desyncAt, crashAt, chatAt and stopAt, -1 turns the event off.
	 */
	private int leaveAt = -1;
	private int desyncAt = -1;
	private int crashAt = -1;
	private int chatAt = -1;
	private String chatText = "";
	private boolean resultLogged;
	private int stopAt;

	private volatile boolean restarting;
	/**
	 * The game already changed by the desync, so one game is never changed twice, even with repeat
	 * on.
	 */
	private LanGameStart desyncGame;

	/** Plays the running game again from its first turn. */
	private void restartGame() {
		Log.warn("LAN: the game is played again from the first turn");

		// Set before the replay so onStep skips the desync while the game is played again.
		// restarted clears it, and onCaughtUp calls restarted.
		restarting = true;
		pausedSince = 0;
		unpauseSent = false;

		// The callback resets the step count and starts again from the setup the client returns
		// for restartSetup. If restartRunningGame returns false, the run fails.
		if (!menu.restartRunningGame(() -> {
			ticks = 0;
			final LanClient client = session.client();
			started((LanGameSetup) client.query(client::restartSetup));
		})) {
			fail("there is no game to play again");
		}
	}

	public static boolean isRestarting() {
		return active != null && active.restarting;
	}

	/** Called once the game was played again. */
	public static void restarted() {
		if (active != null) {
			active.restarting = false;
		}
	}

	/** Hands the LAN game to a new menu, to be started anew. */
	public static void resume(MenuUI menu) {
		// Reads active once, so the field is read the same way throughout.
		final LanHeadless lan = active;
		if (lan == null) {
			return;
		}
		lan.menu = menu;
		// Clears the old game so onGo ignores it until started builds a new one. The client's
		// resume runs on its own loop.
		lan.start = null;
		lan.ticks = 0;
		LanClient client = lan.session.client();
		client.loop.run(client::resume);
	}

	/**
	 * Runs once per simulation step: the scripted desyncs, crashes, exits,
	 * pauses, chats, faults, fed commands and bot orders.
	 */
	private void onStep(int turn) {
		ticks = turn;
		// The first step after a pause ends the pause bookkeeping that onPausedFrame began.
		if (pausedSince != 0) {
			Log.warn("LAN: the game runs again at step " + turn);
			pausedSince = 0;
			unpauseSent = false;
		}

		// A simulated desync: this machine's game is changed so that it
		// differs from the other players' games.
		if (desyncAt >= 0 && turn >= desyncAt && !restarting
				&& desyncGame != start && (!desyncDone
						|| "1".equals(System.getProperty("zalsalix.lan.desync.repeat")))) {
			desyncDone = true;
			desyncGame = start;
			Log.warn("LAN: changing this game at step " + turn + " to make it differ");
			// Adds gold to the viewed player in this process's simulation only, so its state no
			// longer matches the other machines.
			start.turnManager().simulation().getPlayer(start.viewSlot()).addGold(7);
		}

		// A crash: the whole process goes away at once.
		if (crashAt >= 0 && turn >= crashAt) {
			Log.warn("LAN: crashing at step " + turn);
			// halt stops the JVM at once, without shutdown hooks or finally blocks.
			Runtime.getRuntime().halt(9);
		}

		// Leaving the game.
		if (leaveAt >= 0 && turn >= leaveAt && !stopping) {
			Log.warn("LAN: leaving the game at step " + turn);
			// leaveAt is reset so the leave happens once, and the return skips the rest of this
			// step.
			session.client().leave(1);
			leaveAt = -1;
			stopGame(turn);
			return;
		}

		// While catching up, pauses, chats, fed commands and bot orders are not sent, but their
		// counters still advance so they are not sent later either.
		final boolean catchingUp = session.client().catchingUp;

		if (nextPause < pauseSteps.length && turn >= pauseSteps[nextPause]) {
			nextPause++;
			if (!catchingUp) {
				Log.warn("LAN: pausing the game at step " + turn);
				start.commandSender().setGamePaused(true);
			}
		}

		if (chatAt >= 0 && turn >= chatAt) {
			chatAt = -1;
			if (!catchingUp) {
				start.commandSender().chatMessage(0, -1, chatText);
			}
		}

		// Stops once the local player has a result.
		final String result = resultLogged ? "" : localResult();
		if (!resultLogged && !"none".equals(result) && !"NEUTRAL".equals(result)) {
			resultLogged = true;
			Log.warn("LAN: the game ended at step " + turn + ", result " + result);
			if (!stopping) {
				stopGame(turn);
			}
		}
		if (stopAt >= 0 && turn >= stopAt && !stopping) {
			stopGame(turn);
		}

		// The scheduled faults.
		while (nextFault < faultSchedule.size() && faultSchedule.get(nextFault)[0] <= turn) {
			final long[] fault = faultSchedule.get(nextFault++);
			LanFaultInjector faults = session.faults();
			Log.warn("LAN: fault " + (fault[1] == 0 ? "stall " + fault[2] + " ms" : "cut") + " at step " + turn);
			if (fault[1] == 0) {
				// A stall freezes the link until now plus its milliseconds. A cut closes
				// connections on the fault loop's own thread, and does nothing if that loop is
				// null.
				faults.frozenUntil = LanLoop.nowMs() + fault[2];
			}
			else {
				final LanLoop loop = faults.loop;
				if (loop != null) {
					loop.execute(loop::closeConnections);
				}
			}
		}

		if (feed != null) {
			feed(turn, catchingUp);
		}

		if (botInterval > 0) {
			// With botInterval 50, orders go out at steps 50, 100, 150; step 0 is skipped.
			if (turn % botInterval == 0 && turn > 0 && !catchingUp) {
				bot();
			}
		}
	}

	/**
	 * Ends the run after a grace period, then ends the session and the
	 * application.
	 */
	private void stopGame(final int turn) {
		// stopping keeps onStep from calling this twice, and finishing keeps a disconnect during
		// shutdown from counting as losing the host.
		stopping = true;
		finishing = true;
		Log.warn("LAN: stopping at step " + turn);
		final long grace = Long.getLong("zalsalix.lan.exitdelay", 1500L);
		// The grace sleep runs on its own thread so the simulation keeps stepping meanwhile.
		new Thread("lan-exit") {
			@Override
			public void run() {
				try {
					Thread.sleep(grace);
				}
				catch (final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				// Retiring, when the property is "true" or "1", ends the session normally and
				// waits up to 5000 ms for it to close. Otherwise the session ends at once.
				if (Boolean.getBoolean("zalsalix.lan.retire") || "1".equals(System.getProperty("zalsalix.lan.retire"))) {
					LanSessions.end(session);
					session.awaitClosed(5000);
				}
				else {
					LanSessions.endNow(session);
				}
				// The exit is posted so it runs on the application's own thread.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						Gdx.app.exit();
					}
				});
			}
		}.start();
	}

	/** Sends the loaded commands that are due by this step. */
	private void feed(final int turn, final boolean silent) {
		// Stops at the first command due later, so the feed must be in tick order. Commands due
		// during a catch-up are consumed but not sent.
		while (feedNext < feed.size() && feed.get(feedNext).getTick() <= turn) {
			final CReplay.Command command = feed.get(feedNext++);
			if (silent) {
				continue;
			}
			final int leader = command.getPlayerIndex();
			// With "replay#2", only player 2's commands go out. Without '#', only commands of the
			// local slot are sent.
			if (leader == feedPlayer || (feedPlayer < 0 && leader == start.localSlot())) {
				session.client().sendCommand(command.getBytes());
			}
		}
	}

	/** Orders a random unit of the local player to a random point near it. */
	private void bot() {
		final CSimulation game = start.turnManager().simulation();
		final int slot = start.localSlot();
		if (slot < 0) {
			return;
		}

		final List<CUnit> workers = new ArrayList<>();
		for (final CUnit unit : game.getUnits()) {
			if (unit.getPlayerIndex() == slot && !unit.isDead() && !unit.isBuilding()) {
				workers.add(unit);
			}
		}
		if (workers.isEmpty()) {
			return;
		}
		final CUnit unit = workers.get(botRandom.nextInt(workers.size()));
		// Each axis gets an offset in [-800, 800) around the unit.
		final float x = unit.getX() + (botRandom.nextFloat() - 0.5f) * 1600;
		final float y = unit.getY() + (botRandom.nextFloat() - 0.5f) * 1600;
		final CPlayerUnitOrderListener commands = start.commandSender();
		final AbilityPointTarget target = new AbilityPointTarget(x, y);
		// The first ability that can be used with order 851971 and accepts the point gets the unit
		// selected and the point order issued; then the method returns.
		for (final CAbility ability : unit.getAbilities()) {
			final BooleanAbilityActivationReceiver usable = new BooleanAbilityActivationReceiver();
			ability.checkCanUse(game, unit, slot, 851971, false, usable);
			if (!usable.isOk()) {
				continue;
			}
			final PointAbilityTargetCheckReceiver receiver = new PointAbilityTargetCheckReceiver();
			ability.checkCanTarget(game, unit, slot, 851971, false, target, receiver);
			if (receiver.getTarget() != null) {
				commands.selectUnits(new int[0], new int[] { unit.getHandleId() });
				commands.issuePointOrder(unit.getHandleId(), ability.getHandleId(), 851971, x, y, false);
				return;
			}
		}
	}

	/**
	 * Built for the host, and also handed to a joining session as a host template. Turn length
	 * defaults to 100 ms and the sync limit to 10.
	 */
	private LanHost.Config baseHostConfig() throws IOException {
		final LanHost.Config host = new LanHost.Config();
		host.engineVersion = LanGameStart.localVersion();
		host.buildCommit = LanGameStart.localCommit();
		LanGameStart.localOfficial();
		host.dataChecksum = LanGameStart.dataChecksum(data);
		host.turnIntervalMs = Integer.getInteger("zalsalix.lan.turnms", 100);
		host.syncLimit = Integer.getInteger("zalsalix.lan.synclimit", 10);
		// In auto mode there is no countdown unless zalsalix.lan.countdown sets one.
		host.countdownMs = Integer.getInteger("zalsalix.lan.countdown", auto ? 0 : 5000);
		host.commandValidator = new LanCommandValidator();
		host.header = new Supplier<byte[]>() {
			@Override
			public byte[] get() {
				return LanGameStart.header();
			}
		};
		return host;
	}

	/**
	 * Comma-separated items: delay:N and jitter:N set the link delay and jitter, and the last of
	 * each wins. stall:N@tickT and cut@tickT are scheduled. For "delay:50,stall:2000@tick300", the
	 * delay is 50 and the schedule holds {300, 0, 2000}.
	 */
	private LanFaultInjector parseFaults(final String spec) {
		final LanFaultInjector faults = new LanFaultInjector(Long.getLong("zalsalix.lan.faultseed", 1L));
		int jitter = 0;
		int delay = 0;
		for (final String item : spec.split(",")) {
			final String part = item.trim();
			long at = -1;
			String kind = part;
			final int tick = part.indexOf("@tick");
			if (tick >= 0) {
				// "@tick" is five characters, so the step number starts right after it.
				at = Long.parseLong(part.substring(tick + 5));
				kind = part.substring(0, tick);
			}
			if (kind.startsWith("delay:")) {
				delay = Integer.parseInt(kind.substring(6));
			}
			else if (kind.startsWith("jitter:")) {
				jitter = Integer.parseInt(kind.substring(7));
			}
			else if (kind.startsWith("stall:") && at >= 0) {
				faultSchedule.add(new long[] { at, 0, Long.parseLong(kind.substring(6)) });
			}
			else if ("cut".equals(kind) && at >= 0) {
				faultSchedule.add(new long[] { at, 1, 0 });
			}
			else {
				// An unknown item, or a stall or cut without @tick, makes the method return null.
				Log.error("unknown fault " + part);
				return null;
			}
		}
		faults.delayMs = delay;
		faults.jitterMs = jitter;
		Log.warn("LAN: faults " + spec);
		faultSchedule.sort((a, b) -> Long.compare(a[0], b[0]));
		return faults;
	}

	/**
	 * Only reads properties and builds the session; connect does the network work.
	 */
	private LanHeadless(final MenuUI menu, final String mapFile, final String computerSlots) {
		this.menu = menu;
		this.mapFile = mapFile;
		this.computerSlots = computerSlots;
		this.hosting = System.getProperty("zalsalix.lan.host") != null;
		this.lobbyQuit = Integer.getInteger("zalsalix.lan.lobbyquit", 0);
		// Auto mode is on for "true" in any case or for "1".
		this.auto = Boolean.parseBoolean(System.getProperty("zalsalix.lan.auto", "false")) || "1".equals(System.getProperty("zalsalix.lan.auto"));
		this.humans = Integer.getInteger("zalsalix.lan.players", 2);
		this.data = menu.lanDataSource();
		final LanTimings timings = new LanTimings();
		// Each timing keeps its default unless its property is set.
		timings.absentAfterMs = Integer.getInteger("zalsalix.lan.absentms", timings.absentAfterMs);
		timings.continueAfterMs = Integer.getInteger("zalsalix.lan.continuems", timings.continueAfterMs);
		timings.claimAfterMs = Integer.getInteger("zalsalix.lan.claimms", timings.claimAfterMs);
		timings.lagAfterMs = Integer.getInteger("zalsalix.lan.lagms", timings.lagAfterMs);
		timings.hostGoneMs = Integer.getInteger("zalsalix.lan.hostgonems", timings.hostGoneMs);
		timings.migrateWaitMs = Integer.getInteger("zalsalix.lan.migratems", timings.migrateWaitMs);
		timings.loadTimeoutMs = Integer.getInteger("zalsalix.lan.loadms", timings.loadTimeoutMs);
		this.session = new LanSession(timings, LanSessions.network());
		this.stopAt = Integer.getInteger("zalsalix.lan.steps", -1);
		final String pauses = System.getProperty("zalsalix.lan.pauses", "");
		// "100, 250" gives {100, 250}. A bad number throws out of the constructor, and begin logs
		// it.
		if (!pauses.isEmpty()) {
			final String[] parts = pauses.split(",");
			this.pauseSteps = new int[parts.length];
			for (int i = 0; i < parts.length; i++) {
				this.pauseSteps[i] = Integer.parseInt(parts[i].trim());
			}
		}
		this.leaveAt = Integer.getInteger("zalsalix.lan.leave", -1);
		this.crashAt = Integer.getInteger("zalsalix.lan.crash", -1);
		this.desyncAt = Integer.getInteger("zalsalix.lan.desync", -1);
		final String chat = System.getProperty("zalsalix.lan.chat", "");
		// "300:hello" sends "hello" at step 300. Only the first colon splits, so the text may hold
		// colons; a leading colon turns chat off.
		if (chat.indexOf(':') > 0) {
			this.chatAt = Integer.parseInt(chat.substring(0, chat.indexOf(':')));
			this.chatText = chat.substring(chat.indexOf(':') + 1);
		}
	}

	private void connect() throws IOException {
		LanSessions.begin(session);
		final String keyFile = System.getProperty("zalsalix.lan.keyfile");
		if (keyFile != null && !keyFile.isEmpty()) {
			session.setRejoinStore(new FileKey(new File(keyFile)));
		}
		final String faults = System.getProperty("zalsalix.lan.fault");
		if (faults != null && !faults.isEmpty()) {
			session.setFaults(parseFaults(faults));
		}
		final String feed = System.getProperty("zalsalix.lan.feed");
		if (feed != null && !feed.isEmpty()) {
			loadFeed(feed);
		}
		this.botInterval = Integer.getInteger("zalsalix.lan.bot", 0);
		session.addListener(new Events());
		if (hosting) {
			final LanGameStart.MapDetails details = LanGameStart.mapDetails(data, mapFile);
			final LanHost.Config host = baseHostConfig();
			host.options.gameName = "Headless";
			host.options.observers = 2;
			host.map = details.info;
			host.maxSlots = details.playerSlots;
			host.playerMask = details.playerMask;
			final String port = System.getProperty("zalsalix.lan.host");
			// An empty zalsalix.lan.host value means port 6112.
			host.port = port.isEmpty() ? LanProtocol.DEFAULT_PORT : Integer.parseInt(port);
			session.setAnnounce("1".equals(System.getProperty("zalsalix.lan.announce")));
			final int boundPort = session.openHost(host);
			Log.warn("LAN: hosting on port " + boundPort);
			if (computerSlots != null) {
				// One expected computer per comma-separated entry, so "2:a,3:b" expects two.
				expectedComputers = computerSlots.split(",").length;
			}
			session.connect(clientConfig(), new InetSocketAddress("127.0.0.1", boundPort));
		}
		else {
			session.setHostTemplate(baseHostConfig());
			final String join = System.getProperty("zalsalix.lan.join");
			// "search" joins any game, and "search:Name" joins only a game of that name;
			// substring(7) drops "search" and one separator.
			if (join.startsWith("search")) {
				searchAndJoin(join.length() > 7 ? join.substring(7) : "");
				return;
			}
			String host = join;
			int port = LanProtocol.DEFAULT_PORT;
			// The last colon splits off the port, so "somehost:6200" gives port 6200. Without a
			// colon, the default port is used.
			final int colon = host.lastIndexOf(':');
			if (colon >= 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}

			final LanClient.Config client = clientConfig();
			final String rejoin = System.getProperty("zalsalix.lan.rejoin");
			if (rejoin != null && !rejoin.isEmpty()) {
				client.rejoinKey = RejoinKey.load(new File(rejoin));
				// Without a readable key the run fails and no connection is made.
				if (client.rejoinKey == null) {
					fail("no key to rejoin with in " + rejoin);
					return;
				}
				Log.warn("LAN: rejoining game " + Long.toHexString(client.rejoinKey.gameId));
			}
			session.connect(client, new InetSocketAddress(host, port));
		}
	}

	private LanClient.Config clientConfig() throws IOException {
		final LanClient.Config client = new LanClient.Config();
		client.engineVersion = LanGameStart.localVersion();
		client.buildCommit = LanGameStart.localCommit();
		client.officialBuild = LanGameStart.localOfficial();
		client.dataChecksum = LanGameStart.dataChecksum(data);
		client.playerName = System.getProperty("zalsalix.lan.name", hosting ? "Host" : "Guest");
		final String role = System.getProperty("zalsalix.lan.role", "");
		// "referee" maps to 2, "observer" to 1, and anything else to 0.
		client.wantedRole = "referee".equals(role) ? (byte) 2
				: "observer".equals(role) ? (byte) 1 : (byte) 0;
		return client;
	}

	/** Finds a game in the lobby, by name if one is given, and joins it. */
	private void searchAndJoin(final String name) throws IOException {
		// Only the first matching game wins the compareAndSet, so several announcements of games
		// still join just once.
		final AtomicBoolean joining = new AtomicBoolean();
		session.search(new LanDiscovery.Listener() {
			@Override
			public void onGameFound(final LanDiscovery.Found game) {
				// Games whose state is not 0 are skipped.
				if (game.info.state != 0 || !(name.isEmpty() || name.equals(game.info.gameName))
						|| !joining.compareAndSet(false, true)) {
					return;
				}
				Log.warn("LAN: found \"" + game.info.gameName + "\" at " + game.address.getHostAddress() + ":" + game.info.tcpPort);
				// The join runs on its own thread rather than inside the discovery callback.
				new Thread("lan-join") {
					@Override
					public void run() {
						try {
							session.stopSearch();
							session.connect(clientConfig(), new InetSocketAddress(game.address, game.info.tcpPort));
						}
						catch (final IOException e) {
							fail("cannot join the game found: " + e);
						}
					}
				}.start();
			}

			@Override
			public void onGameLost(final long gameId) {
			}
		});
	}

	/**
	 * In auto mode, each lobby update takes at most one step: request a slot, then (host) set
	 * computers, then get ready, then quit or ask to start. Each step returns, so the next one
	 * waits for the next update.
	 */
	private void lobbyChanged(final LanMessages.LobbyState lobby) {
		final LanClient client = session.client();
		final int me = client.participantId();
		int host = 0;
		int computers = 0;
		int guestsReady = 0;
		LanData.SlotInfo mine = null;
		for (final LanData.SlotInfo slot : lobby.slots) {
			// Kind 2 slots are counted in host and, when ready, in guestsReady; mine is this
			// participant's slot. Kind 3 slots are counted as computers.
			if (slot.kind == 2) {
				host++;
				if (slot.ready) {
					guestsReady++;
				}
				if (slot.participantId == me) {
					mine = slot;
				}
			}
			else if (slot.kind == 3) {
				computers++;
			}
		}
		if (!auto || mine == null) {
			return;
		}
		if (!slotRequested) {
			slotRequested = true;
			// Race defaults to 1 for the host and 2 for a guest; team and color default to what
			// the slot already has.
			final int preferredRace = hosting ? 1 : 2;
			client.send(new LanMessages.SlotRequest(mine.index,
				Integer.getInteger("zalsalix.lan.race", preferredRace),
				Integer.getInteger("zalsalix.lan.team", mine.team),
				Integer.getInteger("zalsalix.lan.color", mine.color),
				100));
			return;
		}
		if (hosting && !computersSet) {
			computersSet = true;
			if (computerSlots != null) {
				for (final String entry : computerSlots.split(",")) {
					final int index = Integer.parseInt(entry.split(":")[0].trim());
					client.send(new LanMessages.HostSlot(index, 2, 1));
				}
			}
			return;
		}
		if (!mine.ready) {
			// setReady runs on the client's loop.
			client.loop.run(() -> client.setReady(true));
			return;
		}
		// The host may leave the lobby on purpose once enough humans are in it.
		if (hosting && lobbyQuit > 0 && !lobbyQuitDone && host >= lobbyQuit && System.getProperty("zalsalix.lan.host") != null) {
			lobbyQuitDone = true;
			Log.warn("LAN: leaving the lobby with " + host + " humans in it");
			new Thread("lan-lobby-quit") {
				@Override
				public void run() {
					try {
						Thread.sleep(Long.getLong("zalsalix.lan.lobbyquitms", 800L));
					}
					catch (final InterruptedException e) {
						return;
					}
					finishing = true;
					session.client().leave(0);
					LanSessions.endNow(session);
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							Gdx.app.exit();
						}
					});
				}
			}.start();
			return;
		}
		// With humans 2 and one computer slot, the start request goes out once two kind 2 slots
		// are ready and one kind 3 slot exists. After a promotion, expectedComputers is -1 and the
		// computer count is ignored.
		if (hosting && !startRequested && host == humans && guestsReady == host
				&& (expectedComputers < 0 || computers == expectedComputers)
				&& (lobbyQuit == 0 || System.getProperty("zalsalix.lan.host") == null)) {
			startRequested = true;
			Log.warn("LAN: starting with " + humans + " players and " + computers + " computers");
			client.send(new LanMessages.StartRequest());
		}
	}

	private void started(final LanGameSetup setup) {
		Log.warn("LAN: start, seed " + setup.seed + ", " + setup.slots.size() + " slots");
		try {
			if (!LanGameStart.sameMap(data, mapFile, setup.map)) {
				fail("this machine's map is not the host's");
				return;
			}
		}
		catch (final IOException e) {
			fail("cannot read the map: " + e);
			return;
		}
		start = new LanGameStart(session.client(), setup, mapFile);
		if (botInterval > 0) {
			// The XOR with slot * 7919 gives each slot its own bot sequence, repeatable for the
			// same seed.
			botRandom = new Random(setup.seed ^ (start.localSlot() * 7919L));
		}
		// The listeners are set before startLan, so the first step already reaches onStep.
		start.setTickListener(this::onStep);
		start.setPausedListener(this::onPausedFrame);
		start.setRestarter(this::restartGame);
		if (!menu.startLan(start)) {
			fail("the game cannot be started");
		}
	}

	/**
	 * pausedSince is 0 while the game runs. The first paused frame records the time. After
	 * zalsalix.lan.pausems (800 ms by default) one unpause is sent, and onStep clears both once
	 * steps run again.
	 */
	private void onPausedFrame() {
		final long now = System.currentTimeMillis();
		if (pausedSince == 0) {
			pausedSince = now;
			Log.warn("LAN: the game is paused at step " + ticks);
		}
		else if (!unpauseSent && now - pausedSince >= Long.getLong("zalsalix.lan.pausems", 800L)) {
			unpauseSent = true;
			start.commandSender().setGamePaused(false);
		}
	}

	private String localResult() {
		try {
			final CPlayerGameResult result = start.turnManager()
				.simulation().getPlayer(start.viewSlot()).getRemovedResult();
			// Gives "none" while the player has no result, and "unknown" if reading it throws.
			return result == null ? "none" : result.name();
		}
		catch (final RuntimeException e) {
			return "unknown";
		}
	}

	private void fail(final String message) {
		Log.error("LAN: " + message);
		// failed is set before the exit so hasFailed reports it.
		failed = true;
		Gdx.app.exit();
	}

	public static int ticks() {
		// -1 when no LAN play was begun.
		return active == null ? -1 : active.ticks;
	}

	/** Keeps one rejoin key in a file. */
	private static final class FileKey implements RejoinStore {
		/**
		 * load returns the file's key only when its game id matches; save errors are logged, not
		 * thrown.
		 */
		private final File file;

		public FileKey(final File file) {
			this.file = file;
		}

		@Override
		public List<RejoinKey> all() {
			return Collections.emptyList();
		}

		@Override
		public void clear(final long gameId) {
		}

		@Override
		public RejoinKey load(final long gameId) {
			final RejoinKey key = RejoinKey.load(file);
			return key == null || key.gameId != gameId ? null : key;
		}

		@Override
		public void save(final RejoinKey key) {
			try {
				key.save(file);
			}
			catch (final IOException e) {
				Log.error("LAN: cannot keep the key: " + e);
			}
		}
	}

	private void loadFeed(final String spec) throws IOException {
		String file = spec;
		// "moves.rep#1" feeds player 1's commands from moves.rep. lastIndexOf lets the path itself
		// hold '#'.
		final int side = spec.lastIndexOf('#');
		if (side < 0) {
			feedPlayer = -1;
		}
		else {
			final String side2 = spec.substring(side + 1);
			file = spec.substring(0, side);
			feedPlayer = Integer.parseInt(side2);
		}
		try (InputStream in = new FileInputStream(new File(file))) {
			feed = CReplay.read(in).getCommands();
		}
		Log.warn("LAN: feeding " + feed.size() + " commands of " + file);
	}

	private final class Events extends LanClient.Listener {
		@Override
		public void onWelcome(final LanMessages.Welcome welcome) {
			Log.warn("LAN: welcome as participant " + welcome.participantId);
		}

		@Override
		public void onLobby(final LanMessages.LobbyState lobby) {
			lobbyChanged(lobby);
		}

		@Override
		public void onStart(final LanGameSetup setup) {
			started(setup);
		}

		@Override
		public void onGo() {
			Log.warn("LAN: go");
			// A go signal before started has built a game is ignored.
			if (start != null) {
				start.onGo();
			}
		}

		@Override
		public void onLag(final List<LanData.LagEntry> players) {
			Log.warn("LAN: waiting for " + players.size() + " players");
		}

		@Override
		public void onDisconnected(final String reason) {
			// Losing the link while finishing is expected and starts no watchdog.
			if (finishing) {
				return;
			}
			Log.warn("LAN: lost the host: " + reason);
			final Thread watchdog = new Thread("lan-host-lost") {
				@Override
				public void run() {
					try {
						// If the game has not begun to finish within zalsalix.lan.hostlostms (20 s
						// by default), the run fails. A daemon thread, so it never keeps the
						// process alive.
						final long grace = Long.getLong("zalsalix.lan.hostlostms", 20000L);
						Thread.sleep(grace);
					}
					catch (final InterruptedException e) {
						return;
					}
					// The run fails only if nothing began finishing during the grace period.
					if (!finishing) {
						fail("the game did not end after the host was lost");
					}
				}
			};
			watchdog.setDaemon(true);
			watchdog.start();
		}

		@Override
		public void onReconnecting() {
			Log.warn("LAN: the link broke, reconnecting");
		}

		@Override
		public void onReconnected() {
			Log.warn("LAN: reconnected");
		}

		@Override
		public void onMigrating() {
			Log.warn("LAN: the host is gone, looking for a new one");
		}

		@Override
		public void onPromoted(final LanHost host) {
			Log.warn("LAN: this player took the game over as its host");
			// A promoted player acts as host from here on. expectedComputers -1 lifts the computer
			// count from the start check.
			hosting = true;
			expectedComputers = -1;
		}

		@Override
		public void onHostChanged(final int participant, final int afterTurn) {
			Log.warn("LAN: participant " + participant + " is the host now, turns go on from " + afterTurn);
		}

		@Override
		public void onRejoin(final LanGameSetup setup, final int baseline, final int finalTurns) {
			Log.warn("LAN: rejoin, " + finalTurns + " turns to play through");
			// The game is started from the rejoin setup only if none is running yet.
			catchUpSince = System.nanoTime();
			if (start == null) {
				started(setup);
			}
		}

		@Override
		public void onResync(final int code, final int afterTurn) {
			// Code 2 fails the run; any other code is only logged.
			if (code == 2) {
				Log.error("LAN: cannot stay in sync with this game (step " + afterTurn + ")");
				fail("cannot stay in sync with this game");
				return;
			}
			Log.warn("LAN: out of sync (step " + afterTurn + "), the game is played again");
		}

		@Override
		public void onCaughtUp() {
			Log.warn("LAN: caught up at step " + ticks);
			// The elapsed time divides nanoseconds by 1000000, so 2,500,000,000 ns logs 2500 ms.
			restarted();
			if (catchUpSince != 0) {
				Log.warn("LAN: caught up " + ticks + " steps in "
						+ (System.nanoTime() - catchUpSince) / 1000000 + " ms");
				catchUpSince = 0;
			}
		}

		@Override
		public void onReject(final LanMessages.Reject reject) {
			// Being rejected or kicked fails the run and exits the application.
			fail("rejected: " + reject.text);
		}

		@Override
		public void onKicked(final String reason) {
			fail("kicked: " + reason);
		}

		@Override
		public void onGameEnd(final int reason) {
			Log.warn("LAN: game ended, reason " + reason);
		}

		@Override
		public void onDesync(final LanMessages.Desync desync) {
			Log.error("LAN: DESYNC at step " + desync.tick);
		}
	}
}
