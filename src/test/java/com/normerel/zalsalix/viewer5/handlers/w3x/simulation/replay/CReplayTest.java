/*
 * Checks the replay file format by writing a header, commands and checksums through CReplayWriter
 * into memory and parsing them with CReplay.read. record builds the same stream every time, with
 * or without the end mark. The tests check that every field comes back, that a stream without the
 * end mark reads as incomplete rather than failing, and that a stream cut short raises
 * IOException.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.ai.AIDifficulty;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.War3MapConfig;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;

public class CReplayTest {
	private static byte[] record(final boolean end) throws IOException {
		// The slot settings made here (name, controller, AI difficulty) must come back through
		// getSlots.
		final War3MapConfig config = new War3MapConfig(2);
		config.getPlayer(0).setName("Host");
		config.getPlayer(1).setController(CMapControl.COMPUTER);
		config.getPlayer(1).setAIDifficulty(AIDifficulty.INSANE);
		final CReplayHeader header = CReplayHeader.of("1.0", "abc", false, "Maps\\a.w3x", 7, 1234L, 9, 5L, 1337, 0,
				1f, config, 20, null);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final CReplayWriter writer = new CReplayWriter(out, header);
		// Two commands share tick 300 and must come back in write order; the last one has an empty
		// payload, which must read back as an empty array.
		writer.command(3, 0, new byte[] { 16 });
		// As an int this constant is negative, like the -5 below, so checksums must keep their
		// sign and all 32 bits.
		writer.checksum(20, 0xCAFEBABE);
		writer.command(300, 1, new byte[] { 17, 0, 1, 'x' });
		writer.command(300, 0, new byte[0]);
		writer.checksum(400, -5);
		if (end) {
			// end stores 401 as the last tick; without it the replay still parses, but isComplete
			// is false.
			writer.end(401);
		}
		writer.close();
		return out.toByteArray();
	}

	@Test
	public void readGivesBackWhatWasWritten() throws IOException {
		final CReplay replay = CReplay.read(new ByteArrayInputStream(record(true)));
		assertTrue(replay.isComplete());
		assertEquals(401, replay.getLastTick());
		assertEquals(1337, replay.getHeader().getSeed());
		assertEquals("Host", replay.getHeader().getSlots().get(0).getName());
		assertEquals(AIDifficulty.INSANE, replay.getHeader().getSlots().get(1).getAIDifficulty());
		assertEquals(CMapControl.COMPUTER, replay.getHeader().getSlots().get(1).getController());
		final int[][] expected = { { 3, 0 }, { 300, 1 }, { 300, 0 } };
		final byte[][] bytes = { { 16 }, { 17, 0, 1, 'x' }, {} };
		assertEquals(3, replay.getCommands().size());
		for (int i = 0; i < 3; i++) {
			final CReplay.Command command = replay.getCommands().get(i);
			assertArrayEquals(expected[i], new int[] { command.getTick(), command.getPlayerIndex() });
			assertArrayEquals(bytes[i], command.getBytes());
		}
		assertEquals(Arrays.asList(20, 400), Arrays.asList(replay.getChecksums().get(0).getTick(),
				replay.getChecksums().get(1).getTick()));
		assertEquals(0xCAFEBABE, replay.getChecksums().get(0).getValue());
		assertEquals(-5, replay.getChecksums().get(1).getValue());
	}

	@Test
	public void replayWithoutEndIsIncompleteAndTruncatedOneIsRefused() throws IOException {
		final CReplay open = CReplay.read(new ByteArrayInputStream(record(false)));
		assertFalse(open.isComplete());
		assertEquals(3, open.getCommands().size());
		final byte[] whole = record(true);
		try {
			// The first 40 bytes of a complete replay must fail to read, unlike a whole stream
			// that only lacks the end mark.
			CReplay.read(new ByteArrayInputStream(Arrays.copyOf(whole, 40)));
			fail();
		}
		catch (final IOException expected) {
		}
	}
}
