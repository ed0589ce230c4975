/*
 * Paces a LAN game's simulation in lockstep, allowing it to run only up to the last tick covered
 * by the turns received so far. The simulation loop calls getLatestCompletedTurn to learn how far
 * it may run. Each call pulls turns from Turns and applies their commands and presence changes to
 * the Game, then widens allowedUntil by each turn's step count. turnCompleted and whilePaused
 * report back through Turns: processed turns, checksums, pause changes and catch-up progress. A
 * LanPlay, when set, also drives the host-loss grace period and restarts.
 */
package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.networking.GameTurnManager;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.replay.ReplayRecording;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ChecksumSteps;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;
import java.util.function.ToIntFunction;

import net.zalsalix.lan.client.ChecksumReport;
import net.zalsalix.lan.client.ClientTask;
import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.client.StatusAction;
import net.zalsalix.lan.host.CountdownEvent;
import net.zalsalix.lan.protocol.LanData.CmdEntry;
import net.zalsalix.lan.protocol.LanData.ParticipantInfo;
import net.zalsalix.lan.protocol.LanData.PresenceEntry;
import net.zalsalix.lan.protocol.LanData.TurnData;
import net.zalsalix.lan.protocol.LanMessages.AppState;

/**
 * The simulation's `GameTurnManager` for a LAN game: the simulation may only
 * run as far as the turns received so far allow.
 */
public final class LockstepTurnManager implements GameTurnManager {
	/** Turns applied per frame while the simulation is paused. */
	private static final int      MAX_TURNS_PER_PAUSED_FRAME = 64;
	/** Turns applied per paused frame while catching up. */
	private static final int      MAX_TURNS_PER_CATCH_UP_FRAME = 4096;
	/** Steps the game keeps running after the host was lost. */
	private static final int      OFFLINE_GRACE_STEPS = 40;
	/**
	 * Set once the game ended or a restart began, so turns.leave() is sent at most once and never
	 * for a torn-down game.
	 */
	private boolean            leaving;
	/** Steps left to keep the game running for a lost host. */
	private int                offlineSteps   = 0;
	/** A restart was requested and started. */
	private boolean            restarting     = false;
	/**
	 * Last pause state sent through turns.simPaused; a report goes out only when the state
	 * changes.
	 */
	private boolean            pauseReported;
	private Runnable           pausedListener;
	private ReplayRecording      recording;
	private Runnable           restarter;
	private IntConsumer        tickListener;
	/** How many turns have been applied. */
	private int                turnsApplied     = 0;
	/**
	 * True while a catch-up is running, so the frame where it stops can clear the catch-up display
	 * and resend the pause state.
	 */
	private boolean            wasCatchingUp  = false;
	/** The last tick the simulation may run to. */
	private int                allowedUntil    = -1;

	private CSimulation        simulation;
	/** Checksum cached for {@link #checksumTick}. */
	private int                checksumValue;
	/**
	 * Tick the cached checksum belongs to; starting at -1 makes the first call at any tick from 0
	 * compute it.
	 */
	private int                checksumTick     = -1;
	/** Number of the last turn applied. */
	private int                lastTurnNumber   = -1;
	private final int          checksumInterval;

	private final Turns        turns;
	private final Game         game;
	private LanPlay            play;
	private War3MapViewer      viewer;
	private final ChecksumSteps      checksumSteps;

	/** Where turns come from and where reports about them go. */
	public interface Turns {
		/**
		 * Defaults describe a source that never catches up and has received nothing.
		 */
		default long     catchUpSteps()                           {
			return 0L;
		}

		default int      catchUpTotal()                           {
			return 0;
		}

		default boolean  catchingUp()                             {
			return false;
		}

		default void     caughtUp()                               {}

		default int      received()                               {
			return -1;
		}

		default void     simPaused(boolean paused)                {}

		TurnData poll();

		void     processed(int lastTurn);
		void     checksum(int tick, int checksum);

		void     leave();
	}

	/** The game the turns are applied to. */
	public interface Game {
		/**
		 * A null result makes the constructor build whole-state checksums instead.
		 */
		default ChecksumSteps checksumSteps(final int checksumInterval) {
			return null;
		}

		/** Whether the script reacts to this participant leaving. */
		default boolean  scriptAnnouncesLeaving(int n) {
			return false;
		}

		/** Whether the simulation is paused. */
		default boolean  simPaused() {
			return false;
		}

		int              checksum();

		boolean          ended();

		/** The order listener of a slot, or null. */
		CPlayerUnitOrderListener player(int slot);

		/** The slot of a participant, or -1. */
		int              slotOf(int participant);

		int              tick();
	}

	/**
	 * Only this constructor sets simulation, viewer and play. With the other one they stay null,
	 * so fast-forwarding, presence and host-loss handling, and restarts are skipped until setPlay
	 * is called.
	 */
	public LockstepTurnManager(final War3MapViewer viewer, final LanClient client, final LanGameStart start) {
		this(new ClientTurns(client), new ViewerGame(viewer, start), start.checksumInterval());
		this.simulation = viewer.simulation;
		this.viewer = viewer;
		this.play = start.play();
	}

	public LockstepTurnManager(final Turns turns, final Game game, final int checksumInterval) {
		this.turns = turns;
		this.game = game;
		this.checksumInterval = checksumInterval;
		final ChecksumSteps checksumSteps2 = game.checksumSteps(checksumInterval);
		// Fallback: every tick that is a multiple of checksumInterval reports the full checksum of
		// that tick. With an interval of 50, ticks 0, 50 and 100 are reported.
		if (checksumSteps2 == null) {
			// Whole checksum every checksumInterval ticks
			this.checksumSteps = new ChecksumSteps() {
				@Override
				public boolean afterStep(final CSimulation simulation) {
					return game.tick() % LockstepTurnManager.this.checksumInterval == 0;
				}

				@Override
				public int startTick() {
					return game.tick();
				}

				@Override
				public int value() {
					return LockstepTurnManager.this.checksum();
				}
			};
		}
		else {
			this.checksumSteps = checksumSteps2;
		}
	}

	private static final class ClientTurns implements Turns {
		private final LanClient client;

		/**
		 * Clears the client's hold and resync markers, so turns flow from the start.
		 */
		public ClientTurns(final LanClient client) {
			this.client = client;
			client.held = false;
			client.resyncKind = -1;
			client.resyncTick = -1;
		}

		@Override
		public long catchUpSteps() {
			// Reports the larger of the target and the steps done so far.
			return Math.max(this.client.catchUpTarget, this.client.catchUpSteps);
		}

		@Override
		public int catchUpTotal() {
			return this.client.catchUpTotal;
		}

		@Override
		public boolean catchingUp() {
			return this.client.catchingUp;
		}

		@Override
		public void caughtUp() {
			this.client.loop.run(new ClientTask(this.client, (byte) 7));
		}

		@Override
		public void checksum(final int tick, final int checksum) {
			this.client.loop.run(new ChecksumReport(this.client, tick, checksum));
		}

		@Override
		public void leave() {
			this.client.leave(0);
		}

		@Override
		public TurnData poll() {
			// While the client holds turns, none are handed out, and the caller acts as if none
			// arrived.
			if (this.client.held) {
				return null;
			}
			final TurnData data = this.client.turns.poll();
			if (data != null) {
				this.client.polled = true;
			}
			return data;
		}

		/** While catching up, only every 16th turn and the last received one are reported. */
		@Override
		public void processed(final int lastTurn) {
			// For example, with 100 turns received, turn 35 is skipped, while 32 and 100 are sent.
			if (this.client.catchingUp && (lastTurn & 0xF) != 0 && lastTurn < this.client.lastTurn) {
				return;
			}
			this.client.loop.run(new CountdownEvent(this.client, lastTurn, (byte) 2));
		}

		@Override
		public int received() {
			return this.client.lastTurn;
		}

		@Override
		public void simPaused(final boolean paused) {
			this.client.loop.run(new StatusAction(this.client, paused, (byte) 1));
			// 2 announces a paused simulation, 3 a running one.
			final int state = paused ? 2 : 3;
			this.client.send(new AppState(state));
		}
	}

	private static final class ViewerGame implements Game {
		/**
		 * One listener per slot, created on first use and reused, so each slot's commands pass
		 * through the same recorder.
		 */
		private final Map<Integer, CPlayerUnitOrderListener> appliers = new HashMap<>();
		private final War3MapViewer viewer;
		private final CSimulation simulation;
		private final LanGameStart start;

		public ViewerGame(final War3MapViewer viewer, final LanGameStart start) {
			this.viewer = viewer;
			this.simulation = viewer.simulation;
			this.start = start;
		}

		@Override
		public int checksum() {
			return SimulationChecksum.compute(this.simulation);
		}

		@Override
		public ChecksumSteps checksumSteps(final int checksumInterval) {
			return SimulationChecksum.sliced(checksumInterval);
		}

		@Override
		public boolean ended() {
			return this.viewer.isGameEnded();
		}

		@Override
		public CPlayerUnitOrderListener player(final int slot) {
			// slots from 32 on are sent as the watched slot
			final int s = slot >= 32 ? this.start.watchSlot() : slot;
			// Slots outside the game's player range get no listener, and apply() drops their
			// commands.
			if (s < 0 || s >= this.simulation.getGameData().getMaxPlayers()) {
				return null;
			}
			CPlayerUnitOrderListener applier = this.appliers.get(s);
			if (applier == null) {
				applier = new CPlayerCommandRecorder(this.simulation, s, new CPlayerUnitOrderExecutor(this.simulation, s));
				this.appliers.put(s, applier);
			}
			return applier;
		}

		@Override
		public boolean scriptAnnouncesLeaving(final int n) {
			final int slot = slotOf(n);
			if (slot < 0 || slot >= this.simulation.getGameData().getMaxPlayers()) {
				return false;
			}
			final CPlayer player = this.simulation.getPlayer(slot);
			// True only for a player not yet removed whose script registered a leave event.
			return player.getRemovedResult() == null
					&& player.hasPlayerEvents(JassGameEventsWar3.EVENT_PLAYER_LEAVE);
		}

		@Override
		public boolean simPaused() {
			return this.viewer.isGamePaused(War3MapViewer.PauseSource.PLAYER)
					|| this.viewer.isGamePaused(War3MapViewer.PauseSource.SCRIPT);
		}

		@Override
		public int slotOf(final int n) {
			final ParticipantInfo info = this.start.setup().participant(n);
			// A slot of 255 marks a participant without a slot, as does an unknown participant.
			return info == null || info.slot == 255 ? -1 : info.slot;
		}

		@Override
		public int tick() {
			return this.simulation.getGameTurnTick();
		}
	}

	void apply(final TurnData turn) {
		// Each command is decoded straight into its slot's listener. A malformed command is logged
		// and skipped, and the rest of the turn still applies.
		for (final CmdEntry cmd : turn.cmds) {
			final CPlayerUnitOrderListener player = this.game.player(cmd.slot);
			if (player == null) {
				continue;
			}
			try {
				CPlayerCommandCodec.decode(cmd.bytes, player);
			}
			catch (final IllegalArgumentException e) {
				Log.error("LAN: broken command of slot " + cmd.slot + " in turn " + turn.n + ": " + e.getMessage());
			}
		}
		for (final PresenceEntry p : turn.presence) {
			if (this.play != null) {
				// State 3 means the participant left. The script flag is computed before leave()
				// runs for that participant.
				final boolean scripted = p.state == 3 && this.game.scriptAnnouncesLeaving(p.participant);
				this.play.onPresence(p.participant, p.state, scripted);
			}
			if (p.state == 3) {
				leave(p.participant);
			}
		}
	}

	void applyTurn(final TurnData data) {
		apply(data);
		// The new window starts at the earlier of allowedUntil and the tick before the current
		// one. For example, allowedUntil -1 at tick 0 with 3 steps gives max(-1, -1) + 3 = 2,
		// allowing ticks 0 to 2. allowedUntil 5 at tick 10 with 3 steps gives 9 + 3 = 12.
		this.allowedUntil = Math.max(this.allowedUntil, this.game.tick() - 1) + data.steps;
		this.turnsApplied++;
		this.lastTurnNumber = data.n;
		if (data.steps == 0) {
			this.turns.processed(data.n); // a turn without steps is done at once
		}
		if (this.play != null) {
			this.play.fed();
		}
		reportPause();
	}

	private void armCatchUp() {
		// Fast-forwards without limit only while catching up, not already fast-forwarding and not
		// paused.
		if (this.viewer != null && this.turns.catchingUp() && !this.viewer.isFastForwarding()
				&& !this.game.simPaused()) {
			this.viewer.fastForwardTo(Integer.MAX_VALUE, null);
		}
	}

	private void checkCaughtUp() {
		if (!this.turns.catchingUp()) {
			if (this.wasCatchingUp) {
				this.wasCatchingUp = false;
				if (this.play != null) {
					this.play.setCatchUp(false, 0, 0L);
				}
				// After this reset, the next report goes out only if the simulation is paused now.
				this.pauseReported = false; // pauses were not reported while catching up
				reportPause();
			}
			return;
		}
		this.wasCatchingUp = true;
		final int tick = this.game.tick();
		// Progress updates are throttled by LanRejoin.progressDue.
		if (this.play != null && LanRejoin.progressDue(tick)) {
			this.play.setCatchUp(true, tick, this.turns.catchUpSteps());
		}
		if (LanRejoin.caughtUp(this.lastTurnNumber, this.turns.catchUpTotal(), this.turns.received(), tick,
				this.allowedUntil)) {
			// Processed reports were thinned during catch-up, so the last applied turn is reported
			// once before signalling that catch-up is done.
			if (this.lastTurnNumber >= 0) {
				this.turns.processed(this.lastTurnNumber);
			}
			this.turns.caughtUp();
		}
	}

	private void checkHostLoss() {
		// A participant number of 0 or more marks a lost host. It is handled like a state-3
		// presence entry, and OFFLINE_GRACE_STEPS further ticks are allowed without turns.
		final int participant = this.play.takeHostLoss();
		if (participant >= 0) {
			this.play.onPresence(participant, 3, this.game.scriptAnnouncesLeaving(participant));
			leave(participant);
			this.offlineSteps = OFFLINE_GRACE_STEPS;
		}
	}

	private int checksum() {
		final int tick = this.game.tick();
		// Caches one checksum per tick, so the fallback checksum steps and checksumFunction share
		// a single computation.
		if (tick != this.checksumTick) {
			this.checksumValue = this.game.checksum();
			this.checksumTick = tick;
		}
		return this.checksumValue;
	}

	private void leave(final int participant) {
		final int slot = this.game.slotOf(participant);
		// A participant without a slot, or with a slot that has no listener, is ignored.
		final CPlayerUnitOrderListener player = slot < 0 ? null : this.game.player(slot);
		if (player != null) {
			player.leaveGame();
		}
	}

	private void reportPause() {
		// never while catching up
		if (!this.turns.catchingUp()) {
			final boolean paused = this.game.simPaused();
			if (paused != this.pauseReported) {
				this.pauseReported = paused;
				this.turns.simPaused(paused);
			}
		}
	}

	private boolean restartRequested() {
		// Once a restart started, this stays true, so the restarter runs only once.
		if (this.restarting) {
			return true;
		}
		if (this.play == null || this.restarter == null || !this.play.takeRestart()) {
			return false;
		}
		this.restarting = true;
		this.leaving = true;
		this.restarter.run();
		return true;
	}

	public void catchUp() {
		if (this.viewer == null || this.viewer.isGameEnded()) {
			return;
		}
		// Runs to the end of what turns allow, because getLatestCompletedTurn stops the
		// fast-forward at allowedUntil.
		this.viewer.fastForwardTo(Integer.MAX_VALUE, null);
	}

	public ToIntFunction<CSimulation> checksumFunction() {
		// Ignores the simulation argument and returns the checksum cached for the current tick.
		return s -> checksum();
	}

	public ChecksumSteps checksumSteps() {
		return this.checksumSteps;
	}

	@Override
	public void framesSkipped(final float frames) {
	}

	public boolean gameEnded() {
		return this.game.ended();
	}

	@Override
	public int getLatestCompletedTurn() {
		final int tick = this.game.tick();
		// During a restart the window no longer grows, so the old game stops where its applied
		// turns end.
		if (restartRequested()) {
			return this.allowedUntil;
		}
		armCatchUp();
		// Turns are applied until the current tick is covered. A turn with 0 steps only applies
		// its commands and the loop goes on to poll the next.
		while (tick > this.allowedUntil) {
			final TurnData data = this.turns.poll();
			if (data == null) {
				checkCaughtUp();
				if (this.play != null) {
					this.play.starved();
					checkHostLoss();
				}
				// keep the game running for a while after the host was lost
				if (this.offlineSteps > 0) {
					this.offlineSteps--;
					this.allowedUntil = tick;
				}
				return this.allowedUntil;
			}
			applyTurn(data);
		}
		return this.allowedUntil;
	}

	public LanPlay play() {
		return this.play;
	}

	public void setPausedListener(final Runnable pausedListener) {
		this.pausedListener = pausedListener;
	}

	public void setPlay(final LanPlay play) {
		this.play = play;
	}

	public void setRecording(final ReplayRecording recording) {
		this.recording = recording;
	}

	public void setRestarter(final Runnable restarter) {
		this.restarter = restarter;
	}

	public void setTickListener(final IntConsumer tickListener) {
		this.tickListener = tickListener;
	}

	public CSimulation simulation() {
		return this.simulation;
	}

	@Override
	public void turnCompleted(final int turn) {
		// The steps left to a game torn down for a restart report nothing: the client plays the
		// game again.
		if (this.restarting) {
			return;
		}
		// Runs after every step, so catch-up can end on the step that reaches the target.
		checkCaughtUp();
		if (this.recording != null) {
			this.recording.afterStep();
		}
		// Only checksumSteps decides whether this step completes a checksum. The reported tick is
		// the one the checksum started at, not the current one.
		if (this.checksumSteps.afterStep(this.simulation)) {
			this.turns.checksum(this.checksumSteps.startTick(), this.checksumSteps.value());
		}
		// the last step allowed by the applied turns is done
		if (turn == this.allowedUntil + 1) {
			this.turns.processed(this.lastTurnNumber);
		}
		reportPause();
		if (this.tickListener != null) {
			this.tickListener.accept(turn);
		}
		// A game that ends by itself makes this client leave once.
		if (this.game.ended() && !this.leaving) {
			this.leaving = true;
			this.turns.leave();
		}
	}

	public int turnsApplied() {
		return this.turnsApplied;
	}

	@Override
	public void whilePaused() {
		// A restart request is checked here as well, so it is handled even while the simulation is
		// paused.
		if (restartRequested()) {
			return;
		}
		checkCaughtUp();
		if (this.play != null) {
			this.play.idle();
			checkHostLoss();
		}
		if (this.pausedListener != null) {
			this.pausedListener.run();
		}
		// apply turns while paused, up to the turn that unpauses the simulation
		final int limit = turns.catchingUp() ? MAX_TURNS_PER_CATCH_UP_FRAME : MAX_TURNS_PER_PAUSED_FRAME;
		// The loop stops at MAX_TURNS_PER_PAUSED_FRAME turns, or at MAX_TURNS_PER_CATCH_UP_FRAME
		// while catching up. It also stops once a turn unpauses the simulation or no turn is
		// waiting. Turns after the unpause are left for getLatestCompletedTurn.
		for (int n = 0; n < limit && this.game.simPaused(); n++) {
			final TurnData data = this.turns.poll();
			if (data == null) {
				break;
			}
			applyTurn(data);
		}
		reportPause();
	}

}
