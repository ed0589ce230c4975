package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.replay;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a replay file: an uncompressed header followed by a deflated body of
 * records. Data is written out as it is given, the class counts nothing.
 */
public final class CReplayWriter implements Closeable {
	private final OutputStream output;
	private final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
	private final DataOutputStream body;
	private boolean closed;

	public CReplayWriter(final OutputStream output, final CReplayHeader header) throws IOException {
		this.output = output;
		final DataOutputStream header2 = new DataOutputStream(output);
		// Magic number, then format version 10, written uncompressed ahead of the deflated body.
		header2.writeInt(1465078352);
		header2.writeInt(10);
		header.write(header2);
		header2.flush();
		// With syncFlush true, body.flush() pushes pending compressed bytes to the output, so
		// checksum records reach the stream during play.
		this.body = new DataOutputStream(new DeflaterOutputStream(output, this.deflater, 4096, true));
	}

	private void writeVarInt(int value) throws IOException {
		// Seven bits per byte, low bits first, high bit set while more follow. Example: 300
		// becomes 0xAC 0x02. A negative value takes five bytes.
		while ((value & ~0x7F) != 0) {
			this.body.writeByte((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		this.body.writeByte(value);
	}

	// A missing file is written as length 0; otherwise the length plus one
	// precedes the data.
	public void cacheRead(final int gameTurn, final byte[] data) throws IOException {
		this.body.writeByte(3);
		writeVarInt(gameTurn);
		if (data == null) {
			writeVarInt(0);
		}
		else {
			// Adding one keeps an empty file (written as 1) distinct from a missing one (0).
			writeVarInt(data.length + 1);
			this.body.write(data);
		}
	}

	public void checksum(final int gameTurn, final int checksum) throws IOException {
		this.body.writeByte(2);
		writeVarInt(gameTurn);
		this.body.writeInt(checksum);
		this.body.flush();
	}

	@Override
	public void close() throws IOException {
		// Repeated calls do nothing, so fail() can call this again after finish().
		if (this.closed) return;
		this.closed = true;
		try {
			this.body.close();
		}
		finally {
			// In the finally block, so the deflater's native memory is released even if closing
			// the body throws.
			this.deflater.end();
			this.output.close();
		}
	}

	public void command(final int gameTurn, final int playerIndex, final byte[] command) throws IOException {
		this.body.writeByte(1);
		writeVarInt(gameTurn);
		// Only the low 8 bits of the index are written.
		this.body.writeByte(playerIndex);
		writeVarInt(command.length);
		this.body.write(command);
	}

	public void end(final int gameTurn) throws IOException {
		this.body.writeByte(0);
		writeVarInt(gameTurn);
	}

	// Records a value that came from this machine rather than from the simulation.
	public void localValue(final int gameTurn, final float value) throws IOException {
		this.body.writeByte(4);
		writeVarInt(gameTurn);
		this.body.writeFloat(value);
	}
}
