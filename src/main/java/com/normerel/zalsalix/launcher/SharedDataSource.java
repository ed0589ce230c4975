/*
 * Wraps another DataSource and forwards each call while holding this wrapper's monitor, so only
 * one call into the wrapped source runs at a time. Stream openers handed out are wrapped as well:
 * opening a stream through one takes the same lock, so opening cannot overlap with any other call
 * made through this wrapper.
 */
package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.datasources.IndependentStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.function.Predicate;

/**
 * Serializes every DataSource operation, and every stream opened through the
 * source, on this instance.
 */
public final class SharedDataSource implements DataSource {
	/**
	 * The wrapped source; every method below delegates to it.
	 */
	private final DataSource data;

	public SharedDataSource(final DataSource data) {
		this.data = data;
	}

	/**
	 * Takes the lock when the stream is actually opened, not when the opener was handed out, since
	 * the opener can be called later from any thread.
	 */
	private synchronized InputStream openSynchronized(final IndependentStream.Opener opener) throws IOException {
		return opener.open();
	}

	/**
	 * Synchronized like the rest, so closing waits for a call already in progress.
	 */
	@Override
	public synchronized void close() {
		this.data.close();
	}

	@Override
	public synchronized File fileOnDisk(final String path) {
		return this.data.fileOnDisk(path);
	}

	@Override
	public synchronized String findFirst(final String... paths) {
		return this.data.findFirst(paths);
	}

	@Override
	public synchronized File getDirectory(final String path) {
		return this.data.getDirectory(path);
	}

	@Override
	public synchronized File getFile(final String path) throws IOException {
		return this.data.getFile(path);
	}

	@Override
	public synchronized Collection<String> getListfile() {
		return this.data.getListfile();
	}

	@Override
	public synchronized Collection<String> getListfileByExtension(final String extension) {
		return this.data.getListfileByExtension(extension);
	}

	@Override
	public synchronized Collection<String> getListfile(final Predicate<String> pathPredicate) {
		return this.data.getListfile(pathPredicate);
	}

	@Override
	public synchronized InputStream getResourceAsStream(final String path) {
		return this.data.getResourceAsStream(path);
	}

	@Override
	public synchronized boolean has(final String path) {
		return this.data.has(path);
	}

	@Override
	public synchronized IndependentStream.Opener opener(final String path) {
		final IndependentStream.Opener opener = this.data.opener(path);
		// A null opener passes through as null; otherwise the lambda routes each open through
		// openSynchronized.
		return opener == null ? null : () -> openSynchronized(opener);
	}

	@Override
	public synchronized String originOf(final String path) {
		return this.data.originOf(path);
	}

	@Override
	public synchronized ByteBuffer read(final String path) {
		return this.data.read(path);
	}

}
