/*
 * Reads a .w3g replay in stages: the 28-byte magic, a 20-byte header, and then a body whose length
 * comes from the header and holds the version, build, flags and length. After that it inflates the
 * compressed blocks until at least START_DATA bytes are gathered, and parses only that start data.
 * The parse reads the host player record, the game name, the encoded settings that carry the map
 * path, the further player records and the slot table. Slot entries get their names by matching
 * player ids against the player records.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.replay;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the header and the game start data of a Warcraft III .w3g replay.
 */
public final class W3gReplay {
	public static final String EXTENSION = ".w3g";

	/**
	 * ISO-8859-1 keeps one byte per character, so the magic is 28 bytes, including the 0x1a byte
	 * and the trailing NUL.
	 */
	private static final byte[] MAGIC = "Warcraft III recorded game\u001a\0".getBytes(StandardCharsets.ISO_8859_1);
	/**
	 * Serves as both the single-allocation limit in readBytes and the inflation budget in
	 * startData.
	 */
	private static final int START_DATA = 65528 + 8;
	/**
	 * Versions at or above this use 12-byte block headers with int sizes; versions below use
	 * 8-byte headers with unsigned short sizes.
	 */
	private static final int REFORGED_BLOCKS = 10032;
	private static final int RECORD_PLAYER = 0x16, RECORD_GAME_START = 0x19;
	private static final int SLOT_USED = 2;

	public static final class Player {
		public final int id, team, color, race;
		public final boolean computer, observer;
		/**
		 * Null for computer slots, and also when no player record has the slot's id.
		 */
		public final String name;

		public Player(int id, String name, boolean computer, int team, int color, int race, boolean observer) {
			this.id = id;
			this.name = name;
			this.computer = computer;
			this.team = team;
			this.color = color;
			this.race = race;
			this.observer = observer;
		}
	}

	public final String version, gameName, mapPath;
	public final boolean multiplayer;
	public final List<Player> players;
	public final long lengthMillis;

	private W3gReplay(String version, long lengthMillis, boolean multiplayer, String gameName, String mapPath,
			List<Player> players) {
		this.version = version;
		this.lengthMillis = lengthMillis;
		this.multiplayer = multiplayer;
		this.gameName = gameName;
		this.mapPath = mapPath;
		this.players = players;
	}

	/**
	 * Works in groups of 8 bytes, where the first byte of a group is a bit mask for the 7 bytes
	 * after it. A set bit keeps the byte, and a clear bit subtracts 1. For example, a mask of 2
	 * followed by 5 and 7 yields 5 and 6. A short final group is decoded as far as it goes.
	 */
	private static byte[] decodeSettings(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < data.length; i += 8) {
			int stops = data[i] & 0xFF;
			for (int b = 1; b < 8 && i + b < data.length; b++) {
				int value = data[i + b] & 0xFF;
				out.write((stops & (1 << b)) != 0 ? value : value - 1);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Returns the bytes up to the NUL and leaves the position after it. With no NUL, get throws,
	 * and parse turns that into an IOException.
	 */
	private static byte[] encoded(ByteBuffer in) {
		int mark = in.position(), end = mark;
		while (in.get(end) != 0) {
			end++;
		}
		in.position(end + 1);
		return Arrays.copyOfRange(in.array(), mark, end);
	}

	/** Parses the decompressed start data. */
	private static W3gReplay parse(byte[] data, String version, long lengthMillis, boolean multiplayer)
			throws IOException {
		try {
			ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			in.position(4);

			List<Integer> playerIds = new ArrayList<>();
			List<String> playerNames = new ArrayList<>();
			readPlayer(in, playerIds, playerNames);
			String gameName = string(in);
			in.get(); // zero after the game name
			ByteBuffer settings = ByteBuffer.wrap(decodeSettings(encoded(in))).order(ByteOrder.LITTLE_ENDIAN);
			settings.position(13); // game settings before the map path
			String map = string(settings);
			in.position(in.position() + 12);

			// The remaining player records, then 0x38/0x39 records, until the start record.
			while ((in.get(in.position()) & 0xFF) == RECORD_PLAYER) {
				// Each further player record is followed by 4 bytes that are skipped.
				readPlayer(in, playerIds, playerNames);
				in.position(in.position() + 4);
			}
			// Peeks without moving the position. For each record it skips 2 bytes, reads an int
			// size, and then skips that many bytes.
			while ((in.get(in.position()) & 0xFF) == 0x38 || (in.get(in.position()) & 0xFF) == 0x39) {
				in.position(in.position() + 2);
				int size = in.getInt();
				in.position(in.position() + size);
			}

			if ((in.get() & 0xFF) != RECORD_GAME_START) {
				throw new IOException("no game start record");
			}
			in.getShort(); // record size
			// Each slot is 9 bytes, and all of them are read even for unused slots so that the
			// position stays aligned.
			int slots = in.get() & 0xFF;
			List<Player> players = new ArrayList<>();
			for (int i = 0; i < slots; i++) {
				int id = in.get() & 0xFF;
				in.get(); // download status
				int use = in.get() & 0xFF;
				boolean computer = in.get() != 0;
				int team = in.get() & 0xFF, color = in.get() & 0xFF, race = in.get();
				byte ai = in.get(), handicap = in.get();
				if (use != SLOT_USED) {
					continue;
				}
				String name = null;
				// The loop does not break, so if ids repeat, the last matching record wins.
				for (int j = 0; j < playerIds.size(); j++) {
					if (playerIds.get(j) == id) {
						name = playerNames.get(j);
					}
				}
				boolean observer = team == 12 || team == 24;
				players.add(new Player(id, computer ? null : name, computer, team, color, race & 0x3F, observer));
			}
			return new W3gReplay(version, lengthMillis, multiplayer, gameName, map, players);
		} catch (RuntimeException e) {
			// Any underflow or bad index while walking the data surfaces as a single
			// damaged-replay error.
			throw new IOException("damaged replay", e);
		}
	}

	public static W3gReplay read(InputStream input) throws IOException {
		DataInputStream data = new DataInputStream(input);
		byte[] magic = new byte[MAGIC.length];
		data.readFully(magic);
		if (!Arrays.equals(magic, MAGIC)) {
			throw new IOException("not a Warcraft III replay");
		}
		ByteBuffer header = ByteBuffer.wrap(readBytes(data, 20)).order(ByteOrder.LITTLE_ENDIAN);
		int headerOffset = header.getInt();
		header.getInt();
		int fileVersion = header.getInt();
		header.getInt();
		int blocks = header.getInt(); // blocks follow

		// headerOffset counts from the start of the file, so the 48 bytes already read are
		// subtracted. A headerOffset of 68 leaves 20 body bytes, and a value below 48 gives a
		// negative length, which readBytes rejects.
		int bodyOffset = headerOffset - (MAGIC.length + 20);
		ByteBuffer body = ByteBuffer.wrap(readBytes(data, bodyOffset)).order(ByteOrder.LITTLE_ENDIAN);
		int version, build;
		if (fileVersion == 0) {
			body.getShort();
			version = body.getShort() & 0xFFFF;
		} else {
			body.getInt(); // game id
			version = body.getInt();
		}
		build = body.getShort() & 0xFFFF;
		short flags = body.getShort();
		long lengthMillis = body.getInt() & 0xFFFFFFFFL;

		byte[] startData = startData(data, blocks, version >= REFORGED_BLOCKS);
		// With version 10032 and build 6105 the string is 1.32.6105; with version 26 it is
		// 1.26.6105. Bit 0x8000 of flags marks a multiplayer game.
		return parse(startData, "1." + (version >= 10000 ? version - 10000 : version) + "." + build, lengthMillis,
				(flags & 0x8000) != 0);
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("damaged replay");
		}
		// Lengths above this limit are read in chunks, so a truncated stream fails in readFully
		// before the claimed size is fully allocated.
		if (length <= START_DATA) {
			byte[] data = new byte[length];
			in.readFully(data);
			return data;
		}
		// A damaged size prefix alone does not get to choose the memory budget:
		// the buffer grows with the input actually read.
		ByteArrayOutputStream out = new ByteArrayOutputStream(START_DATA);
		byte[] buffer = new byte[START_DATA];
		int remaining = length;
		while (remaining > 0) {
			int chunk = Math.min(remaining, buffer.length);
			in.readFully(buffer, 0, chunk);
			out.write(buffer, 0, chunk);
			remaining -= chunk;
		}
		return out.toByteArray();
	}

	private static void readPlayer(ByteBuffer in, List<Integer> playerIds, List<String> playerNames) {
		in.get(); // record ID
		int id = in.get() & 0xFF;
		String name = string(in);
		int customSize = in.get() & 0xFF;
		in.position(in.position() + customSize);
		playerIds.add(id);
		playerNames.add(name);
	}

	/** Inflates blocks until the start data's size limit is reached. */
	private static byte[] startData(DataInputStream in, int blocks, boolean large) throws IOException {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Inflater inflater = new Inflater();
		try {
			// The last block read can push the total past START_DATA by as much as one block's
			// capped output.
			for (int i = 0; i < blocks && data.size() < START_DATA; i++) {
				ByteBuffer header = ByteBuffer.wrap(readBytes(in, large ? 12 : 8)).order(ByteOrder.LITTLE_ENDIAN);
				int compressed = large ? header.getInt() : header.getShort() & 0xFFFF;
				int decompressed = large ? header.getInt() : header.getShort() & 0xFFFF;
				byte[] input = readBytes(in, compressed);
				// One Inflater serves every block, and the reset makes each block its own zlib
				// stream.
				inflater.reset();
				inflater.setInput(input);
				if (decompressed < 0) {
					throw new IOException("damaged replay");
				}
				// A block's output is capped at START_DATA even when its header claims more.
				int posBefore = Math.min(decompressed, START_DATA);
				byte[] block = new byte[posBefore];
				int got = 0;
				while (got < posBefore && !inflater.finished()) {
					int n = inflater.inflate(block, got, posBefore - got);
					// A block whose input runs out early keeps the bytes it has inflated so far.
					if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
						break;
					}
					got += n;
				}
				data.write(block, 0, got);
			}
		} catch (DataFormatException e) {
			throw new IOException("damaged replay", e);
		} finally {
			// Releases the inflater's native memory on both success and failure.
			inflater.end();
		}
		return data.toByteArray();
	}

	private static String string(ByteBuffer in) {
		int mark = in.position(), end = mark;
		while (in.get(end) != 0) {
			end++;
		}
		in.position(end + 1);
		// Decoded as UTF-8, with the terminating NUL excluded from the string.
		return new String(in.array(), mark, end - mark, StandardCharsets.UTF_8);
	}
}
