package com.normerel.zalsalix.launcher;

import com.normerel.zalsalix.datasources.GraphicsSet;
import com.normerel.zalsalix.datasources.GraphicsSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.ToIntFunction;

/**
 * The options catalog the desktop launcher presents. Every row names its options.txt {@code key}; rows with a
 * {@code legacyFlag} also mirror that older key.
 */
public final class LauncherOptions {
	private LauncherOptions() {
	}

	/** options.txt key for the selected perf-display mode ({@link #PERF_OFF}/{@link #PERF_FPS}/{@link #PERF_FULL}). */
	public static final String KEY_PERF_INDICATOR = "perfIndicator";
	public static final String KEY_VSYNC = "vsync";
	public static final String KEY_FRAME_CAP = "frameCap";

	/**
	 * Frame-rate caps the chooser offers, parallel to {@link #FRAME_CAP_NAMES} (0 = uncapped).
	 */
	public static final int[] FRAME_CAPS = { 0, 30, 40, 45, 60, 90, 120 };
	/**
	 * Must stay the same length and order as FRAME_CAPS; the chosen index selects from both.
	 */
	public static final String[] FRAME_CAP_NAMES = { "options_cap_none", "options_cap_30", "options_cap_40",
			"options_cap_45", "options_cap_60", "options_cap_90", "options_cap_120" };

	/**
	 * Only the unit-shadows row has a legacy flag and a computed default. The builder calls mutate
	 * these shared rows once at class load.
	 */
	public static final List<Row> GRAPHICS = Collections.unmodifiableList(Arrays.asList(
			new Row("options_particles", Kind.RADIO, "particles", 2,
					"options_low", "options_medium", "options_high").applies(Applies.LIVE),
			new Row("options_unit_shadows", Kind.RADIO, "unitShadowMode", "unitShadows", 2,
					"options_shadows_off", "options_shadows_blob", "options_shadows_full")
					.defaultedBy(LauncherOptions::unitShadowsDefault).applies(Applies.NEXT_GAME),
			new Row("options_gamma", Kind.SLIDER, "gamma", 50, "options_low", "options_high")
					.applies(Applies.LIVE),
			new Row("options_perf_indicator", Kind.RADIO, KEY_PERF_INDICATOR, 1,
					"options_perf_off", "options_perf_fps", "options_perf_full").applies(Applies.LIVE)));

	/** Off / FPS only / full breakdown — see {@link #KEY_PERF_INDICATOR}. */
	public static final int PERF_OFF = 0;
	public static final int PERF_FPS = 1;
	public static final int PERF_FULL = 2;

	/** Graphics-set choices, each with its tooltip. */
	public static final String[][] GRAPHICS_SETS = {
			{ "options_graphics_sd", "options_graphics_sd" },
			{ "options_graphics_hd", "options_graphics_hd_locked" },
			{ "options_graphics_de", "options_graphics_de_locked" } };

	public static final String[] TEXTURE_SIZES = { "options_texture_512", "options_texture_1024", "options_texture_2048",
			"options_texture_full" };

	/** The first texture-size choice that is unlimited or holds {@code max}; else the last one. */
	public static int textureSizeChoice(final int max) {
		// Indexes GraphicsSettings.TEXTURE_SIZES, which must line up with the TEXTURE_SIZES
		// labels. A max of 0 or below matches only an unlimited (0) entry. Example: with sizes
		// 512, 1024, 2048, 0, a max of 1500 picks index 2.
		final int[] sizes = GraphicsSettings.TEXTURE_SIZES;
		for (int i = 0; i < sizes.length; i++) {
			if (sizes[i] == 0 || (max > 0 && max <= sizes[i])) {
				return i;
			}
		}
		return sizes.length - 1;
	}

	// 100%/85%/70%/50%.
	public static final String[] RENDER_SCALES = { "options_scale_100", "options_scale_85", "options_scale_70",
			"options_scale_50" };

	/** An explicit UnitShadows setting (Full or Blob) wins; else Blob for the classic set and Full otherwise. */
	public static int unitShadowsDefault(final EngineSettings settings) {
		// Trimmed and case-insensitive. Any other value, including empty, defers to the graphics
		// set.
		final String unitShadows = settings.graphics("UnitShadows", "").trim();
		if (unitShadows.equalsIgnoreCase("Full")) {
			return 2;
		}
		if (unitShadows.equalsIgnoreCase("Blob")) {
			return 1;
		}
		return GraphicsSet.fromIniName(settings.graphics("Set", ""))
				== GraphicsSet.CLASSIC
						? 1
						: 2;
	}

	/** Where a change is felt. */
	public enum Applies {
		/**
		 * NONE carries a null tip.
		 */
		NONE(null), LIVE("options_applies_live"), NEXT_GAME("options_applies_next");

		public final String tip;

		Applies(final String tip) {
			this.tip = tip;
		}
	}

	public static final List<Row> GAMEPLAY = Collections.unmodifiableList(Arrays.asList(
			slider("options_scroll", "mouseScroll", 50, "options_slow", "options_fast"), check("options_tooltips", "enhancedTooltips", true),
			check("options_health_bars", "statusBars", false), check("options_formation", "formationMovement", true),
			check("options_cine_portraits", "cinePortraits", false),
			check("options_hero_bars", "newHeroBars", true)));

	public static final List<Row> SOUND = Collections.unmodifiableList(Arrays.asList(
			check("options_sound_effects", "sound", true),
			slider("options_sound_volume", "soundVolume", 100, "options_low", "options_high"),
			check("launcher_music", "music", true),
			slider("options_music_volume", "musicVolume", 40, "options_low", "options_high"),
			check("options_ambient", "ambientSounds", true),
			check("options_movement", "movementSounds", true),
			check("options_unit_sounds", "unitSounds", true),
			check("options_subtitles", "subtitles", true)));

	private static Row check(final String label, final String key, final boolean fallback) {
		// A check row's fallback is stored as 1 or 0.
		return new Row(label, Kind.CHECK, key, fallback ? 1 : 0);
	}

	private static Row slider(final String label, final String key, final int fallback,
							  final String minLabel, final String maxLabel) {
		return new Row(label, Kind.SLIDER, key, fallback, minLabel, maxLabel);
	}

	public enum Kind {
		CHECK, SLIDER, RADIO
	}

	public static final class Row {
		public final String label;
		public final Kind kind;
		public final String key;
		/** Older options.txt flag key; mirrored on every write. */
		private final String legacyFlag;
		public final int fallback;
		public final List<String> choices;
		/** Where a change is felt. */
		private Applies applies = Applies.NONE;
		/** Computed default for rows without a stored value (see {@link #unitShadowsDefault}). */
		private ToIntFunction<EngineSettings> fallbackOf;

		public Row(final String label, final Kind kind, final String key, final int fallback, final String... choices) {
			this(label, kind, key, null, fallback, choices);
		}

		public Row(final String label, final Kind kind, final String key, final String legacyFlag,
				   final int fallback, final String... choices) {
			this.label = label;
			this.kind = kind;
			this.key = key;
			this.legacyFlag = legacyFlag;
			this.fallback = fallback;
			this.choices = Collections.unmodifiableList(Arrays.asList(choices));
		}

		/**
		 * Returns this for chaining.
		 */
		public Row applies(final Applies applies) {
			this.applies = applies;
			return this;
		}

		public Applies applies() {
			return applies;
		}

		public Row defaultedBy(final ToIntFunction<EngineSettings> fallbackOf) {
			this.fallbackOf = fallbackOf;
			return this;
		}

		public int value(final EngineSettings settings) {
			if (kind == Kind.CHECK) {
				// Check rows ignore legacyFlag and fallbackOf when reading.
				return settings.flag(key, fallback != 0) ? 1 : 0;
			}
			// Without a stored number, a legacy flag set to false reads as the first choice.
			if (legacyFlag != null && settings.number(key, -1) < 0 && !settings.flag(legacyFlag, true)) {
				return 0;
			}
			// fallbackOf runs on every read, even when a number is stored.
			int stored = settings.number(key, fallbackOf != null ? fallbackOf.applyAsInt(settings) : fallback);
			if (kind == Kind.RADIO) {
				// Clamp an out-of-range stored value to the available choices.
				stored = Math.max(0, Math.min(choices.size() - 1, stored));
			}
			return stored;
		}

		public void set(final EngineSettings settings, final int value) {
			if (kind == Kind.CHECK) {
				settings.setFlag(key, value != 0);
			} else {
				settings.setNumber(key, value);
			}
			if (legacyFlag != null) {
				// Choice 0 writes the legacy flag false and any other value writes true.
				settings.setFlag(legacyFlag, value != 0);
			}
		}
	}

	/**
	 * The index of the highest frame cap at or below the requested one; 0 (uncapped) when none is.
	 */
	public static int frameCapChoice(final int cap) {
		int best = 0;
		// Starts at 1 because the 0 (uncapped) entry would match any non-negative cap. Example: a
		// cap of 50 picks index 3 (45), a cap of 20 picks 0, and 500 picks 6 (120).
		for (int i = 1; i < FRAME_CAPS.length; i++) {
			if (FRAME_CAPS[i] <= cap) {
				best = i;
			}
		}
		return best;
	}
}
