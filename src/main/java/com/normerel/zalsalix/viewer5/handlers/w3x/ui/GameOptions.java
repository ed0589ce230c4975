/*
 * Keeps every user option as an integer under a string key in one map. The map is loaded lazily
 * from a profile file on the first get() and written back only when save() is called. Getters fall
 * back to a default when a key is absent and clamp stored numbers into range, while setters store
 * values unchecked, with booleans as 1 or 0. apply() pushes the current values into the sound
 * mixer, the particle-detail constant, the frame limiter, the display-rate hint and, on desktop
 * only, vsync, so callers set values, then apply and save.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.Application.ApplicationType;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.normerel.zalsalix.util.DisplayRateHint;
import com.normerel.zalsalix.util.FrameLimiter;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CSaveStorage;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.CSoundMixer;

import java.util.HashMap;
import java.util.Map;

/**
 * The consolidated in-game settings store.
 *
 * <p>All game options (audio, video, gameplay) persist through this single class to one binary
 * file in the profile directory ({@code Options.dat}), written atomically.
 */
public final class GameOptions {
	/**
	 * Scroll factor reached at slider 100; SLOWEST_SCROLL_FACTOR is the factor at slider 0.
	 */
	private static final float FASTEST_SCROLL_FACTOR = 4f;
	private static final String FILE_NAME = "Options.dat";

	/**
	 * Used as the gamma default when no gamma value is stored.
	 */
	public static final int NEUTRAL_GAMMA = 50;

	/** 50 is neutral: 1x at 50, 0.25x at 0, 4x at 100. */
	public static final int NEUTRAL_SCROLL = 50;

	/** Particle-quality levels; each indexes {@link #PARTICLE_FACTORS}. */
	public static final int PARTICLES_HIGH = 2;

	public static final int PARTICLES_LOW = 0;
	public static final int PARTICLES_MEDIUM = 1;
	/**
	 * Indexed by getParticles(), which clamps to 0..2, so the index stays in bounds: low gives
	 * 0.5, medium 1, high 1.5.
	 */
	private static final float[] PARTICLE_FACTORS = {0.5f, 1f, 1.5f};
	private static final float SLOWEST_SCROLL_FACTOR = 0.25f;

	/** Shadow-mode values. */
	public static final int UNIT_SHADOWS_OFF = 0;

	public static final int UNIT_SHADOWS_BLOB = 1;
	public static final int UNIT_SHADOWS_FULL = 2;
	/**
	 * Cached instance that get() creates on demand and reload() discards.
	 */
	private static GameOptions current;

	/**
	 * Resolved through CSaveStorage on every call rather than cached.
	 */
	private static FileHandle file() {
		return CSaveStorage.profileFile(FILE_NAME);
	}

	public static GameOptions get() {
		if (current == null) {
			current = new GameOptions();
			// Any key the file does not supply keeps reading as its getter's default.
			current.read();
		}
		return current;
	}

	public static void reload() {
		current = null;
		// The new instance is read from the file, so changes made on the old one and not saved are
		// lost before apply() runs.
		GameOptions.get().apply();
	}

	public static boolean isVSyncAdjustable() {
		return Gdx.app.getType() == ApplicationType.Desktop;
	}

	private final Map<String, Integer> values = new HashMap<>();

	private GameOptions() {
	}

	private boolean flag(final String key, final boolean defaultValue) {
		final Integer stored = this.values.get(key);
		// Any nonzero stored value reads as true, not just 1.
		return stored == null ? defaultValue : stored != 0;
	}

	private int number(final String key, final int defaultValue, final int maxValue) {
		final Integer stored = this.values.get(key);
		// Only stored values are clamped to 0..maxValue, for example a stored frameCap of 300
		// reads as 240 and -5 reads as 0; the default is returned as given.
		return stored == null ? defaultValue : Math.max(0, Math.min(maxValue, stored));
	}

	private void read() {
		CSaveStorage.read(file(), in -> {
			// The layout is a count, then that many pairs of UTF key and int value, matching what
			// save() writes; a repeated key keeps its last value.
			final int count = in.readInt();
			for (int i = 0; i < count; i++) {
				final String key = in.readUTF();
				final int value = in.readInt();
				this.values.put(key, value);
			}
		});
	}

	private static float scrollFactor(final int slider) {
		// Piecewise linear with 1x at the neutral point: slider 0 gives 0.25, 25 gives 0.25 + 25 *
		// 0.75 / 50 = 0.625, 75 gives 1 + 25 * 3 / 50 = 2.5, and 100 gives 4.
		return slider <= NEUTRAL_SCROLL
			? SLOWEST_SCROLL_FACTOR + slider * (1f - SLOWEST_SCROLL_FACTOR) / NEUTRAL_SCROLL
			: 1f + (slider - NEUTRAL_SCROLL) * (FASTEST_SCROLL_FACTOR - 1f) / NEUTRAL_SCROLL;
	}

	private void setFlag(final String key, final boolean value) {
		this.values.put(key, value ? 1 : 0);
	}

	/** Apply the current values to the parts that act on changes immediately. */
	public void apply() {
		// Volumes are scaled from 0..100 to 0..1, and a channel switched off gives 0 whatever its
		// volume; the ambient, movement and unit channels are only on or off.
		CSoundMixer.setOptionScales(isSound() ? getSoundVolume() / 100f : 0f, isMusic() ? getMusicVolume() / 100f : 0f,
			isAmbientSounds() ? 1f : 0f, isMovementSounds() ? 1f : 0f, isUnitSounds() ? 1f : 0f);
		// Writes a shared static that other code reads, so the new particle level takes effect
		// through this assignment.
		ZalsalixConstants.MODEL_DETAIL_PARTICLE_FACTOR = PARTICLE_FACTORS[getParticles()];
		FrameLimiter.setMaxFps(getFrameCap());
		DisplayRateHint.Holder.frameCap(getFrameCap());

		// vsync is touched only on desktop, and a failure is logged instead of thrown, so the
		// settings applied above still stand.
		if (isVSyncAdjustable()) {
			try {
				Gdx.graphics.setVSync(isVSync());
			}
			catch (final RuntimeException exc) {
				Log.error(exc);
			}
		}
	}

	public int getAllyFilter() {
		return number("allyFilter", 0, 2);
	}

	public int getFrameCap() {
		return number("frameCap", 0, 240);
	}

	// Gamma is stored from 0 to 100 with neutral at 50, like the rest of the sliders
	public int getGamma() {
		return number("gamma", NEUTRAL_GAMMA, 100);
	}

	public int getKeyboardScroll() {
		return number("keyboardScroll", NEUTRAL_SCROLL, 100);
	}

	public float getKeyboardScrollFactor() {
		return scrollFactor(getKeyboardScroll());
	}

	public int getMouseScroll() {
		return number("mouseScroll", NEUTRAL_SCROLL, 100);
	}

	public float getMouseScrollFactor() {
		return scrollFactor(getMouseScroll());
	}

	public int getMusicVolume() {
		return number("musicVolume", 40, 100);
	}

	public int getParticles() {
		// High is both the default and the upper bound.
		return number("particles", PARTICLES_HIGH, PARTICLES_HIGH);
	}

	public int getPerfIndicator() {
		return number("perfIndicator", 1, 2);
	}

	public int getSoundVolume() {
		return number("soundVolume", 100, 100);
	}

	/** Returns the stored shadow mode, or -1 when none is stored. */
	public int getUnitShadowMode() {
		// -1 tells "no mode stored" apart from every real mode, and a stored mode is clamped to
		// 0..2.
		final Integer stored = this.values.get("unitShadowMode");
		return stored == null ? -1 : Math.max(0, Math.min(2, stored));
	}

	public boolean isAlwaysShowStatusBars() {
		return flag("statusBars", false);
	}

	public boolean isAmbientSounds() {
		return flag("ambientSounds", true);
	}

	public boolean isCinematicPortraits() {
		return flag("cinePortraits", false);
	}

	public boolean isEnhancedTooltips() {
		return flag("enhancedTooltips", true);
	}

	public boolean isFormationMovement() {
		return flag("formationMovement", true);
	}

	public boolean isFormationToggle() {
		return flag("formationToggle", true);
	}

	public boolean isMinimapCreeps() {
		return flag("minimapCreeps", true);
	}

	public boolean isMinimapTerrain() {
		return flag("minimapTerrain", true);
	}

	public boolean isMouseScrollDisabled() {
		return flag("mouseScrollDisabled", false);
	}

	public boolean isMovementSounds() {
		return flag("movementSounds", true);
	}

	public boolean isMusic() {
		return flag("music", true);
	}

	public boolean isNewHeroBars() {
		return flag("newHeroBars", true);
	}

	public boolean isSound() {
		return flag("sound", true);
	}

	public boolean isSubtitles() {
		return flag("subtitles", true);
	}

	public boolean isUnitShadows() {
		// A stored shadow mode takes precedence over the plain on/off flag.
		final int mode = getUnitShadowMode();
		// For example a stored BLOB mode gives true, a stored OFF mode gives false, and with
		// neither a mode nor the flag stored the result is true.
		return mode >= 0 ? mode != UNIT_SHADOWS_OFF : flag("unitShadows", true);
	}

	public boolean isUnitSounds() {
		return flag("unitSounds", true);
	}

	public boolean isVSync() {
		return flag("vsync", true);
	}

	public boolean save() {
		// Returns the result of the atomic write; entries come out in HashMap order, which read()
		// does not depend on.
		return CSaveStorage.writeAtomically(file(), out -> {
			out.writeInt(this.values.size());
			for (final Map.Entry<String, Integer> entry : this.values.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeInt(entry.getValue());
			}
		});
	}

	public void setAllyFilter(final int value) {
		// No range check here; getAllyFilter() clamps to 0..2 on read, as the other number getters
		// do for their setters.
		this.values.put("allyFilter", value);
	}

	public void setAlwaysShowStatusBars(final boolean value) {
		setFlag("statusBars", value);
	}

	public void setAmbientSounds(final boolean value) {
		setFlag("ambientSounds", value);
	}

	public void setCinematicPortraits(final boolean value) {
		setFlag("cinePortraits", value);
	}

	public void setEnhancedTooltips(final boolean value) {
		setFlag("enhancedTooltips", value);
	}

	public void setFormationMovement(final boolean value) {
		setFlag("formationMovement", value);
	}

	public void setFormationToggle(final boolean value) {
		setFlag("formationToggle", value);
	}

	public void setFrameCap(final int value) {
		this.values.put("frameCap", value);
	}

	public void setGamma(final int value) {
		this.values.put("gamma", value);
	}

	public void setKeyboardScroll(final int value) {
		this.values.put("keyboardScroll", value);
	}

	public void setMinimapCreeps(final boolean value) {
		setFlag("minimapCreeps", value);
	}

	public void setMinimapTerrain(final boolean value) {
		setFlag("minimapTerrain", value);
	}

	public void setMouseScroll(final int value) {
		this.values.put("mouseScroll", value);
	}

	public void setMouseScrollDisabled(final boolean value) {
		setFlag("mouseScrollDisabled", value);
	}

	public void setMovementSounds(final boolean value) {
		setFlag("movementSounds", value);
	}

	public void setMusic(final boolean value) {
		setFlag("music", value);
	}

	public void setMusicVolume(final int value) {
		this.values.put("musicVolume", value);
	}

	public void setNewHeroBars(final boolean value) {
		setFlag("newHeroBars", value);
	}

	public void setParticles(final int value) {
		this.values.put("particles", value);
	}

	public void setPerfIndicator(final int value) {
		this.values.put("perfIndicator", value);
	}

	public void setSound(final boolean value) {
		setFlag("sound", value);
	}

	public void setSoundVolume(final int value) {
		this.values.put("soundVolume", value);
	}

	public void setSubtitles(final boolean value) {
		setFlag("subtitles", value);
	}

	/**
	 * Keeps the mode consistent with the flag so that isUnitShadows() agrees with the value
	 * passed.
	 */
	public void setUnitShadows(final boolean value) {
		setFlag("unitShadows", value);
		if (!value) {
			// The OFF mode makes isUnitShadows() false even if some other code later sets a mode
			// check before the flag.
			this.values.put("unitShadowMode", UNIT_SHADOWS_OFF);
		}
		else if (getUnitShadowMode() == UNIT_SHADOWS_OFF) {
			// Only an OFF mode is cleared, so the flag decides again; a stored BLOB or FULL mode
			// is left as it is.
			this.values.remove("unitShadowMode");
		}
	}

	public void setUnitSounds(final boolean value) {
		setFlag("unitSounds", value);
	}

	public void setVSync(final boolean value) {
		setFlag("vsync", value);
	}
}
