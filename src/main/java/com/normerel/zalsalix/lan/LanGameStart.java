package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.BuildInfo;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.launcher.lan.LanText;
import com.normerel.zalsalix.parsers.w3x.War3Map;
import com.normerel.zalsalix.parsers.w3x.w3i.Player;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.GameReplays;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CGameStartTime;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRace;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CRaceManager;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.client.ClientTask;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.client.LanClient.Listener;
import net.zalsalix.lan.protocol.LanData.LagEntry;
import net.zalsalix.lan.protocol.LanData.MapInfo;
import net.zalsalix.lan.protocol.LanData.ParticipantInfo;
import net.zalsalix.lan.protocol.LanData.SlotInfo;
import net.zalsalix.lan.protocol.LanMessages.Chat;
import net.zalsalix.lan.protocol.LanMessages.Loaded;
import net.zalsalix.lan.protocol.LanMessages.LoadProgress;
import net.zalsalix.lan.protocol.LanTimings;

/**
 * The "this game is starting" package handed from the lobby to the map
 * loading screen: it carries the game setup with its header, which slot we
 * fill, the client itself, and the load progress in between.
 */
public final class LanGameStart {

/**
 * The header is 20 bytes: 8 for the wall-clock milliseconds, 8 for the start seconds and 4 for the
 * zone offset (8 + 8 + 4).
 */
private static final int HEADER_LENGTH = 20;

public LanGameStart(final LanClient client, final LanGameSetup setup, final String mapFile) {
	this.client = client;
	this.setup = setup;
	this.mapFile = mapFile;
	this.resyncKind = client.resyncKind;
	this.resyncTick = client.resyncTick;
	// a running join, or a resync (0: out of sync, 1: missed turns), rejoins a live game
	this.rejoin = client.runningJoin || client.resyncKind == 0
			|| client.resyncKind == 1;
	// the slot we play, from the setup: role 0 plays a slot, role 2 referees;
	// anyone else has none (-1)
	ParticipantInfo me = setup.participant(client.participantId());
	// A role-0 participant whose slot is 0xFF still has no slot and gets -1, the same as any other
	// non-playing participant.
	this.localSlot = (me != null && me.role == 0 && me.slot != 0xFF) ? me.slot : -1;
	this.referee = me != null && me.role == 2;
}

/**
 * The checksum of a data source, widened to an unsigned value. Delegates to
 * GameReplays.
 */
public static long dataChecksum(final DataSource dataSource) throws IOException {
	// The mask keeps only the low 32 bits, so a checksum of -1 comes out as 4294967295 instead of
	// a negative long.
	return 0xFFFFFFFFL & GameReplays.dataChecksum(dataSource);
}

/** A game header from this clock and a seconds-precision start time. */
public static byte[] header(final long wallClockMillis, final CGameStartTime startTime) {
	// ByteBuffer writes big-endian by default. startTime(byte[]) and recordedAt() read the fields
	// back in this same order.
	return ByteBuffer.allocate(HEADER_LENGTH).putLong(wallClockMillis).putLong(startTime.getSeconds())
			.putInt(startTime.getZoneOffsetSeconds()).array();
}

/** write the game header: the current wall clock, then the chosen start time */
public static byte[] header() {
	return header(System.currentTimeMillis(), CGameStartTime.chosen());
}

/** the build id of this binary */
public static String localCommit() {
	return BuildInfo.current().getBuildId();
}

/** whether this is an official build of the game */
public static boolean localOfficial() {
	return BuildInfo.current().isOfficial();
}

/** the engine version of the running binary */
public static String localVersion() {
	return GameReplays.engineVersion();
}

/**
 * One map's identity and its player layout, as mapDetails reads it.
 */
public static final class MapDetails {
	/** the wire map info: the bare file name, and the map's size and CRC32 */
	public final MapInfo info = new MapInfo();
	/** the player slots the map fills (highest occupied slot plus one, else the w3i's player count) */
	public int playerSlots;
	/** bit n set when slot n is occupied on the map (up to twenty-four) */
	public int playerMask;
}

/**
 * Read a map's identity and player layout: the file name, its size and
 * CRC32 (as GameReplays computes them), the player slot count and the
 * occupied-slot bitmask. Reading the w3i opens the map briefly.
 */
public static MapDetails mapDetails(final DataSource dataSource, final String wantPath) throws IOException {
	final MapDetails details = new MapDetails();
	final long[] sums = GameReplays.mapChecksum(dataSource,
			wantPath);
	// the file name alone, whatever separator the path uses
	final String canon = wantPath.replace('\\', '/');
	// With no separator, lastIndexOf gives -1 and the whole path is kept. For example,
	// "maps\\foo.w3x" becomes "foo.w3x".
	details.info.name = canon.substring(canon.lastIndexOf('/') + 1);
	// sums[1] is the size and sums[0] is the CRC32. Both are narrowed to int for the wire.
	details.info.size = (int) sums[1];
	details.info.crc32 = (int) sums[0];
	final War3Map map = War3MapViewer.beginLoadingMap(dataSource, wantPath);
	try {
		final War3MapW3i information = map.readMapInformation();
		final int[] layout = playerLayout(information);
		// A layout of zero means no slot of player type 1 or 2 fell in 0..23, so the w3i's entry
		// count is used instead.
		details.playerSlots = layout[0] > 0 ? layout[0] : information.getPlayers().size();
		details.playerMask = layout[1];
	} finally {
		// The map is closed in finally, so a failed w3i read does not leave it open.
		map.close();
	}
	return details;
}

/**
 * The occupancy `mapDetails` reads off a map: {playerSlots, playerMask} -
 * the highest occupied slot plus one (a w3i can leave a gap below the top
 * slot, so the count is `max index + 1`, not a count of entries), and the
 * bitmask of every occupied slot of player type 1 or 2.
 */
public static int[] playerLayout(final War3MapW3i information) {
	int slots = 0;
	int mask = 0;
	for (final Player player : information.getPlayers()) {
		final int id = player.getId();
		// Only ids 0..23 fit the int mask. For example, occupied ids 0 and 3 give slots 4 and mask
		// 0b1001 (9).
		if ((player.getType() == 1 || player.getType() == 2) && id >= 0
				&& id < 24) {
			mask |= (1 << id);
			slots = Math.max(slots, id + 1);
		}
	}
	return new int[] { slots, mask };
}

/** the wanted map is the same file as `local` - equal CRC32 and size */
public static boolean sameMap(final DataSource dataSource, final String wantPath, final MapInfo local)
		throws IOException {
	final long[] sums = GameReplays.mapChecksum(dataSource,
			wantPath);
	// The CRC is compared as an int, so the sign of the 64-bit sum does not matter.
	return (int) sums[0] == local.crc32 && sums[1] == (long) local.size;
}

/**
 * Read the game header's start time: a full header carries the start
 * seconds and zone offset; a bare millisecond timestamp gives the start in
 * seconds without an offset. Anything shorter has no start at all.
 */
public static CGameStartTime startTime(final byte[] header) {
	if (header.length >= HEADER_LENGTH) {
		final ByteBuffer buffer = ByteBuffer.wrap(header);
		buffer.getLong(); // the wall-clock milliseconds
		final long startSeconds = buffer.getLong();
		return new CGameStartTime(startSeconds, buffer.getInt());
	}
	else if (header.length >= Long.BYTES) {
		// floorDiv rounds down. For example, 1500 ms gives 1 s and -1500 ms gives -2 s.
		return new CGameStartTime(Math.floorDiv(ByteBuffer.wrap(header).getLong(), 1_000L), 0);
	}
	// A header shorter than 8 bytes carries no timestamp.
	return CGameStartTime.BEFORE_KEPT;
}

private final LanClient client;
private final LanGameSetup setup;
private LockstepTurnManager turns;
private LanPlay play;

private final String mapFile;
private final int localSlot;
/** true when this seat is a referee, as the setup records it */
private final boolean referee;
/** the host's resync for this seat: reported as a notice when the play
 *  view is created */
private final int resyncKind;
private final int resyncTick;
/** a rejoin of a live game: there is no ready-together load, and every
 *  other machine's percent shows as loaded at once */
private final boolean rejoin;
/** the slot this seat is *watching* (-1 unset) */
private int watchSlot = -1;

/** the host's go arrived */
private volatile boolean go;

/** each participant's reported map percentage */
private final ConcurrentHashMap<Integer, Integer> loadPercents = new ConcurrentHashMap<>();

/** our last reported map percentage, and when - progress ships only on a
 *  5% step or a 10-second tick */
private int reportedPercent = -5;
/**
 * Starting at -5 lets the very first report, even 0%, pass the 5% step check (0 >= -5 + 5).
 */
private long reportedNanos = System.nanoTime();

/** the pause/resume view */
private Runnable pausedListener;

/** handed to the turn manager as its restarter */
private Runnable restarter;

/** the sim-tick view */
private IntConsumer tickListener;

/** our loaded report went out */
private boolean loadedSent;

private LanCommandSender sender;

public void applyTo(final War3MapConfig config, final CRaceManager raceManager) {
	for (final SlotInfo slot : this.setup.slots) {
		// Slots past the map's player count, and kind-4 slots, leave their config entry untouched.
		if ((slot.index >= config.getMaxPlayers()) || (slot.kind == 4)) {
			continue;
		}
		final CBasePlayer p = config.getPlayer(slot.index);
		switch (slot.kind) {
		case 3: {
			p.setController(CMapControl.COMPUTER);
			p.setSlotState(CPlayerSlotState.PLAYING);
			// Levels above 2 all take the level-2 difficulty.
			p.setAIDifficulty(AIDifficulty.VALUES[Math.min(slot.computerLevel, 2)]);
			break;
		}
		case 2: {
			p.setController(CMapControl.USER);
			p.setSlotState(CPlayerSlotState.PLAYING);
			p.setAIDifficulty(null);
			break;
		}
		default: {
			// an unoccupied slot keeps the rest of its map settings
			p.setController(CMapControl.NONE);
			p.setSlotState(CPlayerSlotState.EMPTY);
			p.setAIDifficulty(null);
			// An empty slot skips the name, race, team, color and handicap below.
			continue;
		}
		}
		p.setName(slot.name);
		CRace race = null;
		// Race 0, or a race the manager does not find, becomes the random preference.
		if (slot.race != 0) {
			race = raceManager.getRace(slot.race);
		}
		p.setRacePref(race == null ? raceManager.getRandomRacePreference() : raceManager.getRacePreferenceForRace(race));
		p.setTeam(slot.team);
		p.setColor(slot.color);
		// The handicap is given in percent. For example, 100 becomes 1.0 and 50 becomes 0.5.
		p.setHandicap(slot.handicap / 100f);
	}
}

/** The period, in ticks, of the checksums. */
public int checksumInterval() {
	return 60;
}

public LanClient client() {
	return this.client;
}

/** The sender to attach to the engine's command factory, once. */
public CPlayerUnitOrderListener commandSender() {
	if (this.sender == null) {
		// This is built on first use and reused afterwards. A seat with no local slot is flagged
		// to the sender.
		this.sender = new LanCommandSender(this.client, this.localSlot == -1, this.referee);
	}
	return this.sender;
}

/** the turn manager, built here so the call order never matters */
public LockstepTurnManager createTurnManager(final War3MapViewer viewer) {
	// the play view is built first, so the listener below can forward to it
	final LanPlay play = play();
	this.turns = new LockstepTurnManager(viewer, this.client, this);
	// The restarter and listeners are copied only here, so they must be set before this call.
	// Setting them later does not reach this manager.
	this.turns.setRestarter(this.restarter);
	this.turns.setTickListener(this.tickListener);
	this.turns.setPausedListener(this.pausedListener);
	// a live session gets the catch-up handler and a listener forwarding
	// its events to the play view
	final LanSession session = LanSessions.current();
	if (session != null) {
		session.setCatchUp(this.turns::catchUp);
		session.addListener(new Listener() {
			@Override
			public void onLagEnd() {
				play.onLagEnd();
			}

			@Override
			public void onLag(final List<LagEntry> players) {
				play.onLag(players);
			}

			@Override
			public void onDisconnected(final String reason) {
				play.onDisconnected(reason);
			}

			@Override
			public void onReconnected() {
				play.onReconnected();
			}

			@Override
			public void onReconnecting() {
				play.onReconnecting();
			}

			@Override
			public void onMigrating() {
				play.onMigrating();
			}

			@Override
			public void onHostChanged(final int hostSlot, final int migrationId) {
				// The migration id is dropped; the play view gets only the new host slot.
				play.onHostChanged(hostSlot);
			}

			@Override
			public void onResync(final int kind, final int references) {
				play.onResync(kind, references);
			}

			@Override
			public void onChat(final Chat chat) {
				play.onWatcherChat(chat.from, chat.channel, chat.text);
			}

			@Override
			public void onPlayerState(final int slot, final int control) {
				play.onControlScheme(slot, control);
			}
		});
	}
	return this.turns;
}

public boolean isGo() {
	// A rejoin never waits for the host's go.
	return this.go || this.rejoin;
}

/** a slot's map percentage: a user slot reports its participant's, a
 *  computer slot the first host's; -1 for any other slot */
public int loadPercentOfSlot(final int slotIndex) {
	for (final SlotInfo slot : this.setup.slots) {
		if (slot.index != slotIndex) {
			continue;
		}
		// Kind 2 is a user slot, and kind 3 a computer slot that reports through the first host.
		// An empty host order gives -1.
		final int participant = slot.kind == 2 ? slot.participantId
				: (slot.kind == 3 && this.setup.hostOrder.length > 0)
						? this.setup.hostOrder[0]
						: -1;
		if (participant < 0) {
			return -1;
		}
		// Our own slot reads 100 once loaded() has run. In a rejoin, every other participant reads
		// 100.
		if ((participant == this.client.participantId() && this.loadedSent)
				|| (this.rejoin && participant != this.client.participantId())) {
			return 100;
		}
		final Integer percent = this.loadPercents.get(participant);
		// A participant with no report yet reads 0.
		return percent == null ? 0 : percent;
	}
	return -1;
}

/** the local load progress, sent on a 5% step or after ten seconds. A
 *  rejoin stays off the wire and only records our own progress. */
public void loadProgress(final float fraction) {
	// The fraction is truncated, so 0.999 reports 99.
	final int percent = (int) (fraction * 100);
	if (this.rejoin) {
		this.loadPercents.put(this.client.participantId(), percent);
		return;
	}
	final long now = System.nanoTime();
	// A report ships when it is at least 5 points above the last one, or after 10 s. For example,
	// with a last report of 20, a 24 within 10 s is held back and a 25 ships.
	if (percent < this.reportedPercent + 5 && now - this.reportedNanos < 10_000_000_000L) {
		return;
	}
	// Taking the max keeps the reported percent from moving backward. The 10-second resend repeats
	// the highest value so far.
	this.reportedPercent = Math.max(this.reportedPercent, percent);
	this.reportedNanos = now;
	this.client.send(new LoadProgress(0, this.reportedPercent));
}

/** the map is loaded: report it once, then send our go */
public void loaded() {
	if (this.rejoin) {
		// no ready-together, no go from us
		this.loadedSent = true;
		return;
	}
	// Repeated calls send only once. The final progress goes out first, then the loop task, then
	// the go.
	if (!this.loadedSent) {
		this.loadedSent = true;
		this.client.send(new LoadProgress(0, 100));
		this.client.loop.run(new ClientTask(this.client, (byte) 11));
		this.client.send(new Loaded());
	}
}

public int localSlot() {
	return this.localSlot;
}

public String mapFile() {
	return this.mapFile;
}

/** called when the host's go arrives */
public void onGo() {
	this.go = true;
}

/** a participant's map report: storage, plus the running play's view */
public void onLoadProgress(final int participant, final int percent) {
	// This is stored even before the play view exists, so play() can replay it later.
	this.loadPercents.put(participant, percent);
	final LanPlay play;
	// The view is read under the lock play() holds. If it reads null, play() has not yet created
	// the view and will replay this stored report. Either way, each report reaches the view at
	// least once.
	synchronized (this) {
		play = this.play;
	}
	if (play != null) {
		play.onLoadProgress(participant, percent);
	}
}

/**
 * This game's play view, created once and shared. It receives the load
 * progress reported before it existed and the host's resync as a notice.
 */
public synchronized LanPlay play() {
	if (this.play == null) {
		final LanSession session = LanSessions.current();
		// without a live session, default timings
		final LanTimings liveTimings = session == null ? new LanTimings() : session.timings();
		this.play = new LanPlay(this.setup, this.client.participantId(), liveTimings,
				new LanPlay.Actions() {
					@Override
					public void vote(final int kind) {
						LanGameStart.this.client
								.send(new net.zalsalix.lan.protocol.LanMessages.Vote(kind));
					}
				}, System::currentTimeMillis);
		// progress reported before the view existed
		for (final Map.Entry<Integer, Integer> load : this.loadPercents.entrySet()) {
			this.play.onLoadProgress(load.getKey(), load.getValue());
		}
		// the host's resync, as a notice
		if (this.resyncKind == 0) {
			this.play.notice(LanText.outOfSync(this.resyncTick));
		}
		else if (this.resyncKind == 1) {
			this.play.notice(LanText.missedTurns());
		}
	}
	return this.play;
}

/** the wall-clock milliseconds at the head of the game header, or now when
 *  the header is too short */
public long recordedAt() {
	final byte[] header = this.setup.header;
	// These are the same first 8 bytes that header() writes.
	if (header.length >= Long.BYTES) {
		return ByteBuffer.wrap(header).getLong();
	}
	return System.currentTimeMillis();
}

public void setPausedListener(final Runnable listener) {
	this.pausedListener = listener;
}

public void setRestarter(final Runnable restarter) {
	this.restarter = restarter;
}

public void setTickListener(final IntConsumer listener) {
	this.tickListener = listener;
}

/**
 * The slot this seat watches.
 */
public void setWatchSlot(final int slot) {
	this.watchSlot = slot;
}

public LanGameSetup setup() {
	return this.setup;
}

public LockstepTurnManager turnManager() {
	return this.turns;
}

/**
 * The slot this machine renders from: its own, or the one it watches.
 */
public int viewSlot() {
	// Our own slot takes precedence. A seat with no slot that has not chosen a slot to watch gets
	// -1.
	return this.localSlot >= 0 ? this.localSlot : this.watchSlot;
}

public int watchSlot() {
	return this.watchSlot;
}

/** the start time recorded in this game's header */
public CGameStartTime startTime() {
	return startTime(this.setup.header);
}
}
