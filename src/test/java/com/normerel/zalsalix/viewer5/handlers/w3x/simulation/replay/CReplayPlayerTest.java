/*
 * Records a six-step game into an in-memory replay, then plays it back into a fresh simulation to
 * check that the replay reproduces the same state or reports where it drifts. record drives the
 * live game in a fixed order each turn: update, then the recorder's afterStep, then commands
 * issued through a CPlayerCommandRecorder. play wraps each update of the watched game in
 * beforeStep and afterStep until canStep is false. The recorder and the replay player share
 * CHECKSUM, so both sides compute the same number. The last test checks that a point order through
 * a player's order executor moves only a unit that player owns.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.function.ToIntFunction;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityMove;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderExecutor;

public class CReplayPlayerTest {
	/** What player 1 got and whether player 0 allied with it. */
	private static final ToIntFunction<CSimulation> CHECKSUM = s -> s.getPlayer(1).getGold()
			+ (s.getPlayer(0).hasAlliance(1, CAllianceType.PASSIVE) ? 1000 : 0);

	private static CSimulation game(final int gold) {
		final CSimulation game = new CSimulation(new DataTable(null), new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		game.getPlayer(0).setGold(gold);
		return game;
	}

	/** A game of 6 steps: player 0 sends 200 gold after step 2 and allies after step 3. */
	private static CReplay record() throws IOException {
		final CSimulation live = game(500);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 2 makes the recorder sample a checksum every second step, so six steps give
		// checksums at 2, 4 and 6, which is the 3/3 in the report.
		final CReplayRecorder recorder = new CReplayRecorder(live, new CReplayWriter(out, CReplayHeader.of("1.0",
				"abc", false, "Maps\\a.w3x", 7, 1234L, 9, 5L, 1337, 0, 1f, new War3MapConfig(2), 2, null)), 2,
				CHECKSUM);
		final CPlayerCommandRecorder player = new CPlayerCommandRecorder(live, 0, new CPlayerUnitOrderExecutor(live, 0));
		for (int i = 0; i < 6; i++) {
			live.update();
			recorder.afterStep();
			// As in a local game, commands are applied after the step was recorded.
			if (live.getGameTurnTick() == 2) {
				player.transferResources(1, 200, 0);
			}
			else if (live.getGameTurnTick() == 3) {
				player.setAlliance(1, CAllianceType.PASSIVE.ordinal(), true);
			}
		}
		// Shows that the transfer took effect in the live game: 500 - 200 = 300.
		assertEquals(300, live.getPlayer(0).getGold());
		// The replay reads back as complete (complete=true in the report) only after finish has
		// run.
		recorder.finish();
		// Reads back the bytes just written, so playback goes through both the writer and the
		// reader.
		return CReplay.read(new ByteArrayInputStream(out.toByteArray()));
	}

	private static CReplayPlayer play(final CReplay replay, final CSimulation watched) {
		final CReplayPlayer player = new CReplayPlayer(replay, watched, CHECKSUM);
		// beforeStep and afterStep bracket every update in the same order; canStep ends the loop
		// once the recorded steps run out, six here.
		while (player.canStep()) {
			player.beforeStep();
			watched.update();
			player.afterStep();
		}
		return player;
	}

	@Test
	public void aRecordedGamePlaysBackWithoutDesync() throws IOException {
		final CSimulation watched = game(500);
		final CReplayPlayer player = play(record(), watched);
		// desyncStep -1 and desyncs 0 mean every recorded checksum matched; both commands were
		// applied and all three checksums were compared.
		assertEquals("result=OK steps=6 lastStep=6 complete=true commands=2/2 checksums=3/3 desyncStep=-1 desyncs=0",
				player.report());
		assertEquals(200, watched.getPlayer(1).getGold());
		assertTrue(watched.getPlayer(0).hasAlliance(1, CAllianceType.PASSIVE));
	}

	@Test
	public void aGameThatDrawsApartCountsEachDesync() throws IOException {
		// With 100 gold, the transfer gives only 100: every checksum from step 4 on differs.
		final CSimulation watched = game(100);
		final CReplayPlayer player = play(record(), watched);
		// Step 4 recorded 1200, but the watched game has 100 + 1000 = 1100, and step 6 differs in
		// the same way, so there are two desyncs and the first is at tick 4; step 2 still matches
		// at 0.
		assertEquals(2, player.getDesyncCount());
		assertEquals(4, player.getDesyncTick());
		assertEquals(100, watched.getPlayer(1).getGold());
	}

	@Test
	public void aPlayersPointOrderMovesOnlyItsOwnUnit() {
		final DataTable units = new DataTable(null);
		final Element footman = new Element("hfoo", units);
		footman.setField("HP", "420");
		footman.setField("spd", "270");
		footman.setField("movetp", "foot");
		units.put("hfoo", footman);
		final CSimulation game = new CSimulation(units, new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		// Both units have the same type: own at (100, 100) belongs to player 0 and other at (300,
		// 100) to player 1, both facing 0.
		final CUnit own = game.createUnitSimple(War3ID.fromString("hfoo"), 0, 100, 100, 0);
		final CUnit other = game.createUnitSimple(War3ID.fromString("hfoo"), 1, 300, 100, 0);
		final CPlayerCommandRecorder player = new CPlayerCommandRecorder(game, 0, new CPlayerUnitOrderExecutor(game, 0));
		for (final CUnit unit : new CUnit[] { own, other }) {
			// Player 0 issues the identical move order to both units; the target (400, 500) is 300
			// across and 400 up from own, a distance of 500.
			player.issuePointOrder(unit.getHandleId(), unit.getFirstAbilityOfType(CAbilityMove.class).getHandleId(),
					851986, 400, 500, false);
		}
		// 500 units at 270 a second (13.5 a turn) take 38 turns.
		for (int i = 0; i < 38; i++) {
			game.update();
		}
		assertEquals(400, own.getX(), 0.001f);
		assertEquals(500, own.getY(), 0.001f);
		// Player 1's unit stayed put and holds no order, so the order player 0 issued for it had
		// no effect.
		assertEquals(300, other.getX(), 0.001f);
		assertNull(other.getCurrentOrder());
	}
}
