package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedTransient;

import java.util.ArrayList;
import java.util.List;

/**
 * Cross-player unit visibility: detection, invisibility and the minimap /
 * selection / targeting flags, bundled into one record so {@link CUnit} only
 * holds a reference to the whole.
 *
 * <p>
 * {@code unselectablePlayers}/{@code untargetablePlayers} are per-player bitmasks.
 *
 * <p>
 * {@code visionStamp} is the memo of the last vision-circle expansion.
 */
final class CUnitVisibilityState {
	boolean hideMinimapIcon;
	byte invisLevels = 0;
	final List<Integer> detectorLevels = new ArrayList<>(1);
	long detections = 0L;
	long seenByPlayers = 0L;
	/** The players of other sides whose detectors saw the invisible unit at the last look. */
	long detectedByPlayers = 0L;
	/** The players that the script has the unit share its vision with, one bit each. */
	long visionSharedPlayers = 0L;
	int ultravisionSources = 0;
	/**
	 * One bit per player in a long means these masks can cover at most 64 players.
	 */
	long unselectablePlayers = 0;
	long untargetablePlayers = 0;
	/**
	 * Memo of the last vision circle expansion, keyed by the unit's cell, the
	 * state of the map's blockers and the parameters that shaped the circle.
	 */
	@SavedTransient
	CUnitVisionStamp visionStamp;
	/** The memo of a capped unit's scan at its full radius, for the players it shares vision with. */
	@SavedTransient
	CUnitVisionStamp sharedVisionStamp;
	/** A unit of a computer sees no further than it looks for enemies. */
	boolean sightCapped;
}
