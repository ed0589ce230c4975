/*
 * Drives the lockstep turn manager with two simulated machines in one thread. Each Side is both
 * the turn source and the game: it takes turns from its own queue and records the checksums it is
 * asked to report. Both sides get the same turns, one of which carries an encoded move order. They
 * must stay in step and report equal checksums until a unit on one side is moved by hand, after
 * which their checksums must differ.
 */
package com.normerel.zalsalix.lan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksum;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.SimulationChecksumTest;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import net.zalsalix.lan.protocol.LanData;

public class LockstepTurnManagerTest {
	/** One player's machine: its game, the turns it has received and the checksums it reported. */
	static final class Side implements LockstepTurnManager.Turns, LockstepTurnManager.Game {
		final CSimulation simulation = SimulationChecksumTest.game();
		final ArrayDeque<LanData.TurnData> received = new ArrayDeque<>();
		final Map<Integer, Integer> reported = new TreeMap<>();
		final LockstepTurnManager manager = new LockstepTurnManager(this, this, 4);

		@Override
		public LanData.TurnData poll() {
			return this.received.poll();
		}

		@Override
		public void processed(final int lastTurn) {
		}

		@Override
		public void checksum(final int tick, final int checksum) {
			this.reported.put(tick, checksum);
		}

		@Override
		public void leave() {
		}

		@Override
		public int checksum() {
			return SimulationChecksum.compute(this.simulation);
		}

		@Override
		public boolean ended() {
			return false;
		}

		@Override
		public CPlayerUnitOrderListener player(final int slot) {
			// Each slot's orders pass through a recorder wrapping the executor, so commands
			// decoded from a turn act on this side's own simulation.
			return new CPlayerCommandRecorder(this.simulation, slot, new CPlayerUnitOrderExecutor(this.simulation, slot));
		}

		@Override
		public int slotOf(final int participant) {
			return participant;
		}

		@Override
		public int tick() {
			return this.simulation.getGameTurnTick();
		}

		/** Runs the steps the turns received so far allow, as the map viewer does. */
		void play() {
			// Steps run while the manager's latest completed turn is at or beyond the current
			// tick; each update is followed by turnCompleted with the new tick.
			while (this.manager.getLatestCompletedTurn() >= this.simulation.getGameTurnTick()) {
				this.simulation.update();
				this.manager.turnCompleted(this.simulation.getGameTurnTick());
			}
		}
	}

	private static LanData.TurnData turn(final int n, final byte[] command) {
		final LanData.TurnData turn = new LanData.TurnData(n, 2, new ArrayList<>(), new ArrayList<>());
		if (command != null) {
			turn.cmds.add(new LanData.CmdEntry(0, 0, command));
		}
		return turn;
	}

	@Test
	public void twoPlayersRunTheSameTurnsUntilOneGameDrifts() {
		final Side a = new Side();
		final Side b = new Side();
		final CUnit footman = a.simulation.getUnits().get(0);
		final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
		// The footman's move ability takes the move order (851986) to 400, 300.
		encoder.issuePointOrder(footman.getHandleId(), footman.getFirstAbilityOfType(CAbilityMove.class).getHandleId(),
				851986, 400f, 300f, false);
		final byte[] move = encoder.take();
		// Both sides get turn n before either is offered the next one, so neither runs ahead.
		for (int n = 0; n < 10; n++) {
			for (final Side side : new Side[] { a, b }) {
				side.received.add(turn(n, n == 1 ? move : null));
				side.play();
			}
		}
		// Ten turns gave 20 steps, two per turn, and the footman has passed x 100 on its way
		// toward 400.
		assertEquals(20, a.simulation.getGameTurnTick());
		assertEquals(10, a.manager.turnsApplied());
		assertTrue(a.simulation.getUnits().get(0).getX() > 100);
		// Five checksums were reported over those 20 steps, and both sides reported the same ones.
		assertEquals(5, a.reported.size());
		assertEquals(a.reported, b.reported);
		// Moving a unit on b alone makes the two games drift apart.
		b.simulation.getUnits().get(1).setX(501);
		for (int n = 10; n < 12; n++) {
			for (final Side side : new Side[] { a, b }) {
				side.received.add(turn(n, null));
				side.play();
			}
		}
		// Every fourth step is reported: equal up to the drift, then no longer.
		assertEquals(a.reported.get(20), b.reported.get(20));
		assertNotEquals(a.reported.get(24), b.reported.get(24));
	}
}
