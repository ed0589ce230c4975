/*
 * Decides what a viewer may see: fog states to terrain shades, the fog of war that is shown
 * (local, one replay player, merged replay players or fully revealed for observers), and
 * visibility checks for units, points and sounds. replayVisionPlayer selects the mode: -2 follows
 * the local player, -1 merges all replay vision players, and zero or more follows that player
 * alone. Buildings that fall back into fog are swapped for fog ghosts. applyMapTerrainFog builds
 * fog settings from the map information, stores them as the defaults and copies them into the
 * world scene through resetTerrainFog.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.graphics.Color;
import com.normerel.zalsalix.parsers.w3x.w3i.War3MapW3i;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.FogStyle;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderFogGhost;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

final class MapViewerVision {
	private MapViewerVision() {
	}

	/**
	 * Maps a fog-of-war state to the shade shown on the terrain. Fogged areas get a
	 * fixed shade; masked areas only get one when the map makes them partially
	 * visible.
	 */
	static byte getFogShade(final War3MapViewer viewer, final byte fogOfWarState) {
		if (fogOfWarState == CFogState.FOGGED.getMask()) {
			return (byte) 168;
		}
		else if ((fogOfWarState == CFogState.MASKED.getMask()) && isMaskedAreasPartiallyVisible(viewer)) {
			return (byte) 214;
		}
		// Any other state is passed through unchanged, and so is MASKED when the map lacks the
		// flag.
		return fogOfWarState;
	}

	/**
	 * If the loaded map has the "Masked Areas are Partially Visible" flag.
	 */
	static boolean isMaskedAreasPartiallyVisible(final War3MapViewer viewer) {
		return (viewer.lastLoadedMapInformation != null) && viewer.lastLoadedMapInformation.hasFlag(0x10);
	}

	static void setReplayVision(final War3MapViewer viewer, final int playerId, final boolean fogOfWar) {
		viewer.replayVisionPlayer = playerId;
		viewer.replayFogShown = fogOfWar;
		if (viewer.replayFogOfWar == null) {
			// The replay fog is made once and kept across calls; only its sources and contents
			// change.
			viewer.replayFogOfWar = new CPlayerFogOfWar(viewer.simulation.getPathingGrid());
		}
		viewer.replayVisionSources.clear();
		for (int i = 0; i < viewer.getGameData().getMaxPlayers(); i++) {
			final CPlayer player = viewer.simulation.getPlayer(i);
			if (viewer.isReplayVisionPlayer(player)) {
				viewer.replayVisionSources.add(player.getFogOfWar());
			}
		}
		// With fog off every cell is revealed; with fog on, updateReplayVision merges the sources
		// only in the -1 mode.
		if (!fogOfWar) {
			viewer.replayFogOfWar.revealAll();
		}
		else {
			MapViewerVision.updateReplayVision(viewer);
		}
		// An observer fog of war, once set, stays on the terrain, so replay vision changes don't
		// replace it there.
		if (viewer.observerFogOfWar == null) {
			viewer.terrain.setFogOfWarData(viewer.simulation, viewer.getFogOfWar());
		}
	}

	static void updateReplayVision(final War3MapViewer viewer) {
		if ((viewer.replayVisionPlayer == -1) && viewer.replayFogShown) {
			viewer.replayFogOfWar.showMostVisibleOf(viewer.replayVisionSources);
		}
	}

	static boolean isViewedPlayer(final War3MapViewer viewer, final int playerId) {
		// -2 follows the local player and -1 any player the replay shows; other values name one
		// player.
		if (viewer.replayVisionPlayer == -2) {
			return playerId == viewer.localPlayerIndex;
		}
		else if (viewer.replayVisionPlayer == -1) {
			return viewer.isReplayVisionPlayer(viewer.simulation.getPlayer(playerId));
		}
		return playerId == viewer.replayVisionPlayer;
	}

	static int getViewingPlayerIndex(final War3MapViewer viewer) {
		return viewer.replayVisionPlayer >= 0 ? viewer.replayVisionPlayer : viewer.localPlayerIndex;
	}

	/**
	 * Checks the fog of war of the viewer's vision to determine if a sound at the
	 * given location should be heard.
	 */
	static boolean isSoundHeardAt(final War3MapViewer viewer, final float x, final float y) {
		if (viewer.simulation == null) {
			// Sounds play before a simulation exists, whereas isPointShownToViewer returns false
			// in that case.
			return true; // no simulation yet
		}
		return viewer.getFogOfWar().isVisible(viewer.simulation, viewer.simulation.getPathingGrid(), x, y);
	}

	/**
	 * Checks whether a point is visible in the vision the viewer is showing, same
	 * as the sound check.
	 */
	static boolean isPointShownToViewer(final War3MapViewer viewer, final float x, final float y) {
		if (viewer.simulation == null) {
			return false;
		}
		return viewer.getFogOfWar().isVisible(viewer.simulation, viewer.simulation.getPathingGrid(), x, y);
	}

	/**
	 * A building that the viewer saw and that the fog now covers is shown by a fog ghost, a still
	 * copy that stands until its place is seen again; the ghosts follow the fog.
	 */
	static void updateFogGhosts(final War3MapViewer viewer) {
		if ((viewer.worldScene == null) || (viewer.worldScene.fogFilter == null)) {
			return;
		}
		for (final RenderUnit peer : viewer.units) {
			final CUnit unit = peer.getSimulationUnit();
			// Skips buildings that already have a ghost, so each fog spell makes at most one
			// ghost.
			if ((peer.instance == null) || (peer.getFogGhost() != null) || !unit.isBuilding() || unit.isDead()) {
				continue;
			}
			if (isPointShownToViewer(viewer, peer.getX(), peer.getY())) {
				peer.seenByViewer = true;
			}
			else if (peer.seenByViewer) {
				peer.seenByViewer = false;
				final RenderFogGhost ghost = new RenderFogGhost(viewer, peer);
				peer.setFogGhost(ghost);
				viewer.fogGhosts.add(ghost);
			}
		}
		// Each ghost updates itself and is removed from the list when its update returns true.
		viewer.fogGhosts.removeIf(ghost -> ghost.update(viewer));
	}

	static boolean isShownToViewer(final War3MapViewer viewer, final CUnit unit) {
		// Without the -2 mode and without fog shown, every unit counts as shown.
		if ((viewer.replayVisionPlayer == -2) || viewer.replayFogShown) {
			if (viewer.replayVisionPlayer == -1) {
				// In the merged mode a unit is shown when any replay vision player can see it.
				for (int i = 0; i < viewer.getGameData().getMaxPlayers(); i++) {
					final CPlayer player = viewer.simulation.getPlayer(i);
					if (viewer.isReplayVisionPlayer(player) && unit.isVisible(viewer.simulation, i)) {
						return true;
					}
				}
				return false;
			}
			return unit.isVisible(viewer.simulation, getViewingPlayerIndex(viewer));
		}
		return true;
	}

	/**
	 * Removes the fog of war from the terrain entirely.
	 */
	static void startObserverView(final War3MapViewer viewer) {
		// Only the first call has an effect; later calls leave the existing observer fog in place.
		if (viewer.observerFogOfWar == null) {
			viewer.observerFogOfWar = new CPlayerFogOfWar(viewer.simulation.getPathingGrid());
			viewer.observerFogOfWar.revealAll();
			viewer.terrain.setFogOfWarData(viewer.simulation, viewer.observerFogOfWar);
		}
	}

	static byte fadeLineOfSightColor(final byte lastFogStateColor, final byte targetFogStateColor) {
		final short last = (short) (lastFogStateColor & 0xFF);
		final short target = (short) (targetFogStateColor & 0xFF);
		// Bytes are read as unsigned 0-255; from 200 toward 100 the difference is -100, the step
		// is capped at 9, and the result is 191.
		final short unsignedShortDifference = (short) (target - last);
		// moves at most 9 toward the target per call
		final short magnitudeDiff = (short) Math.min(9, Math.abs(unsignedShortDifference));
		final short signedDiff = (short) ((unsignedShortDifference < 0 ? -1 : 1) * magnitudeDiff);
		return (byte) ((last + signedDiff) & 0xFF);
	}

	static void applyMapTerrainFog(final War3MapViewer viewer, final War3MapW3i w3i) {
		final int mapStyle = w3i.getUseTerrainFog();
		// Style 0 or an index past the FogStyle values leaves the current defaults in place.
		if ((mapStyle <= 0) || (mapStyle >= FogStyle.values().length)) {
			return;
		}
		final short[] mapFogColor = w3i.getFogColor();
		final FogSettings settings = new FogSettings();
		settings.setStyleByIndex(mapStyle);
		settings.start = w3i.getFogHeight()[0];
		settings.end = w3i.getFogHeight()[1];
		final float[] mapRange = w3i.getFogLinearRange();
		// A linear map range replaces the fog heights as start and end only when its end is
		// positive and above its start.
		if ((mapStyle == FogStyle.LINEAR.ordinal()) && (mapRange[1] > mapRange[0]) && (mapRange[1] > 0)) {
			settings.start = mapRange[0];
			settings.end = mapRange[1];
		}
		final float mapOpacity = w3i.getFogMaxOpacity();
		// Opacity outside the open range between 0 and 1 becomes 1.
		settings.maxOpacity = (mapOpacity > 0) && (mapOpacity < 1) ? mapOpacity : 1;
		final float[] mapHeightRange = w3i.getFogHeightRange();
		if (mapHeightRange[1] > mapHeightRange[0]) {
			settings.heightMin = mapHeightRange[0];
			settings.heightMax = mapHeightRange[1];
		}
		settings.drawOverSky = w3i.isFogDrawOverSky();
		settings.density = w3i.getFogDensity();

		// Each channel is masked to 0-255 and scaled, so 255 becomes 1.0; alpha is always 1.
		settings.color = new Color((mapFogColor[0] & 0xFF) / 255f, ((mapFogColor[1] & 0xFF) / 255f),
				((mapFogColor[2] & 0xFF) / 255f), 1.0f);
		viewer.defaultFogSettings = settings;
		resetTerrainFog(viewer);
	}

	static void resetTerrainFog(final War3MapViewer viewer) {
		if (viewer.defaultFogSettings != null) {
			viewer.worldScene.fogSettings.copyFrom(viewer.defaultFogSettings);
		}
	}
}
