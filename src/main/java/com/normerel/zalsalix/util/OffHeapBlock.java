/*
 * Owns a native-order byte buffer outside the Java heap. With a libGDX application running, the
 * buffer comes from libGDX's unsafe allocator and must be disposed: free() does it at once,
 * otherwise a phantom reference queued once the block is unreachable lets the next allocate
 * dispose it. Without an application a plain direct buffer is used with no tracking, so free()
 * does nothing.
 */
package com.normerel.zalsalix.util;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class OffHeapBlock {
	private static final int READ_CHUNK = 8192;
	private static final ReferenceQueue<OffHeapBlock> UNREACHABLE = new ReferenceQueue<>();
	/**
	 * Keeps each Release reachable until freed, since a phantom reference that is itself collected
	 * would never be queued.
	 */
	private static final Set<Release> LIVE = ConcurrentHashMap.newKeySet();

	private final ByteBuffer buffer;
	private Release release;

	private OffHeapBlock(final ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public static OffHeapBlock allocate(final int capacity) {
		freeUnreachable();
		if (Gdx.app == null) {
			return new OffHeapBlock(ByteBuffer.allocateDirect(capacity).order(ByteOrder.nativeOrder()));
		}
		final ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(capacity).order(ByteOrder.nativeOrder());
		final OffHeapBlock block = new OffHeapBlock(buffer);
		block.release = new Release(block, buffer);
		LIVE.add(block.release);
		return block;
	}

	public static OffHeapBlock copyOf(final byte[] data) {
		final OffHeapBlock block = allocate(data.length);
		((Buffer) block.buffer.put(data)).clear();
		return block;
	}

	public static boolean directBuffersInHeap() {
		return Gdx.app != null && Gdx.app.getType() == ApplicationType.Android;
	}

	private static void freeUnreachable() {
		Reference<? extends OffHeapBlock> reference;
		while ((reference = UNREACHABLE.poll()) != null) {
			((Release) reference).free();
		}
	}

	public static OffHeapBlock readAll(final InputStream input) throws IOException {
		int hint = 0;
		try {
			hint = Math.max(0, input.available());
		}
		catch (final IOException ignored) {
			// The size hint is optional; fall back to the default capacity.
		}
		OffHeapBlock block = allocate(hint <= 0 ? 64 * 1024 : hint);
		try {
			final byte[] chunk = new byte[READ_CHUNK];
			int read;
			while ((read = input.read(chunk)) >= 0) {
				// Grows by at least half: at capacity 65536, position 60000 and 8192 bytes read,
				// required is 68192 and grown 98304, so the new block holds 98304; capacity is
				// capped just under Integer.MAX_VALUE.
				if (block.buffer.remaining() < read) {
					final long required = (long) block.buffer.position() + read;
					final long grown = block.buffer.capacity() * 3L / 2L;
					final long requestedCapacity = Math.max(required, grown);
					final int newCapacity = (int) Math.min(2147483639L, requestedCapacity);
					final OffHeapBlock next = allocate(newCapacity);
					((Buffer) block.buffer).flip();
					next.buffer.put(block.buffer);
					block.free();
					block = next;
				}
				block.buffer.put(chunk, 0, read);
			}
			((Buffer) block.buffer).flip();
			return block;
		}
		catch (IOException | RuntimeException | Error exception) {
			block.free();
			throw exception;
		}
	}

	public ByteBuffer buffer() {
		return this.buffer;
	}

	public void free() {
		if (this.release != null) {
			this.release.free();
		}
	}

	private static final class Release extends PhantomReference<OffHeapBlock> {
		private ByteBuffer unsafe;

		private Release(final OffHeapBlock owner, final ByteBuffer unsafe) {
			super(owner, UNREACHABLE);
			this.unsafe = unsafe;
		}

		private synchronized void free() {
			// Clearing the field makes a second call, explicit or from the queue, skip the
			// dispose.
			if (this.unsafe != null) {
				BufferUtils.disposeUnsafeByteBuffer(this.unsafe);
				this.unsafe = null;
			}
			LIVE.remove(this);
		}
	}
}
