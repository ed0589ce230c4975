package com.normerel.interpreter.ast.util;

import com.normerel.interpreter.ast.definition.JassDefinitionBlock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.zalsalix.parsers.jass.SmashJassParser;

/**
 * Parses JASS source text to AST blocks, and holds the parsed blocks of the
 * last few scripts for reuse.
 *
 * <p>
 * Entries are keyed by file name and only hit when the source bytes are equal.
 * They are held through soft references, and the least recently used ones are
 * dropped beyond {@link #MAX_ENTRIES}.
 */
public final class JassParseCache {
	private static final int MAX_ENTRIES = 6;

	/**
	 * Access order means get moves an entry to the end, so iteration from the front reaches the
	 * least recently used entries first.
	 */
	private static final Map<String, SoftReference<Entry>> ENTRIES = new LinkedHashMap<>(16, 0.75f, true);

	private JassParseCache() {
	}

	/**
	 * Parses {@code source} (labelled {@code jassFile}) into {@code program}.
	 *
	 * @param useCache pass {@code false} to keep the parse out of the cache; a
	 *                 matching cached entry is then used once and removed.
	 */
	public static void parse(final String jassFile, final InputStream source, final JassProgram program,
			final boolean useCache) throws IOException {
		// The whole stream is read before the lookup, because a hit needs equal bytes. The stream
		// is not closed here.
		final byte[] bytes = readAll(source);
		final List<JassDefinitionBlock> cached = take(jassFile, bytes, useCache);
		if (cached != null) {
			// A hit hands out the same unmodifiable list, and the same block objects, to every
			// caller.
			program.addAll(cached);
			return;
		}
		final List<JassDefinitionBlock> parsed = new ArrayList<>();
		// Parsing into a separate collector lets the blocks be cached before the program receives
		// them.
		final JassProgram collector = new JassProgram() {
			@Override
			public void addAll(final List<JassDefinitionBlock> blocks) {
				parsed.addAll(blocks);
			}
		};
		// The bytes are decoded as UTF-8.
		try (InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)) {
			new SmashJassParser(reader).scanAndParse(jassFile, collector);
		}
		if (useCache) {
			// Only the cached copy is wrapped as unmodifiable; this caller's program receives the
			// mutable list.
			put(jassFile, bytes, Collections.unmodifiableList(parsed));
		}
		program.addAll(parsed);
	}

	private static void put(final String jassFile, final byte[] bytes, final List<JassDefinitionBlock> blocks) {
		synchronized (ENTRIES) {
			ENTRIES.put(jassFile, new SoftReference<>(new Entry(bytes, blocks)));
			final Iterator<SoftReference<Entry>> oldest = ENTRIES.values().iterator();
			// Eviction runs from the oldest entry, so the entry just put survives while the size
			// is at most MAX_ENTRIES.
			while (ENTRIES.size() > MAX_ENTRIES && oldest.hasNext()) {
				oldest.next();
				oldest.remove();
			}
		}
	}

	private static byte[] readAll(final InputStream source) throws IOException {
		// available() only sizes the first buffer; reading continues until end of stream.
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(source.available(), 8192));
		final byte[] chunk = new byte[8192];
		int read;
		while ((read = source.read(chunk)) != -1) {
			buffer.write(chunk, 0, read);
		}
		return buffer.toByteArray();
	}

	private static List<JassDefinitionBlock> take(final String jassFile, final byte[] bytes, final boolean keepUsing) {
		synchronized (ENTRIES) {
			final SoftReference<Entry> ref = ENTRIES.get(jassFile);
			// A reference cleared by the garbage collector counts as a miss, but its key stays in
			// the map until it is replaced or evicted.
			final Entry entry = ref == null ? null : ref.get();
			if (entry == null || !Arrays.equals(entry.bytes, bytes)) {
				return null;
			}
			if (!keepUsing) {
				// A caller that does not use the cache takes the entry out.
				ENTRIES.remove(jassFile);
			}
			return entry.blocks;
		}
	}

	private static final class Entry {
		private final byte[] bytes;
		private final List<JassDefinitionBlock> blocks;

		private Entry(final byte[] bytes, final List<JassDefinitionBlock> blocks) {
			this.bytes = bytes;
			this.blocks = blocks;
		}
	}
}
