package net.zalsalix.lan.host;


import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.zalsalix.lan.protocol.LanData;
import net.zalsalix.lan.protocol.LanMessages;
import net.zalsalix.lan.protocol.LanProtocolException;
import net.zalsalix.lan.transport.LanLoop;
import net.zalsalix.lan.transport.LanLog;

/** Timer and loop tasks of the host; the kind selects the body. */
public final class HostMigrationTask implements Runnable {
	public final byte kind;
	public final LanHost owner;

	public HostMigrationTask(final LanHost owner, final byte kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public void run() {
		switch (this.kind) {
		case 0:
			this.owner.closeOnLoop();
			break;
		case 1: {
			this.owner.migrationTimer = null; // fired; nothing left to cancel
			this.owner.finishTakeover();
			break;
		}
		case 2:
			this.owner.closeOnLoop();
			break;
		case 3: {
			this.owner.countdownTimer = null;
			this.owner.countingDown = false;
			this.owner.beginLoading();
			break;
		}
		default: {
			final LanHost host = this.owner;
			host.turnTimer = null; // this firing; nothing left to cancel

			// Turns are built only while the game runs.
			if (host.state != 2)
				break;

			final long now = LanLoop.nowMs();
			final int turn = host.nextTurn;

			// A player too far behind stalls the game: no turn is built and
			// the next tick comes soon.
			boolean someoneLags = false;
			for (final LanHost.Participant p : host.participants.values())
				if (p.role == 0 && p.state == 0
						&& p.ackTurn < turn - host.setup.syncLimit) {
					someoneLags = true;
					if (host.stalledSince == 0)
						host.stalledSince = now;
					// Report the laggards once the stall lasts long enough, at
					// most once a second.
					if (now - host.stalledSince >= host.loop.timings.lagAfterMs
							&& now - host.lastLagBroadcast >= 1000) {
						host.lastLagBroadcast = now;
						host.lagActive = true;
						final ArrayList<LanData.LagEntry> entries = new ArrayList<>();
						// The stall length is clamped so that it fits an int.
						final int reported = (int) Math.min(Integer.MAX_VALUE, now - host.stalledSince);
						for (final LanHost.Participant laggard : host.participants.values())
							if (host.isLaggard(laggard))
								entries.add(new LanData.LagEntry(laggard.id,
										laggard.conn == null ? 2
												: laggard.appState == 1
														? 1
														: 0,
										reported));
						host.broadcast(new LanMessages.Lag(entries));
					}
					// While stalled, the game is checked again within at most 20 ms.
					host.nextTurnDue = now + Math.min(host.config.turnIntervalMs, 20);
					// The first laggard is enough to stall; the report itself covers every laggard
					// through isLaggard.
					break;
				}
			if (someoneLags) {
				if (host.state == 2)
					host.scheduleTurn();
				break;
			}

			// Build the batch under the per-slot and per-frame limits. A
			// command that does not fit waits for the next turn in its
			// original order, and its slot takes nothing more this turn.
			final ArrayDeque<LanData.CmdEntry> incoming = host.incoming;
			final ArrayList<LanData.CmdEntry> accepted = new ArrayList<>();
			final ArrayList<LanData.CmdEntry> deferred = new ArrayList<>();
			final HashMap<Integer, int[]> slotLoad = new HashMap<>();
			final ArrayList presence = host.pendingPresence;
			// The frame starts at 32 bytes of overhead plus 2 bytes for each presence record.
			int frameBytes = 32 + (presence.size() << 1);
			final HashSet<Integer> closed = new HashSet<>();
			while (!incoming.isEmpty()) {
				final LanData.CmdEntry command = incoming.poll();
				// Once a slot is closed, its later commands are deferred too, so they cannot
				// overtake the one that did not fit.
				if (closed.contains(command.slot)) {
					deferred.add(command);
					continue;
				}
				final int[] load = slotLoad.computeIfAbsent(command.slot, k -> new int[2]);
				// Each entry costs 7 bytes beyond its payload, so a 100-byte command counts as
				// 107.
				final int entryBytes = 7 + command.bytes.length;
				// The limits are 64 commands and 8192 payload bytes per slot, and 49152 bytes per
				// frame.
				if (load[0] >= 64
						|| load[1] + command.bytes.length > 8192
						|| frameBytes + entryBytes > 49152) {
					closed.add(command.slot);
					deferred.add(command);
					continue;
				}
				load[0]++;
				load[1] += command.bytes.length;
				frameBytes += entryBytes;
				accepted.add(command);
			}
			// The queue is empty at this point, so the deferred commands lead the next turn in
			// their original order.
			incoming.addAll(deferred);

			// Only the commands sent in this turn leave their sender's queue
			// count; deferred ones are still queued.
			for (final LanData.CmdEntry command : accepted) {
				final LanHost.Participant sender = host.participantInSlot(command.slot);
				if (sender != null && sender.queuedCommands > 0)
					sender.queuedCommands--;
			}

			// The turn carries the accepted commands and every pending
			// presence record.
			final int seq = host.nextTurn;
			// While paused, the turn carries no simulation steps.
			final short steps = host.simPausedBy.isEmpty() ? host.setup.turnSteps : 0;
			final LanData.TurnData data = new LanData.TurnData(seq, steps, accepted, new ArrayList<>(presence));
			// The presence records were copied into the turn above, so clearing them does not
			// empty the turn.
			host.pendingPresence.clear();

			boolean archived = true;
			try {
				host.archive.append(data);
			} catch (final LanProtocolException e) {
				// A turn that cannot be archived ends the game.
				LanLog.warn("cannot archive turn", e);
				if (host.turnTimer != null) {
					host.turnTimer.cancelled = true;
					host.turnTimer = null;
				}
				host.broadcast(new LanMessages.GameEnd(0));
				host.state = 3;
				host.updateAnnouncement();
				archived = false;
			}

			if (archived) {
				// The turn number advances only for a turn that was archived.
				host.nextTurn++;
				host.broadcastTurn(new LanMessages.Turn(data));

				// End the game once no participant is left in a live state.
				final Iterator<LanHost.Participant> parts = host.participants.values()
						.iterator();
				boolean anyAlive = false;
				while (parts.hasNext()) {
					final LanHost.Participant p = parts.next();
					if (p.state == 0
							|| p.state == 2
							|| p.state == 1) {
						anyAlive = true;
						break;
					}
				}
				if (!anyAlive) {
					if (host.turnTimer != null) {
						host.turnTimer.cancelled = true;
						host.turnTimer = null;
					}
					host.broadcast(new LanMessages.GameEnd(0));
					host.state = 3;
					host.updateAnnouncement();
				}
			}

			// A built turn ends the lag report.
			if (host.lagActive) {
				host.lagActive = false;
				host.continueVotes.clear();
				host.broadcast(new LanMessages.LagEnd());
			}

			host.stalledSince = 0;
			// While paused, turns come no faster than every 100 ms.
			host.nextTurnDue += host.simPausedBy.isEmpty() ? host.config.turnIntervalMs
					: Math.max(host.config.turnIntervalMs, 100);
			// Recovery after a long stall: instead of a burst of catch-up
			// turns, compute from now on.
			if (now - host.nextTurnDue > host.config.turnIntervalMs * 2L)
				host.nextTurnDue = now + host.config.turnIntervalMs;

			if (host.state == 2)
				host.scheduleTurn();
			break;
		}
		}
	}
}
