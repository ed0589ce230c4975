/*
 * Builds a replay file byte by byte and checks what W3gReplay.read takes from its header. The game
 * start record holds the host's player record, the game name, the settings block encoded in groups
 * of up to seven bytes each led by a mask byte, a second player record and a slot table of three
 * slots. That record is deflated and placed after a 64-byte file header as a single block with its
 * packed and raw sizes. The assertions cover the version, game name, map path, multiplayer flag
 * and each player's name, race, observer and computer status.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Test;

public class W3gReplayTest {
	/**
	 * A player record: a 0x16 tag, the player id, the name ended by a zero byte, then one zero
	 * byte for no custom data.
	 */
	private static void player(final ByteArrayOutputStream out, final int id, final String name) {
		out.write(0x16);
		out.write(id);
		out.writeBytes((name + "\0").getBytes(StandardCharsets.UTF_8));
		out.write(0); // no custom data
	}

	@Test
	public void listsThePlayersOfAHeader() throws Exception {
		final ByteArrayOutputStream start = new ByteArrayOutputStream();
		start.write(new byte[4], 0, 4);
		player(start, 1, "Host");
		// The game name, then one more zero byte.
		start.writeBytes("Game\0\0".getBytes(StandardCharsets.UTF_8));
		// Settings: 13 bytes, then the map path; each zero byte is sent as 1 with its mask bit clear.
		final byte[] settings = new byte[13 + 11];
		System.arraycopy("Maps\\a.w3x".getBytes(StandardCharsets.UTF_8), 0, settings, 13, 10);
		// Each group of up to 7 bytes gets a mask with bit 0 always set and bit b + 1 set for each
		// non-zero byte; zeros are written as 1. 24 bytes make four groups starting at 0, 7, 14
		// and 21, the last of three bytes. In the group at 7, only byte 13, the path's first
		// character, is non-zero, so its mask is 1 | 1 << 7 = 0x81.
		for (int i = 0; i < settings.length; i += 7) {
			int mask = 1;
			final ByteArrayOutputStream group = new ByteArrayOutputStream();
			for (int b = 0; b < 7 && i + b < settings.length; b++) {
				mask |= settings[i + b] != 0 ? 1 << (b + 1) : 0;
				group.write(settings[i + b] != 0 ? settings[i + b] : 1);
			}
			start.write(mask);
			start.writeBytes(group.toByteArray());
		}
		// A zero byte ends the encoded settings.
		start.write(0);
		start.write(new byte[12], 0, 12);
		player(start, 2, "Guest");
		start.write(new byte[4], 0, 4);
		start.writeBytes(new byte[] { 0x19, 0, 0, 3 });
		// id, download, use, computer, team, color, race, ai, handicap
		start.writeBytes(new byte[] { 1, 100, 2, 0, 0, 0, 1, 0, 100 });
		// The guest's slot; the assertions expect team 12 and race byte 0x44 to come back as race
		// 4 and an observer.
		start.writeBytes(new byte[] { 2, 100, 2, 0, 12, 1, 0x44, 0, 100 });
		// The third slot has the computer byte set and no player record, so it comes back with a
		// null name and as a computer.
		start.writeBytes(new byte[] { 3, 100, 2, 1, 1, 2, 2, 1, 100 });
		final byte[] raw = start.toByteArray();
		final Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		// deflate is called once into 1024 bytes, and size is how many of them the packed record
		// took.
		final byte[] packed = new byte[1024];
		final int size = deflater.deflate(packed);

		final ByteBuffer file = ByteBuffer.allocate(64 + 8 + size).order(ByteOrder.LITTLE_ENDIAN);
		// The signature string with its two closing bytes takes 28 bytes; the five ints after it
		// make 48, and the next 16 bytes fill out the 64-byte header.
		file.put("Warcraft III recorded game\u001a\0".getBytes(StandardCharsets.ISO_8859_1));
		file.putInt(64).putInt(0).putInt(1).putInt(0).putInt(1);
		file.putInt(0).putInt(26).putShort((short) 6059).putShort((short) 0x8000).putInt(60000);
		// The block header gives the packed and raw lengths as shorts, then a zero int, before the
		// packed bytes.
		file.putShort((short) size).putShort((short) raw.length).putInt(0).put(packed, 0, size);

		final W3gReplay replay = W3gReplay.read(new ByteArrayInputStream(file.array()));
		// The version string is made from the 26 and the 6059 written into the header.
		assertEquals("1.26.6059", replay.version);
		assertEquals("Game", replay.gameName);
		assertEquals("Maps\\a.w3x", replay.mapPath);
		assertTrue(replay.multiplayer);
		assertEquals(3, replay.players.size());
		assertEquals("Host", replay.players.get(0).name);
		assertEquals("Guest", replay.players.get(1).name);
		assertEquals(4, replay.players.get(1).race);
		assertTrue(replay.players.get(1).observer);
		assertNull(replay.players.get(2).name);
		assertTrue(replay.players.get(2).computer);
	}
}
