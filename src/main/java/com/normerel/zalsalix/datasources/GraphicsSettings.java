package com.normerel.zalsalix.datasources;

import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.HashedGameObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntSupplier;

/**
 * The {@code [Graphics]} section of the preferences:
 * <ul>
 * <li><b>Set</b>: which installed data is rendered from, resolved to a
 * {@link GraphicsSet}.</li>
 * <li><b>TextureSize</b>: a manual cap on texture resolution. {@code 0} means
 * no cap; absent means "match the device", and {@code DeviceTextureSize} is what
 * that adaptive default resolved to.</li>
 * <li><b>RenderScale</b>: the world render resolution as a percentage of the
 * window.</li>
 * </ul>
 */
public final class GraphicsSettings {
	public static final int MIN_RENDER_SCALE = 50;
	/**
	 * Largest first. renderScaleChoice returns indexes into this order and keeps the earlier,
	 * larger entry on a tie.
	 */
	public static final int[] RENDER_SCALES = { 100, 85, 70, MIN_RENDER_SCALE };
	/**
	 * 0 stands for no cap, the same meaning configuredTextureSize and textureCap give it.
	 */
	public static final int[] TEXTURE_SIZES = { 512, 1024, 2048, 0 };
	public static final String KEY_SET = "Set";
	public static final String KEY_TEXTURE_SIZE = "TextureSize";
	public static final String KEY_TEXTURE_COMPRESSION = "TextureCompression";
	public static final String KEY_RENDER_SCALE = "RenderScale";
	public static final String KEY_UNIT_SHADOWS = "UnitShadows";
	public static final String SECTION = "Graphics";

	private static final String LOCALES = "\\_locales\\";

	/** The device-matched default, absent a manual cap. */
	private static final String KEY_DEFAULT_TEXTURE_SIZE = "DeviceTextureSize";
	/** Below this, 1024 textures are off the table outright. */
	private static final long LOW_MEMORY_MB = 4608;
	/** At least this lets the larger texture sizes through. */
	private static final long TABLET_MEMORY_MB = 6144;
	/** Below this much dedicated VRAM, the card cannot hold 2048 textures. */
	private static final long LOW_VIDEO_MEMORY_MB = 3072;

	/**
	 * Names a {@link MemoryTier} that overrides the device's detected memory;
	 * anything that is not a tier's name leaves the detected memory in use.
	 */
	public static final String MEMORY_TIER_PROPERTY = "zalsalix.memtier";
	/**
	 * Zero or negative means unknown: textureCap then applies no cap, and MemoryTier.of answers
	 * UNLIMITED. It is volatile so that a value set on one thread is seen by readers on others.
	 */
	private static volatile long deviceMemoryMb;
	/** Software renderers that report no memory of their own. */
	private static final String[] SOFTWARE_RENDERERS = {
			"llvmpipe",
			"softpipe",
			"swiftshader",
			"microsoft basic",
			"gdi generic" };
	public static void apply(final DataTable table, final GraphicsSet set, final int textureSize) {
		final Element section = section(table);
		section.setField(KEY_SET, set.getIniName());
		// A negative size writes nothing and leaves whatever TextureSize is already stored.
		if (textureSize >= 0) {
			section.setField(KEY_TEXTURE_SIZE, Integer.toString(textureSize));
		}
	}

	public static void apply(final DataTable table, final GraphicsSet set, final int textureSize,
			final int renderScalePercent) {
		apply(table, set, textureSize);
		setRenderScalePercent(table, renderScalePercent);
	}

	/** Remembers the adaptive default, so the preferences can show what it is. */
	public static void applyDefaultTextureSize(final DataTable table, final int textureSize) {
		// Written only once. An existing parseable value is kept, and a stored non-number is
		// replaced.
		if (table != null && deviceDefaultTextureSize(table) < 0) {
			section(table).setField(KEY_DEFAULT_TEXTURE_SIZE, Integer.toString(textureSize));
		}
	}

	public static boolean compressionWanted(final String configured, final boolean hdMaxOn) {
		// Null counts as empty. Only the listed words force a choice; anything else falls back to
		// hdMaxOn.
		final String text = configured == null ? "" : configured.trim();
		if (text.equalsIgnoreCase("off") || text.equalsIgnoreCase("false") || text.equals("0")) {
			return false;
		}
		if (text.equalsIgnoreCase("on") || text.equalsIgnoreCase("true") || text.equals("1")) {
			return true;
		}
		return hdMaxOn;
	}

	private static boolean compressionWanted(final DataTable table, final boolean hdMaxOn) {
		final Element section = table == null ? null : table.get(SECTION);
		return compressionWanted(section == null ? "" : section.getField(KEY_TEXTURE_COMPRESSION), hdMaxOn);
	}

	public static int configuredTextureSize(final DataTable table) {
		final Element section = table == null ? null : table.get(SECTION);
		final String raw = section == null ? "" : section.getField(KEY_TEXTURE_SIZE).trim();
		if (raw.isEmpty()) {
			return -1;
		}
		try {
			// Negative numbers clamp to 0, meaning no cap. The value -1 is kept for absent or
			// unreadable input, which sends callers to the device default.
			return Math.max(0, Integer.parseInt(raw));
		}
		catch (final NumberFormatException notANumber) {
			return -1;
		}
	}

	/** The adaptive texture size: none without HD data, 1024 on a roomy tablet, else 512. */
	public static int defaultTextureSize(final boolean hdAvailable, final boolean tablet, final long memoryMb) {
		if (!hdAvailable) {
			return 0;
		}
		if (tablet && memoryMb >= TABLET_MEMORY_MB) {
			return 1024;
		}
		return 512;
	}

	/** The device cap on loaded texture resolution, 0 meaning no limit. */
	public static int textureCap(final long deviceMemoryMb, final boolean compressed) {
		// Unknown memory imposes no cap. For example, 4096 MB gives 512; 5000 MB gives 1024
		// compressed and 512 uncompressed; 8192 MB gives 2048 compressed and 1024 uncompressed.
		if (deviceMemoryMb <= 0) {
			return 0;
		}
		if (deviceMemoryMb < LOW_MEMORY_MB) {
			return 512;
		}
		if (deviceMemoryMb < TABLET_MEMORY_MB) {
			return compressed ? 1024 : 512;
		}
		return compressed ? 2048 : 1024;
	}

	/**
	 * Whether textures are loaded compressed: never for the classic set or where
	 * compression is unsupported, otherwise as configured.
	 */
	public static boolean textureCompression(final DataTable table, final GraphicsSet set, final boolean deviceKnown,
			final boolean classicSupported) {
		if (set == GraphicsSet.CLASSIC) {
			return false;
		}
		if (!classicSupported) {
			return false;
		}
		// The value passed as deviceKnown is the default whenever TextureCompression names neither
		// on nor off.
		return compressionWanted(table, deviceKnown);
	}

	public static int textureSize(final DataTable table) {
		final int configured = configuredTextureSize(table);
		// There is no device cap here. The result is the configured size, else the remembered
		// default, else 0 for no cap.
		return Math.max(0, configured < 0 ? deviceDefaultTextureSize(table) : configured);
	}

	public static int textureSize(final DataTable table, final GraphicsSet set, final IntSupplier deviceDefault) {
		return textureSize(table, set, deviceDefault, true);
	}

	public static int textureSize(final DataTable table, final GraphicsSet set, final IntSupplier deviceDefault,
			final boolean classicSupported) {
		final int configured = configuredTextureSize(table);
		// The classic set honours any configured cap and no device cap.
		if (set == GraphicsSet.CLASSIC) {
			// An absent setting (-1) becomes 0, so classic is uncapped unless a size is
			// configured.
			return Math.max(0, configured);
		}
		final long deviceMemoryMb = deviceMemoryMb();
		// Compression defaults to on only when device memory is known, and the cap depends on
		// compression.
		final boolean compressed = textureCompression(table, set, deviceMemoryMb > 0, classicSupported);
		final int cap = textureCap(deviceMemoryMb, compressed);
		int n = configured;
		if (n < 0) {
			// A remembered device default wins over asking the supplier again.
			final int learned = deviceDefaultTextureSize(table);
			// The supplier runs only when nothing is configured or remembered. A negative answer
			// counts as no cap.
			n = learned >= 0 ? learned : Math.max(0, deviceDefault.getAsInt());
		}
		// The cap applies last, to configured sizes too: 2048 configured under a 512 cap yields
		// 512.
		return limitToCap(n, cap);
	}

	/** No cap, or no better size: the ceiling applies. */
	public static int limitToCap(final int n, final int cap) {
		// A request for no cap (0) takes the ceiling, and anything above the ceiling is cut down.
		// With cap 1024, both 0 and 2048 give 1024, while 512 stays 512. With cap 0, n is returned
		// unchanged.
		if (cap > 0 && (n == 0 || n > cap)) {
			return cap;
		}
		return n;
	}

	public static String locale(final List<String> warPaths) {
		for (final String path : warPaths) {
			// The path is lowercased and its slashes normalised, so "x/_Locales/AbCd.w3mod" yields
			// "abcd".
			final String find = path.trim().toLowerCase(Locale.US).replace('/', '\\');
			final int at = find.indexOf(LOCALES);
			if (at >= 0 && find.endsWith(".w3mod")) {
				return find.substring(at + LOCALES.length(), find.length() - ".w3mod".length());
			}
		}
		// The first matching path wins. With no match the answer is enus.
		return "enus";
	}

	public static String locale(final DataTable table) {
		final Element sources = table == null ? null : table.get("DataSources");
		if (sources == null) {
			return "enus";
		}
		final List<String> paths = new ArrayList<>();
		// Reads Prefixes00 up to one less than the section's field count and splits each field on
		// commas. Empty fields are skipped.
		for (int index = 0; index < sources.size(); index++) {
			final String field = sources.getField(String.format(Locale.ROOT, "Prefixes%02d", index));
			if (!field.isEmpty()) {
				paths.addAll(Arrays.asList(field.split(",")));
			}
		}
		return locale(paths);
	}

	/** This device's memory class, assuming it is what it claims to be. */
	public static MemoryTier memoryTier() {
		return MemoryTier.of(deviceMemoryMb());
	}

	/**
	 * @return Whether units cast model shadows: {@code Full} always does,
	 *         {@code Blob} never does, and otherwise every set but Classic does.
	 */
	public static boolean modelUnitShadows(final DataTable table, final GraphicsSet set,
			final boolean classicIsReal) {
		final Element section = table == null ? null : table.get(SECTION);
		final String v = section == null ? "" : section.getField(KEY_UNIT_SHADOWS).trim();
		if (v.equalsIgnoreCase("Full")) {
			return true;
		}
		if (v.equalsIgnoreCase("Blob")) {
			return false;
		}
		return set != GraphicsSet.CLASSIC;
	}

	private static int parseRenderScale(final String text) {
		try {
			// Clamped to 50..100: "120" gives 100 and "30" gives 50. Blank or non-numeric text
			// gives 100.
			return Math.max(MIN_RENDER_SCALE, Math.min(100, Integer.parseInt(text.trim())));
		}
		catch (final NumberFormatException notANumber) {
			return 100;
		}
	}

	public static float renderScale(final DataTable table) {
		return renderScalePercent(table) / 100f;
	}

	/** The index in {@link #RENDER_SCALES} closest to the given percentage. */
	public static int renderScaleChoice(final int percent) {
		int best = 0;
		for (int index = 1; index < RENDER_SCALES.length; index++) {
			// Strict less-than keeps the earlier entry on a tie. For example, 60 is 10 from both
			// 70 and 50, so 70 is picked.
			if (Math.abs(RENDER_SCALES[index] - percent) < Math.abs(RENDER_SCALES[best] - percent)) {
				best = index;
			}
		}
		return best;
	}

	public static int renderScalePercent(final String value) {
		final String text = value.trim();
		// A trailing percent sign is accepted, so "85%" and "85" read the same. The value must not
		// be null.
		if (text.endsWith("%")) {
			return parseRenderScale(text.substring(0, text.length() - 1));
		}
		return parseRenderScale(text);
	}

	public static int renderScalePercent(final DataTable table) {
		final Element section = table == null ? null : table.get(SECTION);
		return renderScalePercent(section == null ? "" : section.getField(KEY_RENDER_SCALE));
	}

	public static long deviceMemoryMb() {
		// The tier property is read on every call, so setting it later takes effect at once.
		return tierMemoryMb(System.getProperty(MEMORY_TIER_PROPERTY), deviceMemoryMb);
	}

	/** The memory the named tier stands for, or the given memory when no tier is named. */
	public static long tierMemoryMb(final String tierName, final long memoryMb) {
		final MemoryTier tier = MemoryTier.fromName(tierName);
		if (tier == null) {
			return memoryMb;
		}
		// The real memory is kept if it already falls in the named tier. LOW with 4000 MB stays
		// 4000; LOW with 8192 MB becomes 3584; UNLIMITED with any known memory becomes 0, which
		// means unknown.
		return tier.typicalMemoryMb(memoryMb);
	}

	/** Device memory classes, with the texture limits each one takes. */
	public enum MemoryTier {
		/**
		 * Each typical memory lies inside its own tier's range in of(), so of(typical) returns the
		 * same tier; keep that true when changing them. The budgets are int products widened to
		 * long, so a budget of 2048 * 1024 * 1024 or more needs a long operand.
		 */
		LOW(1, 192 * 1024 * 1024, 3584),
		MEDIUM(0, 384 * 1024 * 1024, 5632),
		HIGH(0, 0, 8192),
		UNLIMITED(0, 0, 0);

		public static MemoryTier fromName(final String name) {
			if (name == null) {
				return null;
			}
			final String wanted = name.trim();
			for (final MemoryTier tier : values()) {
				if (tier.name().equalsIgnoreCase(wanted)) {
					return tier;
				}
			}
			return null;
		}

		public static MemoryTier of(final long memoryMb) {
			// These are the same thresholds textureCap uses: under 4608 MB is LOW, under 6144 MB
			// is MEDIUM.
			if (memoryMb <= 0) {
				return UNLIMITED;
			}
			if (memoryMb < LOW_MEMORY_MB) {
				return LOW;
			}
			if (memoryMb < TABLET_MEMORY_MB) {
				return MEDIUM;
			}
			return HIGH;
		}

		private final int skippedLevels;

		private final long textureBudget;

		private final long typicalMemoryMb;

		MemoryTier(final int skippedLevels, final long textureBudget, final long typicalMemoryMb) {
			this.skippedLevels = skippedLevels;
			this.textureBudget = textureBudget;
			this.typicalMemoryMb = typicalMemoryMb;
		}

		public int skippedLevels() {
			return skippedLevels;
		}

		public long textureBudget() {
			return textureBudget;
		}

		public long typicalMemoryMb(final long actualMemoryMb) {
			return of(actualMemoryMb) == this ? actualMemoryMb : typicalMemoryMb;
		}
	}

	public static void setDeviceMemoryMb(final long megabytes) {
		deviceMemoryMb = megabytes;
	}

	public static void setRenderScalePercent(final DataTable table, final int percent) {
		// Stored clamped to 50..100, the same range renderScalePercent reads back.
		section(table).setField(KEY_RENDER_SCALE, Integer.toString(Math.max(MIN_RENDER_SCALE, Math.min(100, percent))));
	}

	/**
	 * The remembered device default texture size, or {@code -1} when none is
	 * stored or it is not a number.
	 */
	private static int deviceDefaultTextureSize(final DataTable table) {
		final Element section = table == null ? null : table.get(SECTION);
		final String raw = section == null ? "" : section.getField(KEY_DEFAULT_TEXTURE_SIZE).trim();
		try {
			return raw.isEmpty() ? -1 : Math.max(0, Integer.parseInt(raw));
		}
		catch (final NumberFormatException notANumber) {
			return -1;
		}
	}

	/** On desktop, VRAM decides the default size where it is known. */
	public static int desktopDefaultTextureSize(final String renderer, final long videoMemoryMb) {
		// Known VRAM decides on its own: under 3072 MB gives 1024. With unknown VRAM, a null
		// renderer gets 2048.
		if (videoMemoryMb > 0) {
			return videoMemoryMb < LOW_VIDEO_MEMORY_MB ? 1024 : 2048;
		}
		if (renderer == null) {
			return 2048;
		}
		final String lowered = renderer.toLowerCase(Locale.ROOT);
		for (final String software : SOFTWARE_RENDERERS) {
			if (lowered.contains(software)) {
				return 1024;
			}
		}
		// Intel parts other than Arc cards, and Radeon integrated graphics, get the
		// smaller size.
		final boolean integratedIntel = lowered.contains("intel") && !lowered.matches(".*arc\\(tm\\) [ab]\\d{3}.*");
		// matches() must cover the whole string, hence the .* around the Arc pattern above. Radeon
		// names ending in "graphics" and lacking " rx " count as integrated.
		final boolean integratedRadeon = lowered.contains("radeon") && lowered.trim().endsWith("graphics")
				&& !lowered.contains(" rx ");
		return integratedIntel || integratedRadeon ? 1024 : 2048;
	}

	/** The game's data, layered with the given set's art in the configured languages. */
	public static DataSource gameData(final DataSource source, final DataTable preferences,
			final GraphicsSet set) {
		return LayeredDataSource.wrap(source, set, languages(preferences));
	}

	public static GraphicsSet gameGraphics(final DataTable preferences, final boolean brokenBoot,
			final boolean hdTranslatable, final boolean deAvailable) {
		// A normal boot follows the preferences, except that classic becomes Reforged whenever DE
		// data is available.
		if (!brokenBoot) {
			final GraphicsSet set = GraphicsSettings.graphicsSet(preferences);
			return deAvailable && set == GraphicsSet.CLASSIC ? GraphicsSet.REFORGED : set;
		}
		// After a broken boot the preferences are ignored.
		return hdTranslatable || deAvailable ? GraphicsSet.REFORGED : GraphicsSet.CLASSIC;
	}

	public static GraphicsSet graphicsSet(final DataTable table) {
		final Element section = table == null ? null : table.get(SECTION);
		return GraphicsSet.fromIniName(section == null ? null : section.getField(KEY_SET));
	}

	private static String[] languages(final DataTable table) {
		final String locale = locale(table);
		final String configured = GameLanguage.configured(table).toLowerCase(Locale.ROOT);
		// The configured language comes first so it outranks the data's locale. If the two match,
		// only one entry is kept.
		return configured.isEmpty() || configured.equals(locale) ? new String[] { locale }
				: new String[] { configured, locale };
	}

	private static Element section(final DataTable table) {
		// Creates and registers the section when it is absent. A null table throws
		// NullPointerException.
		Element section = table.get(SECTION);
		if (section == null) {
			section = new Element(SECTION, table);
			table.put(SECTION, section);
		}
		return section;
	}

	private GraphicsSettings() {}

}
