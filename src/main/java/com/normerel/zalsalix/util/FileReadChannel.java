package com.normerel.zalsalix.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

import lombok.SneakyThrows;

/** A read-only, positionable view of a file whose read position is kept separately for each thread using it. */
public final class FileReadChannel implements SeekableByteChannel {

	private final RandomAccessFile file;
	private final FileChannel channel;
	/** One cursor per thread, so concurrent seeks and reads do not move under one another.
	 *  <p>
	 *  The array is the slot: zero for as long as no position is ever set. */
	private final ThreadLocal<long[]> position = ThreadLocal.withInitial(() -> new long[1]);

	@SneakyThrows
	public FileReadChannel(final File source) {
		// @SneakyThrows lets an open failure escape the constructor unchecked.
		file = new RandomAccessFile(source, "r");
		channel = file.getChannel();
	}

	@Override
	@SneakyThrows
	public void close() {
		// Closing the RandomAccessFile also closes its channel.
		file.close();
	}

	@Override
	public boolean isOpen() {
		return channel.isOpen();
	}

	@Override
	public SeekableByteChannel position(final long newPosition) {
		// Positions past the end are accepted; a read there returns -1.
		if (newPosition < 0) {
			throw new IllegalArgumentException("negative position");
		}
		position.get()[0] = newPosition;
		return this;
	}

	@Override
	public int read(final ByteBuffer into) throws IOException {
		long[] cursor = position.get();
		// The positional read leaves the shared channel's own position unchanged, so threads do
		// not disturb one another.
		int read = channel.read(into, cursor[0]);
		// End of file (-1) and empty reads (0) leave the cursor where it was.
		if (read > 0) {
			cursor[0] += read;
		}
		return read;
	}

	@Override
	public long size() throws IOException {
		return channel.size();
	}

	@Override
	public SeekableByteChannel truncate(final long ignored) {
		throw new NonWritableChannelException();
	}

	@Override
	public int write(final ByteBuffer ignored) {
		throw new NonWritableChannelException();
	}

	@Override
	public long position() {
		return position.get()[0];
	}
}
