/*
 * Runs five steps with a recorder that samples a checksum every second step, issues one command at
 * step 3, then reads the bytes back to check what was stored. The checksum function is tick × 7,
 * so the stored values show exactly which ticks were sampled. Commands go through
 * CPlayerCommandRecorder into a CPlayerCommandCodec.Encoder, and the encoder's output is compared
 * with the bytes the replay holds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;

public class CReplayRecorderTest {
	@Test
	public void recordsTheCommandsAndChecksumsOfEachStep() throws IOException {
		final CSimulation game = new CSimulation(new DataTable(null), new DataTable(null), new DataTable(null),
				new Element("Misc", new DataTable(null)));
		final CReplayHeader header = CReplayHeader.of("1.0", "abc", false, "Maps\\a.w3x", 7, 1234L, 9, 5L, 1337, 0,
				1f, new War3MapConfig(2), 2, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With an interval of 2 over five steps, ticks 2 and 4 are sampled, giving 2 × 7 = 14 and
		// 4 × 7 = 28; tick 5 is not a multiple and is skipped.
		final CReplayRecorder recorder = new CReplayRecorder(game, new CReplayWriter(out, header), 2,
				simulation -> simulation.getGameTurnTick() * 7);
		// The commands are applied through the codec's own decode, here into an encoder.
		final CPlayerCommandCodec.Encoder applied = new CPlayerCommandCodec.Encoder();
		final CPlayerCommandRecorder player = new CPlayerCommandRecorder(game, 1, applied);
		for (int i = 0; i < 5; i++) {
			game.update();
			if (game.getGameTurnTick() == 3) {
				// The command is issued after the update but before afterStep, so it is stored
				// under tick 3 for player 1.
				player.cheat("greedisgood");
			}
			recorder.afterStep();
		}
		// finish closes the replay, so isComplete holds and the last tick reads back as 5.
		recorder.finish();
		final CReplay replay = CReplay.read(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(replay.isComplete());
		assertEquals(5, replay.getLastTick());
		assertEquals(1, replay.getCommands().size());
		final CReplay.Command command = replay.getCommands().get(0);
		assertEquals(Arrays.asList(3, 1), Arrays.asList(command.getTick(), command.getPlayerIndex()));
		// The stored bytes equal what the encoder received, so the recorder keeps the encoded
		// command unchanged.
		assertArrayEquals(applied.take(), command.getBytes());
		assertEquals(2, replay.getChecksums().size());
		assertEquals(Arrays.asList(2, 14, 4, 28),
				Arrays.asList(replay.getChecksums().get(0).getTick(), replay.getChecksums().get(0).getValue(),
						replay.getChecksums().get(1).getTick(), replay.getChecksums().get(1).getValue()));
	}
}
