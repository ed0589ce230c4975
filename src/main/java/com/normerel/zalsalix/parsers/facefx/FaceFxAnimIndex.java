package com.normerel.zalsalix.parsers.facefx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the FaceFX anim for a spoken sound.
 *
 * <p>
 * AnimSet files are indexed by speaker (their file name). A sound's anim is
 * named after the sound's file stem and is looked up in the speaker's
 * AnimSets, those in the sound path's chapter folder first.
 *
 * <p>
 * AnimSets are parsed lazily and the most recently used ones are kept; a file
 * that fails to load or parse is not tried again.
 */
public final class FaceFxAnimIndex {

	public interface Loader {
		/** The raw file bytes, or null/throw when it does not exist. */
		byte[] load(String archivePath) throws IOException;
	}

	public static final String ANIMSET_EXTENSION = ".animset_ingame";
	private static final String ANIMATION_FOLDER = "facialanimation\\";
	private static final String PACKAGE_END = ".w3mod\\";
	/** Number of parsed AnimSets kept in memory. */
	private static final int KEPT_ANIMSETS = 12;

	/** The speaker part of line names like Pxx_<speaker>_<n>[a]. */
	private static final Pattern LINE_SPEAKER = Pattern.compile("^[A-Za-z]\\d+_?([A-Za-z][A-Za-z_]*?)_?\\d+[A-Za-z]?$");

	private final Loader loader;
	private final Map<String, List<String>> bySpeaker = new HashMap<>();
	/**
	 * Access order plus removeEldestEntry keeps only the 12 most recently used sets. Even get()
	 * reorders the map.
	 */
	private final Map<String, FaceFxAnimSet> animsets = new LinkedHashMap<String, FaceFxAnimSet>(16, 0.75f,
			true) {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean removeEldestEntry(final Map.Entry<String, FaceFxAnimSet> e) {
			return size() > KEPT_ANIMSETS;
		}
	};
	/**
	 * Never cleared, so a file that failed once stays skipped for this index's lifetime.
	 */
	private final Set<String> unusable = new HashSet<>();
	/**
	 * Caches hits and misses. NONE marks a miss because a null value would look like an absent
	 * key.
	 */
	private final Map<String, Object> answers = new HashMap<>();
	private static final Object NONE = new Object();

	public FaceFxAnimIndex(final Collection<String> slkPaths, final Loader loader) {
		this.loader = loader;
		final Set<String> seen = new HashSet<>();
		if (slkPaths != null) {
			for (final String path : slkPaths) {
				// Only AnimSet files, matched case-insensitively.
				if (!path.toLowerCase(Locale.ROOT).endsWith(ANIMSET_EXTENSION)) {
					continue;
				}
				final String logical = logicalPath(path);
				// The same logical path in another case is dropped; the first spelling is kept.
				if (!seen.add(logical.toLowerCase(Locale.ROOT))) {
					continue;
				}
				// Speaker keys are lower-case; candidates lower-cases its lookup to match.
				final String speaker = speakerOfFile(logical);
				List<String> files = bySpeaker.get(speaker);
				if (files == null) {
					files = new ArrayList<>();
					bySpeaker.put(speaker, files);
				}
				files.add(logical);
			}
		}
	}

	/**
	 * Chapter folder of an animset, the folder holding its facialanimation
	 * folder, e.g. {@code "c01"} for
	 * {@code ...\c01\facialanimation\speaker.animset_ingame}.
	 */
	public static String chapterOf(final String logicalPath) {
		final String lower = logicalPath.toLowerCase(Locale.ROOT);
		final int at = lower.indexOf(ANIMATION_FOLDER);
		// 0 means no folder before facialanimation, hence no chapter.
		if (at <= 0) {
			return null;
		}
		// Example: "c01\facialanimation\x" gives at 4, chapterEnd 3, chapterStart 0, so "c01".
		final int chapterEnd = at - 1;
		final int chapterStart = lower.lastIndexOf('\\', chapterEnd - 1) + 1;
		return chapterStart < chapterEnd ? lower.substring(chapterStart, chapterEnd) : null;
	}

	/**
	 * The path with backslashes and without everything up to the last
	 * {@code .w3mod\} folder.
	 */
	public static String logicalPath(final String animsetPath) {
		final String normalized = animsetPath.replace('/', '\\');
		// lastIndexOf: with nested packages only the part inside the innermost one is kept.
		final int inside = normalized.toLowerCase(Locale.ROOT).lastIndexOf(PACKAGE_END);
		return inside < 0 ? normalized : normalized.substring(inside + PACKAGE_END.length());
	}

	private FaceFxAnimSet animset(final String path) {
		FaceFxAnimSet set = animsets.get(path);
		if (set == null && !unusable.contains(path)) {
			set = null;
			try {
				// A null result, a thrown IOException and a parse failure all mark the path
				// unusable.
				final byte[] bytes = loader.load(path);
				if (bytes != null) {
					set = FaceFxAnimSet.read(bytes);
				}
			} catch (IOException | RuntimeException ignored) {
			}
			if (set == null) {
				unusable.add(path);
			} else {
				animsets.put(path, set);
			}
		}
		return set;
	}

	private FaceFxAnimSet.Anim search(final String speaker, final String animName, final String soundPath) {
		for (final String path : candidates(speaker, soundPath)) {
			final FaceFxAnimSet set = animset(path);
			if (set != null) {
				final FaceFxAnimSet.Anim anim = set.find(animName);
				if (anim != null) {
					return anim;
				}
			}
		}
		return null;
	}

	/** The speaker an animset belongs to: its file name, lower-cased. */
	public static String speakerOfFile(final String logicalPath) {
		final String name = logicalPath.substring(logicalPath.lastIndexOf('\\') + 1);
		final int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).toLowerCase(Locale.ROOT);
	}

	/**
	 * The speaker a line name says, lower-cased - {@code "speaker"} for
	 * {@code "P22_Speaker_8b"} - or null when the name has no such form.
	 */
	public static String speakerOfLine(final String lineName) {
		if (lineName == null) {
			return null;
		}
		final Matcher m = LINE_SPEAKER.matcher(lineName);
		return m.matches() ? m.group(1).toLowerCase(Locale.ROOT) : null;
	}

	/**
	 * The animset files of a speaker, those in the sound path's own chapter
	 * folder first.
	 */
	public List<String> candidates(final String speaker, final String soundPath) {
		final List<String> files = speaker == null ? null : bySpeaker.get(speaker.toLowerCase(Locale.ROOT));
		if (files == null) {
			return Collections.emptyList();
		}
		final String sound = soundPath == null ? "" : soundPath.replace('/', '\\').toLowerCase(Locale.ROOT);
		final ArrayList<String> ordered = new ArrayList<>(files.size());
		for (final String file : files) {
			final String chapter = chapterOf(file);
			// The chapter must appear as a whole folder, so "c1" does not match "\c10\".
			if (chapter != null && sound.contains("\\" + chapter + "\\")) {
				ordered.add(file);
			}
		}
		// Remaining files keep their order from the constructor.
		for (final String file : files) {
			if (!ordered.contains(file)) {
				ordered.add(file);
			}
		}
		return ordered;
	}

	/**
	 * The anim named after a sound's file stem, looked up under the given speaker
	 * first and then under the speaker that the anim name itself says. Answers,
	 * misses included, are cached per (speaker, anim name).
	 */
	public synchronized FaceFxAnimSet.Anim find(final String speaker, final String soundPath) {
		final String animName = FaceFxAnimSet.animNameForSound(soundPath);
		if (animName == null || animName.isEmpty()) {
			return null;
		}
		// A null speaker becomes "" in the key.
		final String key = (speaker == null ? "" : speaker.toLowerCase(Locale.ROOT)) + "|"
				+ animName.toLowerCase(Locale.ROOT);
		final Object cached = answers.get(key);
		if (cached != null) {
			return cached == NONE ? null : (FaceFxAnimSet.Anim) cached;
		}
		FaceFxAnimSet.Anim found = search(speaker, animName, soundPath);
		if (found == null) {
			final String clipSpeaker = speakerOfLine(animName);
			// equalsIgnoreCase(null) is false, so with no speaker the anim name's speaker is still
			// tried.
			if (clipSpeaker != null && !clipSpeaker.equalsIgnoreCase(speaker)) {
				found = search(clipSpeaker, animName, soundPath);
			}
		}
		answers.put(key, found == null ? NONE : found);
		return found;
	}
}
