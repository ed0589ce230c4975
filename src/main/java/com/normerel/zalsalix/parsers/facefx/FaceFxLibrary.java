package com.normerel.zalsalix.parsers.facefx;

import com.normerel.zalsalix.datasources.DataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Loads FaceFX actors per model ({@code .facefx_ingame} next to the model) and
 * indexes every animation across the available {@code .animset_ingame} files.
 */
public final class FaceFxLibrary {
	private static final String ACTOR_EXTENSION = ".facefx_ingame";
	/** Portraits reuse their body actor's file. */
	private static final String PORTRAIT_SUFFIX = "_portrait";

	/** Game-scope animset listings, cached per data source. */
	private static final Map<DataSource, List<String>> GAME_ANIMSETS = new WeakHashMap<>();

	/** The animsets listed by the game data, deduplicated by logical path, in listing order. */
	public static List<String> gameAnimsets(final DataSource data) {
		final DataSource key = data.graphicsIndependent();
		// The map is static and shared by every library, so all access is locked on it.
		synchronized (GAME_ANIMSETS) {
			List<String> names = GAME_ANIMSETS.get(key);
			if (names == null) {
				final Set<String> seen = new LinkedHashSet<>();
				for (final String entry : data.getListfileByExtension(".animset_ingame")) {
					// Entries with the same logical path collapse into one, and the first listed
					// position is kept.
					seen.add(FaceFxAnimIndex.logicalPath(entry));
				}
				names = Collections.unmodifiableList(new ArrayList<>(seen));
				GAME_ANIMSETS.put(key, names);
			}
			return names;
		}
	}

	private final DataSource data;
	/** Game-scope sources (null = single-scope play). */
	private final DataSource gameData;
	private final DataSource mapData;
	private final Map<String, FaceFxActor> actors = new HashMap<>();
	/** Built on first use, or by {@link #prepare()}. */
	private FaceFxAnimIndex index;

	public FaceFxLibrary(final DataSource data) {
		this(data, null, null);
	}

	public FaceFxLibrary(final DataSource data, final DataSource gameData, final DataSource mapData) {
		this.data = data;
		this.gameData = gameData;
		this.mapData = mapData;
	}

	/**
	 * Maps a model path (either separator) to its actor path: next to the model,
	 * same base name with any {@code _portrait} suffix stripped,
	 * {@code .facefx_ingame}.
	 */
	public static String actorPathForModel(final String modelPath) {
		if (modelPath == null) {
			return null;
		}
		final String normalized = modelPath.replace('/', '\\');
		// With no separator, -1 + 1 gives 0 and the whole string is the file name.
		final int slash = normalized.lastIndexOf('\\') + 1;
		final String file = normalized.substring(slash);
		final int dot = file.lastIndexOf('.');
		// A name with no dot, or only a leading dot, has no base name.
		if (dot <= 0) {
			return null;
		}
		String base = file.substring(0, dot);
		// For example, "units\Hero_Portrait.mdx" maps to "units\Hero.facefx_ingame". A file named
		// just "_portrait" keeps its name.
		if (base.toLowerCase(Locale.ROOT).endsWith(PORTRAIT_SUFFIX) && (base.length() > PORTRAIT_SUFFIX.length())) {
			base = base.substring(0, base.length() - PORTRAIT_SUFFIX.length());
		}
		return normalized.substring(0, slash) + base + ACTOR_EXTENSION;
	}

	public synchronized FaceFxActor actorForModel(final String modelPath) {
		final String path = actorPathForModel(modelPath);
		if (path == null) {
			return null;
		}
		// The key is lower-cased so paths differing only in case share one entry.
		final String key = path.toLowerCase(Locale.ROOT);
		if (actors.containsKey(key)) {
			return actors.get(key);
		}
		FaceFxActor actor = null;
		try {
			final byte[] bytes = read(path);
			if (bytes != null) {
				actor = FaceFxActor.read(bytes);
			}
		}
		catch (final IOException | RuntimeException ignored) {
			// no face file for this model, or one the reader rejects
		}
		// A null result is cached too, and containsKey tells it apart from "not tried", so a
		// missing or rejected file is read only once.
		actors.put(key, actor);
		return actor;
	}

	/** The speaker name a face filename resolves to. */
	public static String speakerOfActor(final String actorPath) {
		return FaceFxAnimIndex.speakerOfFile(actorPath.replace('/', '\\'));
	}

	/** The resolved animation for a model's speaker, or null. */
	public FaceFxAnimSet.Anim animFor(final String modelPath, final String tokenWord) {
		final String actorPath = actorPathForModel(modelPath);
		final String speaker = (actorPath == null) ? null : speakerOfActor(actorPath);
		return index().find(speaker, tokenWord);
	}

	/**
	 * The lock ensures the index is built only once under concurrent calls.
	 */
	private synchronized FaceFxAnimIndex index() {
		FaceFxAnimIndex built = index;
		if (built == null) {
			built = new FaceFxAnimIndex(listAnimsets(), this::read);
			index = built;
		}
		return built;
	}

	/**
	 * The game animsets plus the map's own; single-scope play is the data
	 * source's listing verbatim.
	 */
	public Collection<String> listAnimsets() {
		if (gameData == null) {
			return data.getListfileByExtension(".animset_ingame");
		}
		final List<String> game = gameAnimsets(gameData);
		if (mapData == null) {
			return game;
		}
		// This copies the list because the game list is shared and unmodifiable. Map entries
		// follow the game ones and are not deduplicated against them.
		final List<String> composed = new ArrayList<>(game);
		composed.addAll(mapData.getListfileByExtension(".animset_ingame"));
		return composed;
	}

	/** Builds the index now. */
	public void prepare() {
		index();
	}

	private byte[] read(final String path) throws IOException {
		// A missing path gives null instead of an exception from read.
		if (!data.has(path)) {
			return null;
		}
		final ByteBuffer buffer = data.read(path);
		if (buffer == null) {
			return null;
		}
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return bytes;
	}
}
