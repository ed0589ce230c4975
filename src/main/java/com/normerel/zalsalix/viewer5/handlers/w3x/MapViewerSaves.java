package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedGame;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedInterfaceState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CSoundVolumeGroup;

/**
 * Save / load plumbing for the map viewer: the interface-state snapshot taken
 * into a save, its restoration on load, the scripted-load request handshake,
 * and the deferred pending-save flush.
 */
final class MapViewerSaves {
	private MapViewerSaves() {
	}

	public static void requestLoadGame(final War3MapViewer viewer, final FileHandle saveFile) {
		requestLoadGame(viewer, saveFile, false);
	}

	public static void requestSaveGame(final War3MapViewer viewer, final FileHandle saveFile) {
		// Only records the file; the write happens at the next runPendingSaveRequests. A second
		// request before then replaces the first.
		viewer.pendingSave = saveFile;
	}

	/**
	 * Captures the interface state (from the interface-state keeper, if any)
	 * plus the world environment - day/night, sky, blight, fog, water, view
	 * settings, alt icon, sound volumes - into a snapshot for a save file.
	 */
	public static SavedInterfaceState captureInterfaceState(final War3MapViewer viewer) {
		// Without a keeper the snapshot starts empty, but the environment fields below are filled
		// in either way.
		final SavedInterfaceState state = viewer.interfaceStateKeeper == null ? new SavedInterfaceState()
				: viewer.interfaceStateKeeper.captureInterfaceState();
		state.dayNightTerrainModel = viewer.dayNightTerrainModel;
		state.dayNightUnitModel = viewer.dayNightUnitModel;
		state.skyModel = viewer.skyModel;
		state.blightGround = viewer.terrain.captureBlight(false);
		// The seen (fog-of-war) blight layer.
		state.blightSeen = viewer.terrain.captureBlight(true);
		final FogSettings fogSettings = viewer.worldScene.fogSettings;
		state.fogStyle = fogSettings.style.ordinal();
		final Color fogColor = fogSettings.color;
		// Copies the components into a new array, so later changes to the live fog color don't
		// reach the snapshot.
		state.fogColor = new float[]{fogColor.r, fogColor.g, fogColor.b, fogColor.a};
		state.fogDensity = fogSettings.density;
		state.fogStart = fogSettings.start;
		state.fogEnd = fogSettings.end;
		state.fogMaxOpacity = fogSettings.maxOpacity;
		state.fogHeightMin = fogSettings.heightMin;
		state.fogHeightMax = fogSettings.heightMax;
		state.fogDrawOverSky = fogSettings.drawOverSky;
		state.waterColor = viewer.waterColor;
		state.allyColorFilterState = viewer.getAllyColorFilter().getState();
		state.occlusion = viewer.viewSettings.occlusion;
		state.worldFogBoundary = viewer.viewSettings.worldFogBoundary;
		state.waterDeforms = viewer.viewSettings.waterDeforms;
		state.restartMissionDisabled = viewer.restartMissionDisabled;
		state.altMinimapIcon = viewer.altMinimapIcon;
		// Sound mixer group scales, indexed by volume group ordinal.
		final CSoundVolumeGroup[] volumeGroups = CSoundVolumeGroup.VALUES;
		// Sized from VALUES so every group's ordinal is a valid index.
		state.volumeGroupScales = new float[volumeGroups.length];
		for (final CSoundVolumeGroup volumeGroup : volumeGroups) {
			state.volumeGroupScales[volumeGroup.ordinal()] = viewer.soundMixer.getGroupScale(volumeGroup);
		}
		return state;
	}

	public static void restoreInterfaceState(final War3MapViewer viewer, final SavedInterfaceState state) {
		if (state.dayNightTerrainModel != null) {
			viewer.setDayNightModels(state.dayNightTerrainModel, state.dayNightUnitModel);
		}
		if (state.skyModel != null) {
			viewer.setSkyModel(state.skyModel);
		}
		viewer.terrain.restoreBlight(state.blightGround, state.blightSeen);
		// A null color means the snapshot holds no fog data, and the current fog settings are left
		// alone.
		if (state.fogColor != null) {
			final FogSettings fogSettings = viewer.worldScene.fogSettings;
			fogSettings.setStyleByIndex(state.fogStyle);
			fogSettings.color = new Color(state.fogColor[0], state.fogColor[1], state.fogColor[2],
					state.fogColor[3]);
			fogSettings.density = state.fogDensity;
			fogSettings.start = state.fogStart;
			fogSettings.end = state.fogEnd;
			// A max opacity of zero or less leaves the current opacity, height range and
			// draw-over-sky values in place.
			if (state.fogMaxOpacity > 0) {
				fogSettings.maxOpacity = state.fogMaxOpacity;
				fogSettings.heightMin = state.fogHeightMin;
				fogSettings.heightMax = state.fogHeightMax;
				fogSettings.drawOverSky = state.fogDrawOverSky;
			}
		}
		if (state.waterColor != null) {
			viewer.setWaterBaseColor(state.waterColor);
		}
		viewer.getAllyColorFilter().setState(state.allyColorFilterState);
		viewer.viewSettings.occlusion = state.occlusion;
		viewer.viewSettings.waterDeforms = state.waterDeforms;
		viewer.viewSettings.worldFogBoundary = state.worldFogBoundary;
		// The terrain needs the boundary too; setting only the view flag would not reach it.
		viewer.terrain.setWorldFogBoundary(state.worldFogBoundary);
		viewer.restartMissionDisabled = state.restartMissionDisabled;
		viewer.altMinimapIcon = state.altMinimapIcon;
		// Per-group restore: groups missing from the saved array (or all groups,
		// if there is no array) are set to unity.
		final CSoundVolumeGroup[] volumeGroups = CSoundVolumeGroup.VALUES;
		for (final CSoundVolumeGroup volumeGroup : volumeGroups) {
			viewer.soundMixer.setGroupScale(volumeGroup,
					(state.volumeGroupScales != null && volumeGroup.ordinal() < state.volumeGroupScales.length)
							? state.volumeGroupScales[volumeGroup.ordinal()] : 1.0f);
		}
		// Runs after the environment fields are applied, so the keeper sees the restored world.
		if (viewer.interfaceStateKeeper != null) {
			viewer.interfaceStateKeeper.restoreInterfaceState(state);
		}
	}

	public static void runAfterPendingSave(final War3MapViewer viewer, final Runnable runnable) {
		// With no save pending the action runs at once. Otherwise it replaces any earlier queued
		// action and runs after the save is written.
		if (viewer.pendingSave == null) {
			runnable.run();
		} else {
			viewer.afterPendingSave = runnable;
		}
	}
	/**
	 * Flushes pending save/load requests. A pending save is written first; if a
	 * follow-up action was queued behind it, that runs instead of the pending load
	 * this time.
	 */
	public static void runPendingSaveRequests(final War3MapViewer viewer) {
		if (viewer.pendingSave != null) {
			final FileHandle saveFile = viewer.pendingSave;
			// Cleared before the write and the listener call, so a new save requested from the
			// listener survives to the next flush.
			viewer.pendingSave = null;
			// During replay playback the write is skipped and reported as successful.
			final boolean success = viewer.isReplayPlayback() || SavedGame.save(viewer, saveFile);
			if (viewer.saveGameListener != null) {
				viewer.saveGameListener.saveFinished(saveFile, success);
			}
			if (viewer.afterPendingSave != null) {
				final Runnable runnable = viewer.afterPendingSave;
				// Cleared before running, so the action may queue another one.
				viewer.afterPendingSave = null;
				runnable.run();
				// Any pending load stays queued for a later flush.
				return;
			}
		}
		// A load waits until a listener is set; the request is kept until then.
		if (viewer.pendingLoad != null && viewer.loadGameListener != null) {
			final FileHandle loadFile = viewer.pendingLoad;
			viewer.pendingLoad = null;
			viewer.loadGameListener.loadRequested(loadFile, viewer.pendingLoadByScript);
		}
	}

	/**
	 * Queues a request to load a save file; it is handed to the load game
	 * listener when pending requests are flushed.
	 */
	public static void requestLoadGame(final War3MapViewer viewer, final FileHandle saveFile, final boolean fromScript) {
		viewer.pendingLoad = saveFile;
		viewer.pendingLoadByScript = fromScript;
	}
}
