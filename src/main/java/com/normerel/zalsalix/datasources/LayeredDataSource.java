package com.normerel.zalsalix.datasources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * A {@link DataSource} that answers with one graphics set's art before falling
 * through to the source below it.
 *
 * Paths already inside a package are not layered, nor are the pictures under
 * {@code ui\} listed in {@link #OTHER_PICTURES}. A {@code .dds} request that a
 * layer lacks may be answered by that layer's {@code _diffuse.dds} of the same
 * name.
 */
public final class LayeredDataSource implements DataSource {
	/**
	 * Both are compared against the lowercased request. Paths already inside either package pass
	 * through unlayered.
	 */
	public static final String DE_PACKAGE = "_de.w3mod";
	public static final String HD_PACKAGE = "_hd.w3mod";

	private static final String DIFFUSE_SUFFIX = "_diffuse";
	/** The game's interface folder. */
	private static final String INTERFACE_FOLDER = "ui\\";
	/** Interface pictures that are never taken from a layer. */
	private static final String[] OTHER_PICTURES = { "-cinematic-border." };

	private static final int NOT_LAYERED = -1;
	/**
	 * Both are negative, so neither can clash with an encoded layer, which is always zero or more.
	 */
	private static final int UNKNOWN = -2;

	/**
	 * The graphics set a source renders with; anything not layered is classic.
	 */
	public static GraphicsSet graphicsOf(final DataSource source) {
		return source instanceof LayeredDataSource ? ((LayeredDataSource) source).graphics : GraphicsSet.CLASSIC;
	}

	private static String[] layers(final DataSource data, final String[] packages, final String[] languages) {
		final List<String> roots = new ArrayList<>();
		for (final String pkg : packages) {
			// Only packages that actually hold unit art become layers.
			if (data.has(pkg + "\\units\\human\\footman\\footman.mdx")) {
				for (final String language : languages) {
					if (language != null && !language.isEmpty()) {
						// Within a package, the language roots come before the base root so
						// localised files win, in the given language order. Earlier packages
						// outrank later ones.
						roots.add(pkg + "\\_locales\\" + language + ".w3mod\\");
					}
				}
				roots.add(pkg + "\\");
			}
		}
		return roots.toArray(new String[0]);
	}

	/**
	 * Layers the set's packages over the given files without checking that they
	 * hold anything.
	 */
	public static DataSource overMap(final DataSource files, final GraphicsSet set, final String language) {
		if (set == GraphicsSet.CLASSIC) {
			return files;
		}
		final List<String> roots = new ArrayList<>();
		for (final String pkg : set.getPackages()) {
			// Unlike wrap, this takes one language, lowercases it, and adds roots whether or not
			// they exist.
			if (language != null && !language.isEmpty()) {
				roots.add(pkg + "\\_locales\\" + language.toLowerCase(Locale.US) + ".w3mod\\");
			}
			roots.add(pkg + "\\");
		}
		return new LayeredDataSource(files, set, roots.toArray(new String[0]));
	}

	/**
	 * @param language The locale packages to resolve, as they are named on disk,
	 *        most preferred first.
	 */
	public static DataSource wrap(final DataSource data, final GraphicsSet graphics, final String... language) {
		// Classic or unavailable data is returned unwrapped, so graphicsOf reports CLASSIC for it.
		if (graphics == GraphicsSet.CLASSIC || !graphics.isAvailable(data)) {
			return data;
		}
		return new LayeredDataSource(data, graphics, layers(data, graphics.getPackages(), language));
	}

	private static String diffuseName(final String file) {
		// Callers pass only names ending in .dds. For example, a\b.dds becomes a\b_diffuse.dds.
		final String stem = file.substring(0, file.length() - 4);
		return stem + DIFFUSE_SUFFIX + ".dds";
	}

	private static boolean isOtherPicture(final String path) {
		for (final String token : OTHER_PICTURES) {
			if (path.contains(token)) {
				return true;
			}
		}
		return false;
	}

	private final DataSource data;
	private final String[] layers;
	private final GraphicsSet graphics;
	/** Where each path resolves, as {@code layer << 1} for itself and {@code | 1} for its {@code _diffuse.dds}. */
	private final PathCache resolved = new PathCache();

	private LayeredDataSource(final DataSource data, final GraphicsSet graphics, final String[] layers) {
		this.data = data;
		this.graphics = graphics;
		this.layers = layers;
	}

	@Override
	public void close() {
		data.close();
	}

	@Override
	public File fileOnDisk(final String path) {
		return data.fileOnDisk(resolve(path));
	}

	@Override
	public String findFirst(final String... paths) {
		for (final String path : paths) {
			// A later path that a layer holds wins over an earlier path that only the classic data
			// holds.
			if (isLayered(path)) {
				return path;
			}
		}
		return data.findFirst(paths);
	}

	@Override
	public File getDirectory(final String path) {
		return data.getDirectory(path);
	}

	@Override
	public File getFile(final String mpqFilePath) throws IOException {
		return data.getFile(resolve(mpqFilePath));
	}

	@Override
	public Collection<String> getListfile() {
		return data.getListfile();
	}

	@Override
	public Collection<String> getListfileByExtension(final String extension) {
		return data.getListfileByExtension(extension);
	}

	@Override
	public InputStream getResourceAsStream(final String mpqFilePath) {
		return data.getResourceAsStream(resolve(mpqFilePath));
	}

	@Override
	public DataSource graphicsIndependent() {
		return data.graphicsIndependent();
	}

	@Override
	public boolean has(final String path) {
		return isLayered(path) || data.has(path);
	}

	@Override
	public IndependentStream.Opener opener(final String mpqFilePath) {
		return data.opener(resolve(mpqFilePath));
	}

	@Override
	public String originOf(final String mpqFilePath) {
		return data.originOf(resolve(mpqFilePath));
	}

	@Override
	public ByteBuffer read(final String mpqFilePath) {
		return data.read(resolve(mpqFilePath));
	}

	public ByteBuffer readClassic(final String mpqFilePath) {
		// Reads beneath every layer. Returns null when the classic data lacks the path.
		return data.has(mpqFilePath) ? data.read(mpqFilePath) : null;
	}

	/**
	 * The path to actually read, falling through to the classic copy where this
	 * layer has nothing.
	 */
	public String resolve(final String mpqFilePath) {
		if (mpqFilePath == null) {
			return null;
		}
		// The cache key is the path exactly as given, so forward-slash and backslash spellings are
		// cached separately. A layered result always uses backslashes, while a non-layered one is
		// returned as given.
		int layer = resolved.get(mpqFilePath, UNKNOWN);
		if (layer == UNKNOWN) {
			layer = findLayered(mpqFilePath);
			resolved.put(mpqFilePath, layer);
		}
		if (layer == NOT_LAYERED) {
			return mpqFilePath;
		}
		final String requested = mpqFilePath.replace('/', '\\');
		// For example, 5 means layer 2's _diffuse.dds and 4 means layer 2's own file.
		final String layerPath = layers[layer >> 1];
		return (layer & 1) == 0 ? layerPath + requested : layerPath + diffuseName(requested);
	}

	private int findLayered(final String mpqFilePath) {
		final String requested = mpqFilePath.replace('/', '\\');
		final String lowerPath = requested.toLowerCase(Locale.US);
		if (lowerPath.startsWith(HD_PACKAGE) || lowerPath.startsWith(DE_PACKAGE)) {
			return NOT_LAYERED;
		}
		if (lowerPath.startsWith(INTERFACE_FOLDER) && isOtherPicture(lowerPath)) {
			return NOT_LAYERED;
		}
		// Only .dds names that are not already _diffuse get a fallback name.
		final String diffuse = lowerPath.endsWith(".dds") && !lowerPath.endsWith(DIFFUSE_SUFFIX + ".dds") ? diffuseName(requested) : null;
		for (int index = 0; index < layers.length; index++) {
			final String layer = layers[index];
			// Within one layer the exact file beats its _diffuse, but an earlier layer's _diffuse
			// beats a later layer's exact file.
			if (data.has(layer + requested)) {
				return index << 1;
			}
			if (diffuse != null && data.has(layer + diffuse)) {
				return index << 1 | 1;
			}
		}
		return NOT_LAYERED;
	}

	private boolean isLayered(final String path) {
		if (path == null) {
			return false;
		}
		// This shares the cache with resolve, so either call fills it for the other.
		int found = resolved.get(path, UNKNOWN);
		if (found == UNKNOWN) {
			found = findLayered(path);
			resolved.put(path, found);
		}
		return found != NOT_LAYERED;
	}

	@Override
	public Collection<String> getListfile(final Predicate<String> matcher) {
		return data.getListfile(matcher);
	}
}
