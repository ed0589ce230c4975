package com.normerel.zalsalix.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

/**
 * A read-only {@link SeekableByteChannel} over a {@link SeekableByteChannel} it does NOT own: closing the view
 * closes the view only, never the shared channel. The view keeps its own position, so several views over one
 * channel read independently.
 */
public final class SharedChannelView implements SeekableByteChannel {
    private final SeekableByteChannel shared;
    private long position;
    private boolean open = true;

    public SharedChannelView(final SeekableByteChannel shared) {
        this.shared = shared;
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        int read;
        if (this.shared instanceof FileChannel) {
            read = ((FileChannel) this.shared).read(dst, this.position); // positional: lock-free concurrent views
        } else { // seek-then-read exclusive on any other channel
            // Seek and read are paired under the channel's own monitor. Code that moves the shared
            // position without that lock can interleave with views.
            synchronized (this.shared) {
                this.shared.position(this.position);
                read = this.shared.read(dst);
            }
        }
        // A result of -1 at end of data, or of 0, leaves the position unchanged.
        if (read > 0) {
            this.position += read;
        }
        return read;
    }

    @Override
    public long position() {
        return this.position;
    }

    @Override
    public SeekableByteChannel position(final long newPosition) {
        // Positions past the end are allowed; reads there return -1.
        if (newPosition < 0) {
            throw new IllegalArgumentException("negative position");
        }
        this.position = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        // The size of the whole shared channel, independent of this view's position.
        return this.shared.size();
    }

    @Override
    public boolean isOpen() {
        // False once either the view or the shared channel is closed.
        return this.open && this.shared.isOpen();
    }

    /** Closes THE VIEW ONLY. */
    @Override
    public void close() {
        this.open = false;
    }

    @Override
    public int write(final ByteBuffer src) {
        throw new NonWritableChannelException();
    }

    @Override
    public SeekableByteChannel truncate(final long size) {
        throw new NonWritableChannelException();
    }
}
