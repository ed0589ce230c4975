package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandRecorder;

public class CReplayRecorderTest {
	@Test
	public void commandsGivenInAGameAreLoggedExecutedAndWrittenToTheReplay() throws IOException {
		final DataTable empty = new DataTable(null);
		final Element misc = new Element("Misc", empty);
		final CSimulation game = new CSimulation(empty, empty, empty, misc);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final CReplayHeader header = CReplayHeader.of("1.0", "abc", false, "Maps\\a.w3x", 7, 1234L, 9, 5L, 1337, 0,
				1f, new War3MapConfig(2), 20, null);
		final CReplayRecorder recorder = new CReplayRecorder(game, new CReplayWriter(out, header), 20,
				simulation -> simulation.getGameTurnTick() * 7);
		// The executor encodes what it is handed again, so its bytes show what the decode gave it.
		final CPlayerCommandCodec.Encoder executed = new CPlayerCommandCodec.Encoder();
		final CPlayerCommandRecorder player1 = new CPlayerCommandRecorder(game, 1, executed);

		game.update();
		player1.issuePointOrder(0x100010, 851986, 0, 128f, -64f, false);
		final byte[] order = executed.take();
		recorder.afterStep();
		while (game.getGameTurnTick() < 20) {
			game.update();
			recorder.afterStep();
		}
		player1.chatMessage(0, -1, "gg");
		final byte[] chat = executed.take();
		recorder.gameEnded();

		assertTrue(recorder.isEnded());
		assertEquals(2, game.getPlayerCommandLog().size());
		final CReplay replay = CReplay.read(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(replay.isComplete());
		assertEquals(20, replay.getLastTick());
		assertEquals(2, replay.getCommands().size());
		assertArrayEquals(new int[] { 1, 1, 20, 1 }, new int[] { replay.getCommands().get(0).getTick(),
				replay.getCommands().get(0).getPlayerIndex(), replay.getCommands().get(1).getTick(),
				replay.getCommands().get(1).getPlayerIndex() });
		assertArrayEquals(order, replay.getCommands().get(0).getBytes());
		assertArrayEquals(chat, replay.getCommands().get(1).getBytes());
		assertEquals(1, replay.getChecksums().size());
		assertEquals(140, replay.getChecksums().get(0).getValue());
	}
}
