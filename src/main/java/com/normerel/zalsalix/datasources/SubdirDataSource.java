package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A view of a {@link DataSource} rooted at a fixed subdirectory: all paths passed and
 * returned are relative to {@code subdir}.
 *
 * <p>A path that does not exist under the subdirectory may be redirected through the
 * optional {@link #SubdirDataSource(DataSource, String, UnaryOperator) alias operator}
 * to another path that does exist.
 */
public class SubdirDataSource implements DataSource {
	private final DataSource dataSource;
	private final String subdir;
	// Only consulted for paths that do not exist under the subdirectory.
	private final UnaryOperator<String> aliases;

	public SubdirDataSource(DataSource dataSource, String subdir) {
		this(dataSource, subdir, null);
	}

	/**
	 * @param dataSource the outer source
	 * @param subdir the subdirectory to expose as this one's root
	 * @param aliases maps a requested (subdir relative) path to an alternative path,
	 *        consulted only for paths missing under the subdirectory; may be null
	 */
	public SubdirDataSource(DataSource dataSource, String subdir, UnaryOperator<String> aliases) {
		this.dataSource = dataSource;
		this.subdir = subdir;
		this.aliases = aliases;
	}

	/** The alias that exists for {@code path}, or null (no alias, or the name exists). */
	private String aliasOf(String path) {
		// An existing name is never redirected, even if the operator would map it.
		if (aliases == null || dataSource.has(subdir + path)) {
			return null;
		}
		String alias = aliases.apply(path);
		// An alias that doesn't exist either counts as none, so callers open the original name and
		// fail on that.
		return alias != null && dataSource.has(subdir + alias) ? alias : null;
	}

	/** The wrapped source. */
	public DataSource base() {
		return dataSource;
	}

	/**
	 * The full name to open: {@code path} when it exists, else its alias, else
	 * {@code path} untouched; always prefixed with the subdirectory.
	 */
	private String resolved(String path) {
		String alias = aliasOf(path);
		return subdir + (alias != null ? alias : path);
	}

	@Override
	public void close() {
		// Closing this view also closes the wrapped source.
		this.dataSource.close();
	}

	@Override
	public File fileOnDisk(String mpqfilename) {
		return this.dataSource.fileOnDisk(resolved(mpqfilename));
	}

	@Override
	public String findFirst(String... candidates) {
		String[] prefixed = new String[candidates.length];
		for (int i = 0; i < candidates.length; i++) {
			prefixed[i] = subdir + candidates[i];
		}
		String found = this.dataSource.findFirst(prefixed);
		if (found != null) {
			// Strips the prefix added above, returning a subdir-relative name.
			return found.substring(subdir.length());
		}
		// fall back to the first candidate that exists through an alias
		for (String candidate : candidates) {
			if (aliasOf(candidate) != null) {
				return candidate;
			}
		}
		return null;
	}

	@Override
	public File getDirectory(String mpqdirectory) {
		// Directory lookups are not aliased.
		return this.dataSource.getDirectory(subdir + mpqdirectory);
	}

	@Override
	public File getFile(String mpqfilename) throws IOException {
		return this.dataSource.getFile(resolved(mpqfilename));
	}

	@Override
	public Collection<String> getListfile(Predicate<String> filter) {
		List<String> result = new ArrayList<>();
		int subdirLength = this.subdir.length();
		DataSource.PathFilter pathFilter = DataSource.PathFilter.of(filter);
		// The inner filter is tested at the offset past the subdir, so it sees the relative path
		// without a substring per entry.
		for (String name : this.dataSource.getListfile((DataSource.PathFilter) (path, keyOffset) -> path.startsWith(this.subdir, keyOffset)
				&& pathFilter.test(path, keyOffset + subdirLength))) {
			result.add(name.substring(subdirLength));
		}
		return result;
	}

	@Override
	public Collection<String> getListfileByExtension(String extension) {
		List<String> result = new ArrayList<>();
		int subdirLength = this.subdir.length();
		for (String name : this.dataSource.getListfileByExtension(extension)) {
			// skip names outside the subdir or whose remainder is shorter than the extension
			if (name.startsWith(this.subdir) && name.length() - subdirLength >= extension.length()) {
				result.add(name.substring(subdirLength));
			}
		}
		return result;
	}

	@Override
	public Collection<String> getListfile() {
		List<String> result = new ArrayList<>();
		for (String name : this.dataSource.getListfile()) {
			// This prefix match is case-sensitive; UnpackedMapDataSource overrides the listings
			// with a tolerant match.
			if (name.startsWith(this.subdir)) {
				result.add(name.substring(this.subdir.length()));
			}
		}
		return result;
	}

	@Override
	public InputStream getResourceAsStream(String resourceName) {
		return this.dataSource.getResourceAsStream(resolved(resourceName));
	}

	@Override
	public DataSource graphicsIndependent() {
		DataSource ginp = this.dataSource.graphicsIndependent();
		// Returns this when the base is unchanged; otherwise it rewraps with the same subdir and
		// aliases.
		return ginp == this.dataSource ? this : new SubdirDataSource(ginp, this.subdir, this.aliases);
	}

	@Override
	public boolean has(String mpqfilename) {
		// The direct check runs first; when it fails, aliasOf repeats it before trying the alias.
		return this.dataSource.has(subdir + mpqfilename) || aliasOf(mpqfilename) != null;
	}

	@Override
	public String originOf(String mpqFilename) {
		return this.dataSource.originOf(resolved(mpqFilename));
	}

	@Override
	public IndependentStream.Opener opener(String mpqFilename) {
		return this.dataSource.opener(resolved(mpqFilename));
	}

	@Override
	public ByteBuffer read(String mpqFilename) {
		return this.dataSource.read(resolved(mpqFilename));
	}
}
