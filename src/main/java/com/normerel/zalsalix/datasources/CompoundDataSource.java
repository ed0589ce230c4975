package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Several sources seen as one: for each file, the first source that has it answers.
 */
public class CompoundDataSource implements DataSource {

	private final List<DataSource> sources;

	public CompoundDataSource(final List<DataSource> sources) {
		this.sources = new ArrayList<>(sources);
	}

	/**
	 * Adds a source after the others, so it answers only for files they lack.
	 */
	public void addSource(final DataSource source) {
		this.sources.add(source);
	}

	/**
	 * Told when a member was added or pointed at another folder. Nothing is kept here between
	 * lookups, which ask the members each time, so nothing needs forgetting.
	 */
	public void sourcesChanged() {
	}

	public List<DataSource> getSources() {
		return this.sources;
	}

	private DataSource sourceOf(final String path) {
		for (final DataSource source : this.sources) {
			if (source.has(path)) {
				return source;
			}
		}
		return null;
	}

	@Override
	public void close() {
		for (final DataSource source : this.sources) {
			source.close();
		}
	}

	@Override
	public File getDirectory(final String path) {
		for (final DataSource source : this.sources) {
			final File directory = source.getDirectory(path);
			if (directory != null) {
				return directory;
			}
		}
		return null;
	}

	@Override
	public File getFile(final String path) throws IOException {
		final DataSource source = sourceOf(path);
		return source == null ? null : source.getFile(path);
	}

	/**
	 * Every source's names, each once, or null when no source has a list.
	 */
	@Override
	public Collection<String> getListfile() {
		Collection<String> names = null;
		for (final DataSource source : this.sources) {
			final Collection<String> listfile = source.getListfile();
			if (listfile != null) {
				if (names == null) {
					names = new LinkedHashSet<>();
				}
				names.addAll(listfile);
			}
		}
		return names;
	}

	@Override
	public InputStream getResourceAsStream(final String path) {
		final DataSource source = sourceOf(path);
		return source == null ? null : source.getResourceAsStream(path);
	}

	@Override
	public boolean has(final String path) {
		return sourceOf(path) != null;
	}

	@Override
	public ByteBuffer read(final String path) {
		final DataSource source = sourceOf(path);
		return source == null ? null : source.read(path);
	}
}
