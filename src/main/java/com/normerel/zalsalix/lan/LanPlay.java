/*
 * Tracks a LAN match's runtime state and turns it into the wait window the local player sees.
 * Network callbacks (presence, lag, load progress, host changes, disconnects, resync, catch-up)
 * update fields under the object lock, and window() reads them to build a Window or return null.
 * Each timer counts from lastFedAt, which fed(), idle(), host and migration events and catch-up
 * all reset. Player notices and watcher chat collect in queues that the UI drains with
 * pollMessage() and pollChat(). Votes go out through the Actions callback.
 */
package com.normerel.zalsalix.lan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.LongSupplier;

import net.zalsalix.lan.LanGameSetup;
import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanData.ParticipantInfo;
import net.zalsalix.lan.protocol.LanData.SlotInfo;
import net.zalsalix.lan.protocol.LanTimings;

/**
 * Match-time state of a LAN game: presence, lag, loading, host loss and
 * migration, catch-up, control schemes, and the wait window shown to the
 * local player.
 */
public final class LanPlay
{
	/**
	 * One queued watcher chat line, holding the sender's name as it was when the chat arrived.
	 */
	public static final class WatcherChat
	{
		public final String name;
		public final int channel;
		public final String text;

		public WatcherChat(final String name, final int channel, final String text)
		{
			this.name = name;
			this.channel = channel;
			this.text = text;
		}
	}

	public static final int PAUSES_PER_PLAYER = 3;

	/**
	 * catchTick and catchSteps are the catch-up position and its target, shown by window() while
	 * catchingUp is set.
	 */
	private long catchSteps;
	private int catchTick;
	private boolean catchingUp;
	/**
	 * Volatile so isGivenUp() can read it without taking the lock; once set by onResync, window()
	 * reports only that sync failed.
	 */
	private volatile boolean gaveUp;
	/**
	 * Set by takeHostLoss() so a host loss is reported once; while it is set, onReconnected()
	 * cannot clear hostLost, and only onHostChanged() resets it.
	 */
	private boolean hostLossHandled;
	private volatile boolean hostLost;

	private long lagReceivedAt;
	private boolean lagging;
	private volatile boolean migrating;
	private boolean restart;
	private boolean starving;
	private final Actions actions;
	private final ArrayDeque<WatcherChat> chats = new ArrayDeque<>();
	private final int me;
	/** When the last turn arrived, or the wait was last reset. */
	private long lastFedAt;
	/**
	 * loadPercents and loadReportedAt hold each remote participant's latest load report and when
	 * it arrived, and isLoading() needs both.
	 */
	private final java.util.Map<Integer, Integer> loadPercents = new HashMap<>();
	private final ArrayDeque<String> messages = new ArrayDeque<>();
	/**
	 * Presence per participant: 0 present, 1 absent, 3 left, as the notices in onPresence() show;
	 * presenceOf() treats a missing id as 3.
	 */
	private final java.util.Map<Integer, Integer> presence = new HashMap<>();
	private final java.util.Map<Integer, Long> loadReportedAt = new HashMap<>();
	/**
	 * Control scheme per participant, where 1 means keyboard and mouse; it starts from the setup
	 * and onControlScheme() updates it.
	 */
	private final java.util.Map<Integer, Integer> controlSchemes = new HashMap<>();
	private final LongSupplier clock;
	private int currentHost;
	private List<LanData.LagEntry> lag = Collections.emptyList();
	private String hostLostReason = "";
	private final LanGameSetup setup;
	private final LanTimings timings;

	public LanPlay(final LanGameSetup setup, final int me, final LanTimings timings, final Actions actions,
		final LongSupplier clock)
	{
		this.setup = setup;
		this.me = me;
		this.timings = timings;
		this.actions = actions;
		this.clock = clock;
		this.lastFedAt = clock.getAsLong();
		// The first entry of hostOrder is the starting host, or -1 when the order is empty.
		this.currentHost = setup.hostOrder.length > 0 ? setup.hostOrder[0] : -1;
		for (final LanData.ParticipantInfo player : setup.participants)
		{
			// Every listed participant starts present, so a first report of 0 produces no "back in
			// the game" notice.
			this.presence.put(player.id, 0);
			this.controlSchemes.put(player.id, player.controlScheme);
		}
	}

	/** Whether the win can be claimed with nobody being waited for. */
	private boolean claimableAbsent()
	{
		return opponentsGone(Collections.emptyList());
	}

	/**
	 * Returns 0 when no slot has the participant's slot index.
	 */
	private int colorOf(final ParticipantInfo participant)
	{
		for (final SlotInfo slot : this.setup.slots)
		{
			if (slot.index == participant.slot)
			{
				return slot.color;
			}
		}
		return 0;
	}

	private boolean isLoading(final int participantId)
	{
		final Integer percent = this.loadPercents.get(participantId);
		final Long reportedAt = this.loadReportedAt.get(participantId);
		// Loading means absent, below 100 percent and reported within LOAD_REPORT_FRESH_MS; a
		// report from 31 s ago at 40 percent no longer counts, so the player shows as plain
		// absent.
		return presenceOf(participantId) == 1 && percent != null && percent.intValue() < 100
			&& reportedAt != null && this.clock.getAsLong() - reportedAt.longValue() <= LanPlay.LOAD_REPORT_FRESH_MS;
	}

	/** Players only, on opposing teams. */
	private boolean isOpponent(final int participantId)
	{
		final ParticipantInfo me = this.setup.participant(this.me);
		final ParticipantInfo other = this.setup.participant(participantId);
		return me != null && other != null && isPlayer(this.me) && isPlayer(participantId)
			&& teamOf(me) != teamOf(other);
	}

	private boolean isPlayer(final int participantId)
	{
		final ParticipantInfo participant = this.setup.participant(participantId);
		// Role 0 with a real slot; slot 255 is excluded even for role 0.
		return participant != null && participant.role == 0 && participant.slot != 255;
	}

	/**
	 * Rows for remote participants that isLoading() accepts, carrying their load percent and a
	 * wait of 0.
	 */
	private List<Row> loadingRows()
	{
		final List<Row> rows = new ArrayList<>();
		for (final ParticipantInfo player : this.setup.participants)
		{
			if (player.id != this.me && isLoading(player.id))
			{
				rows.add(new Row(player.id, player.name, colorOf(player), 0, 0L,
					this.loadPercents.get(player.id).intValue()));
			}
		}
		return rows;
	}

	/**
	 * Whether every opponent still in the match is absent or being waited for,
	 * and there is at least one. An opposing slot of kind 3 keeps it closed.
	 */
	private boolean opponentsGone(final List<Row> fresh)
	{
		final ParticipantInfo me = this.setup.participant(this.me);
		// Watchers and participants missing from the setup can never claim.
		if (me == null || !isPlayer(this.me))
		{
			return false;
		}
		final int myTeam = teamOf(me);
		for (final SlotInfo slot : this.setup.slots)
		{
			// A kind-3 slot on another team blocks the claim whatever its occupants' presence.
			if (slot.kind == 3 && slot.team != myTeam)
			{
				return false;
			}
		}
		boolean anyGone = false;
		for (final ParticipantInfo other : this.setup.participants)
		{
			if (other.id == this.me || !isOpponent(other.id))
			{
				continue;
			}
			// Opponents who have left are ignored, so a match with every opponent left yields
			// false, because anyGone stays false.
			if (presenceOf(other.id) == 3)
			{
				continue;
			}
			// An opponent who is absent or in the current wait rows counts as gone; a single
			// present opponent who is not waited for stops the claim at once.
			if (presenceOf(other.id) == 1 || waitedFor(fresh, other.id))
			{
				anyGone = true;
			}
			else
			{
				return false;
			}
		}
		return anyGone;
	}

	/** Milliseconds to whole seconds, rounding up. */
	private static int seconds(final long ms)
	{
		// Rounds up so a countdown reads 0 only once the time has passed: 1001 ms gives 2, 1000
		// gives 1, and 0 or less gives 0.
		return ms <= 0L ? 0 : (int) ((ms + 999L) / 1000L);
	}

	/**
	 * Returns -1 when no slot matches, so two participants without slots count as teammates.
	 */
	private int teamOf(final ParticipantInfo participant)
	{
		for (final SlotInfo slot : this.setup.slots)
		{
			if (slot.index == participant.slot)
			{
				return slot.team;
			}
		}
		return -1;
	}

	private static boolean waitedFor(final List<Row> rows, final int participantId)
	{
		for (final Row row : rows)
		{
			if (row.participant == participantId)
			{
				return true;
			}
		}
		return false;
	}

	/** Vote to take the win. */
	public void claimVictory()
	{
		this.actions.vote(1);
	}

	/** Vote to keep playing without the waited-for players. */
	public void continueWithout()
	{
		this.actions.vote(0);
	}

	/** The current host. Follows host changes. */
	public synchronized int currentHost()
	{
		return this.currentHost;
	}

	/** A turn arrived. */
	public synchronized void fed()
	{
		this.lastFedAt = this.clock.getAsLong();
		this.starving = false;
	}

	/** Why the host link dropped, or empty. */
	public synchronized String hostLostReason()
	{
		return this.hostLostReason;
	}

	/** Nothing to wait for right now; resets the wait like a fed turn. */
	public synchronized void idle()
	{
		this.lastFedAt = this.clock.getAsLong();
		this.starving = false;
	}

	public synchronized boolean isCatchingUp()
	{
		return this.catchingUp;
	}

	public boolean isGivenUp()
	{
		return this.gaveUp;
	}

	public synchronized boolean isHostLost()
	{
		return this.hostLost;
	}

	public synchronized boolean isMigrating()
	{
		return this.migrating;
	}

	public boolean isObserver()
	{
		final ParticipantInfo me = this.setup.participant(this.me);
		return me != null && me.role == 1;
	}

	/** Whether the local participant watches rather than plays. */
	public boolean isWatcher()
	{
		final ParticipantInfo me = this.setup.participant(this.me);
		return me != null && (me.role == 1 || me.role == 2);
	}

	/** Bitmask of the player slots presently reporting a keyboard and mouse. */
	public synchronized int keyboardAndMouseSlots()
	{
		int slots = 0;
		for (final ParticipantInfo player : this.setup.participants)
		{
			final Integer scheme = this.controlSchemes.get(player.id);
			if (player.slot >= 0 && player.slot < 32 && scheme != null && scheme.intValue() == 1)
			{
				// Each keyboard-and-mouse player in slots 0 to 31 sets one bit: players in slots 0
				// and 3 give 0b1001, which is 9.
				slots |= 1 << player.slot;
			}
		}
		return slots;
	}

	public String localName()
	{
		return nameOf(this.me);
	}

	public String nameOf(final int participantId)
	{
		final ParticipantInfo participant = this.setup.participant(participantId);
		// Unknown ids fall back to the fixed name "Player".
		return participant == null ? "Player" : participant.name;
	}

	public synchronized void notice(final String text)
	{
		this.messages.add(text);
	}

	/** Records a participant's control scheme, without a notice. */
	public synchronized void onControlScheme(final int participant, final int scheme)
	{
		this.controlSchemes.put(participant, scheme);
	}

	public synchronized void onDisconnected(final String reason)
	{
		// Leaving on purpose, or after giving up, is not a host loss.
		if ("left".equals(reason) || this.gaveUp)
		{
			return;
		}
		this.hostLost = true;
		// A null reason is stored as empty so hostLostReason() never returns null.
		this.hostLostReason = reason == null ? "" : reason;
	}

	/** A host took over; clears any host loss or migration in progress. */
	public synchronized void onHostChanged(final int host)
	{
		// The loss, migration and wait state are cleared even when the same host is announced
		// again; only the notice and currentHost depend on a real change.
		final boolean changed = host != this.currentHost;
		this.migrating = false;
		this.hostLost = false;
		this.hostLossHandled = false;
		this.hostLostReason = "";
		this.lastFedAt = this.clock.getAsLong();
		this.starving = false;
		if (changed)
		{
			this.currentHost = host;
			if (!this.catchingUp && host != this.me)
			{
				// No notice while catching up, or when the local participant becomes host.
				this.messages.add(nameOf(host) + " is now the host.");
			}
		}
	}

	public synchronized void onLag(final List<LanData.LagEntry> lag)
	{
		// The list is copied, so later changes to the caller's list do not change the rows shown.
		this.lag = new ArrayList<>(lag);
		this.lagging = true;
		this.lagReceivedAt = this.clock.getAsLong();
	}

	public synchronized void onLagEnd()
	{
		this.lag = Collections.emptyList();
		this.lagging = false;
		this.starving = false;
		this.lastFedAt = this.clock.getAsLong();
	}

	public synchronized void onLoadProgress(final int participant, final int percent)
	{
		// Only remote load reports are kept; the local player never sees a loading row for itself.
		if (participant == this.me)
		{
			return;
		}
		this.loadPercents.put(participant, percent);
		this.loadReportedAt.put(participant, this.clock.getAsLong());
	}

	/** Host migration has started. */
	public synchronized void onMigrating()
	{
		this.migrating = true;
		this.lastFedAt = this.clock.getAsLong();
		this.starving = false;
	}

	public synchronized void onPresence(final int participant, final int presence, final boolean silent)
	{
		// Repeated reports of the same value return here with no notice; the map is updated before
		// the notice so isLoading() below sees the new presence.
		final Integer previous = this.presence.put(participant, presence);
		if (previous != null && previous.intValue() == presence)
		{
			return;
		}
		// Presence changes during catch-up and for the local participant are recorded silently.
		if (participant != this.me && !this.catchingUp)
		{
			final String name = nameOf(participant);
			switch (presence)
			{
				case 0:
					if (previous != null && previous.intValue() != 0)
					{
						this.messages.add(name + " is back in the game.");
					}
					break;
				// Whether the notice says loading or absent depends on the load report held when
				// the absence arrives.
				case 1:
					this.messages.add(name
						+ (isLoading(participant) ? " is still loading the game." : " is absent."));
					break;
				case 3:
					// A silent leave still updates presence, without a notice.
					if (!silent)
					{
						this.messages.add(name + " has left the game.");
					}
					break;
			}
		}
	}

	public synchronized void onReconnected()
	{
		// A host loss already taken stays lost.
		if (!this.hostLossHandled)
		{
			// Restarts the wait clock, but leaves the starving flag as it is.
			this.hostLost = false;
			this.hostLostReason = "";
		}
		this.lastFedAt = this.clock.getAsLong();
	}

	public synchronized void onReconnecting()
	{
		this.starving = true;
	}

	public synchronized void onResync(final int status, final int tick)
	{
		// Status 2 ends resync for good and clears host loss and migration; window() shows only
		// cannotSync from then on. Every other status sets a restart request that takeRestart()
		// consumes.
		if (status == 2)
		{
			this.gaveUp = true;
			this.hostLost = false;
			this.migrating = false;
		}
		else
		{
			this.restart = true;
		}
	}

	/** Chat from observers and other watchers. */
	public synchronized void onWatcherChat(final int from, final int channel, final String text)
	{
		final ParticipantInfo sender = this.setup.participant(from);
		// Only watchers (roles 1 and 2) are queued; own chat and chat arriving during catch-up are
		// dropped.
		if (sender == null || from == this.me || this.catchingUp
			|| (sender.role != 2 && sender.role != 1))
		{
			return;
		}
		this.chats.add(new WatcherChat(sender.name, channel, text));
	}

	public synchronized WatcherChat pollChat()
	{
		return this.chats.poll();
	}

	public synchronized String pollMessage()
	{
		return this.messages.poll();
	}

	public synchronized int presenceOf(final int participant)
	{
		final Integer presence = this.presence.get(participant);
		// Unknown participants read as 3, the same as having left.
		return presence == null ? 3 : presence.intValue();
	}

	public synchronized void setCatchUp(final boolean active, final int tick, final long steps)
	{
		// Turning catch-up off leaves the wait clock alone, so a starving wait may show right
		// after catch-up ends.
		this.catchingUp = active;
		this.catchTick = tick;
		this.catchSteps = steps;
		if (active)
		{
			// Catching up counts as being fed.
			this.lastFedAt = this.clock.getAsLong();
			this.starving = false;
		}
	}

	public synchronized void starved()
	{
		this.starving = true;
	}

	/** The lost host, reported once; -1 otherwise. */
	public int takeHostLoss()
	{
		synchronized (this)
		{
			// Returns the host that was current when the loss was taken; a second call gives -1
			// until onHostChanged() resets the flag.
			if (!this.hostLost || this.hostLossHandled)
			{
				return -1;
			}
			this.hostLossHandled = true;
			return this.currentHost;
		}
	}

	/** Whether a restart was requested, clearing the request. */
	public synchronized boolean takeRestart()
	{
		final boolean restart = this.restart;
		this.restart = false;
		return restart;
	}

	public synchronized boolean usesKeyboardAndMouse(final int recipient)
	{
		for (final ParticipantInfo player : this.setup.participants)
		{
			// The first participant whose slot equals the recipient decides; an unmatched slot
			// gives false.
			if (player.slot == recipient)
			{
				final Integer scheme = this.controlSchemes.get(player.id);
				return scheme != null && scheme.intValue() == 1;
			}
		}
		return false;
	}

	/** What the window should be showing now; null when nothing is wrong. */
	public synchronized Window window()
	{
		// States take precedence in this order: gave up, catching up, host lost, migrating, then
		// lag or starving rows, then loading, then absent-only claim, and otherwise null.
		final long now = this.clock.getAsLong();
		if (this.gaveUp)
		{
			final Window none = new Window(Collections.<Row>emptyList(), false, false, -1, -1);
			none.cannotSync = true;
			return none;
		}
		if (this.catchingUp)
		{
			// Catch-up progress only, nothing to vote on.
			return new Window(Collections.<Row>emptyList(), false, false, -1, -1,
				LanRejoin.percent(this.catchTick, this.catchSteps),
				LanRejoin.clock(this.catchTick) + " / " + LanRejoin.clock(this.catchSteps));
		}
		if (this.hostLost)
		{
			return new Window(Collections.<Row>emptyList(), true, false, -1, -1);
		}
		if (this.migrating)
		{
			return new Window(Collections.<Row>emptyList(), false, false, -1, -1, -1, "", true);
		}

		final List<Row> rows = new ArrayList<>();
		if (this.lagging)
		{
			// Adds the time since the lag report arrived, so waits keep growing between reports:
			// 4000 ms reported and 1500 ms local gives 5500.
			final long localLag = now - this.lagReceivedAt;
			for (final LanData.LagEntry entry : this.lag)
			{
				final ParticipantInfo player = this.setup.participant(entry.participant);
				if (player != null)
				{
					rows.add(new Row(entry.participant, player.name, colorOf(player), entry.reason,
						entry.waitedMs + localLag));
				}
			}
		}
		else if (this.starving && now - this.lastFedAt >= this.timings.lagAfterMs)
		{
			// Turns stopped with no lag report: wait on the host.
			final ParticipantInfo me = this.setup.participant(this.currentHost);
			// The starving row names the current host, with reason 0 and the time since the last
			// fed turn.
			if (me != null)
			{
				rows.add(new Row(me.id, me.name, colorOf(me), 0, now - this.lastFedAt));
			}
		}
		if (rows.isEmpty())
		{
			// Loading rows are shown only when no lag or starving rows exist.
			final List<Row> loading = loadingRows();
			if (!loading.isEmpty())
			{
				final Window window = new Window(loading, false, false, -1, -1);
				window.loading = true;
				return window;
			}
			// With no rows, only absent opponents count; the window offers a claim now (0) and no
			// continue (-1).
			if (claimableAbsent())
			{
				return new Window(rows, false, true, -1, 0);
			}
			return null;
		}

		// The continue countdown runs from the longest wait among all rows.
		long longest = 0;
		for (final Row row : rows)
		{
			longest = Math.max(longest, row.waitedMs);
		}
		boolean waitedFor = waitedFor(rows, this.me);
		// Only a player who is not being waited for may continue.
		final int continueIn = waitedFor || !isPlayer(this.me) ? -1
			: seconds(this.timings.continueAfterMs - longest);
		final int claimIn;
		// The local player cannot claim while it is being waited for itself, or while an opponent
		// is still present and not waited for.
		if (waitedFor || !opponentsGone(rows))
		{
			claimIn = -1;
		}
		else
		{
			claimIn = 0;
			long liveFoe = Long.MAX_VALUE;
			boolean anyFoe = false;
			for (final Row waited : rows)
			{
				if (isOpponent(waited.participant))
				{
					liveFoe = Math.min(liveFoe, waited.waitedMs);
					anyFoe = true;
				}
			}
			// The claim clock runs from the shortest wait on an opponent.
			if (anyFoe)
			{
				// With claimAfterMs of 30000 and the shortest opponent wait at 28500, this gives
				// seconds(1500), which is 2.
				return new Window(rows, false, false, continueIn, seconds(this.timings.claimAfterMs - liveFoe));
			}
		}
		// When gone opponents are only absent and none are in the rows, claimIn stays 0 and the
		// claim is offered at once.
		return new Window(rows, false, false, continueIn, claimIn);
	}

	/**
	 * Reports presence with a notice on leave.
	 */
	public synchronized void onPresence(final int participant, final int presence)
	{
		onPresence(participant, presence, false);
	}

	/** Sends the local player's votes. */
	public interface Actions
	{
		void vote(int kind);
	}

	/**
	 * One waited-for participant in the window; reason is copied from the lag entry, or 0 for
	 * starving and loading rows.
	 */
	public static final class Row
	{
		public final int color;
		public final long waitedMs;
		/** Reported load progress, or -1 when this row is not about loading. */
		public final int loadPercent;
		public final String name;
		public final int participant;
		public final int reason;

		public Row(final int participant, final String name, final int color, final int reason,
			final long waitedMs)
		{
			this(participant, name, color, reason, waitedMs, -1);
		}

		public Row(final int participant, final String name, final int color, final int reason,
			final long waitedMs, final int loadPercent)
		{
			this.participant = participant;
			this.name = name;
			this.color = color;
			this.reason = reason;
			this.waitedMs = waitedMs;
			this.loadPercent = loadPercent;
		}
	}

	/** How long a load progress report stays current. */
	static final long LOAD_REPORT_FRESH_MS = 30000L;

	/**
	 * A snapshot for the UI; loading and cannotSync are set after construction, and a countdown of
	 * -1 means that action is not offered.
	 */
	public static final class Window
	{
		/** Resync was given up. */
		public boolean cannotSync;
		/** The rows are participants still loading. */
		public boolean loading;
		/** Host migration is in progress. */
		public final boolean migrating;
		/** -1 when not catching up. */
		public final int rejoinPercent;
		/** Catch-up position, already formatted. */
		public final String rejoinTime;
		/** Only absent players, nobody being waited for. */
		public final boolean absentOnly;
		public final int claimInSeconds;
		public final int continueInSeconds;
		public final List<Row> rows;

		/** The host link was lost. */
		public final boolean hostLost;

		public Window(final List<Row> rows, final boolean hostLost, final boolean absentOnly, final int continueInSeconds,
			final int claimInSeconds)
		{
			this(rows, hostLost, absentOnly, continueInSeconds, claimInSeconds, -1, "");
		}

		public Window(final List<Row> rows, final boolean hostLost, final boolean absentOnly, final int continueInSeconds,
			final int claimInSeconds, final int rejoinPercent, final String rejoinTime)
		{
			this(rows, hostLost, absentOnly, continueInSeconds, claimInSeconds, rejoinPercent, rejoinTime, false);
		}

		public Window(final List<Row> rows, final boolean hostLost, final boolean absentOnly, final int continueInSeconds,
			final int claimInSeconds, final int rejoinPercent, final String rejoinTime, final boolean migrating)
		{
			this.migrating = migrating;
			this.rejoinPercent = rejoinPercent;
			this.rejoinTime = rejoinTime;
			this.rows = rows;
			this.hostLost = hostLost;
			this.absentOnly = absentOnly;
			this.continueInSeconds = continueInSeconds;
			this.claimInSeconds = claimInSeconds;
		}

		/**
		 * Offered only once the claim countdown has reached exactly 0.
		 */
		public boolean canClaim()
		{
			return this.claimInSeconds == 0;
		}

		public boolean canContinue()
		{
			return this.continueInSeconds == 0;
		}
	}
}
