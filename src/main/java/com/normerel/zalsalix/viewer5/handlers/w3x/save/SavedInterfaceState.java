package com.normerel.zalsalix.viewer5.handlers.w3x.save;

import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CTimerDialog;

import java.util.List;

/**
 * Saved snapshot of the interface and environment state: camera, interface
 * visibility, filter buttons, music, sky, fog, terrain, water, selection, scene
 * overlay and dialogs.
 */
public final class SavedInterfaceState {
	// --- Camera ---
	public float cameraX;
	public float cameraY;
	public float[] cameraFields;
	public float[] cameraBounds;

	// --- Interface visibility ---
	@SavedDefault("true")
	public boolean userUIEnabled = true;
	@SavedDefault("true")
	public boolean interfaceShown = true;
	public boolean userControlEnabled;

	// --- Ally / creep filter buttons ---
	public int allyColorFilterState;
	public boolean cinematicPanelsHidden;
	@SavedDefault("true")
	public boolean allyFilterButtonEnabled = true;
	@SavedDefault("true")
	public boolean creepFilterButtonEnabled = true;

	// --- Map music ---
	public String mapMusic;
	public String playingMusic;
	public boolean mapMusicRandom;
	public int mapMusicIndex;

	// --- Sky ---
	public String skyModel;

	// --- Fog ---
	public float fogStart;
	public float fogEnd;
	public float fogDensity;
	public float[] fogColor;
	public float fogMaxOpacity;
	public float fogHeightMin;
	public float fogHeightMax;
	public boolean fogDrawOverSky;
	public int fogStyle;

	// --- Terrain / shading ---
	public String dayNightTerrainModel;
	public float[] volumeGroupScales;
	@SavedDefault("true")
	public boolean occlusion = true;

	// --- Blight ---
	public byte[] blightGround;
	public byte[] blightSeen;

	// --- Water ---
	@SavedDefault("true")
	public boolean waterDeforms = true;
	public float[] waterColor;
	public boolean restartMissionDisabled;
	@SavedDefault("true")
	public boolean worldFogBoundary = true;

	// --- Control groups / selection ---
	public int selectionOff;
	// handle ids of the units in each control group
	public int[][] controlGroupHandleIds;
	public int[] selectedUnitHandleIds;

	// --- Scene image overlay ---
	public String sceneText;
	public String sceneSpeaker;
	/**
	 * The annotated default of -1 matches the initializer. Keep both equal.
	 */
	@SavedDefault("-1")
	public int sceneColor = -1;
	public float sceneVoiceover;
	public float sceneDuration;
	public float sceneElapsed;
	public boolean sceneActive;
	public int sceneUnitId;
	public boolean subtitlesForced;

	// --- Dialogs ---
	public List<CScriptDialog> scriptDialogs;
	/**
	 * Unlike selection and control groups, dialogs are kept as objects rather than as handle ids.
	 */
	public List<CTimerDialog> timerDialogs;

	// --- Cosmetics ---
	public String altMinimapIcon;
	public String cineFilterTexture;
	public float[] cineFilter;
	public String dayNightUnitModel;
}
