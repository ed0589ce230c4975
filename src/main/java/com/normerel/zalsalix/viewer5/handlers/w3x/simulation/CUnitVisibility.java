/*
 * Decides whether a unit may be targeted, seen or detected by a player, and writes what a unit
 * sees into a fog-of-war grid. Every targeting entry point ends in the seven-argument
 * canBeTargetedBy, and area targeting adds an invisibility gate before it. Visibility answers
 * combine ownership, alliance vision flags, shared unit vision, per-player detection bits and fog
 * state. updateFogOfWar picks a day, night or capped radius, reuses a per-unit vision stamp for
 * radii up to 32 cells, and hands off to scanSight, which walks cardinal rings and then diagonal
 * quadrants. updateSeenBy and updateDetections keep per-player bitmasks on unit.visibility, and
 * the latter fires detection events only for bits that were newly set.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.attacks.CUnitAttack;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.config.CBasePlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CMapControl;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.vision.CPlayerFogOfWar;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuff;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit.StateModBuffType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

import java.util.List;
import java.util.Set;

/**
 * Target-eligibility, visibility/detection queries and fog-of-war sight scans for
 * units. Holds no state of its own; every member is {@code static} and takes the
 * unit it acts on as its first parameter.
 */
final class CUnitVisibility {
	private CUnitVisibility() {
	}

	/**
	 * Only VISIBLE demands that the unit be visible to the source's player. The other modes call
	 * canBeTargetedBy with checkVisible false, so any invisibility gate is applied here instead,
	 * and each such rejection reports "Targetunit".
	 */
	public static boolean canBeAreaTargetedBy(CUnit unit, CSimulation game, CUnit source,
			final CAreaTargetVisibility areaTargetVisibility, final Set<CTargetType> targetsAllowed,
			final AbilityTargetCheckReceiver<CWidget> receiver) {
		switch (areaTargetVisibility) {
		case VISIBLE:
			return canBeTargetedBy(unit, game, source, true, targetsAllowed, receiver);
		case NOT_HIDDEN_GHOST:
			// The ghost test comes first, so a unit that is hidden by invisibility but carries no
			// ghost-flagged buff still passes in this mode.
			if (isGhostInvisible(unit)) {
				if (unit.isHiddenByInvisibility(game, source.getPlayerIndex())) {
					receiver.targetCheckFailed("Targetunit");
					return false;
				}
			}
			return canBeTargetedBy(unit, game, source, false, targetsAllowed, receiver);
		case NOT_INVISIBLE:
			if (unit.isHiddenByInvisibility(game, source.getPlayerIndex())) {
				receiver.targetCheckFailed("Targetunit");
				return false;
			}
			return canBeTargetedBy(unit, game, source, false, targetsAllowed, receiver);
		default:
			return canBeTargetedBy(unit, game, source, false, targetsAllowed, receiver);
		}
	}

	/**
	 * Checks whether <code>unit</code> may be targeted by <code>source</code> with the given
	 * target types, optionally also requiring it to be visible to the source's player.
	 * Reports the reason for a rejection to the receiver.
	 */
	public static boolean canBeTargetedBy(CUnit unit, CSimulation simulation, CUnit source,
			final boolean checkVisible, final Set<CTargetType> targetsAllowed,
			final AbilityTargetCheckReceiver<CWidget> receiver, final boolean isScriptOrder) {
		// friendOnly means FRIEND is allowed without ALLIES or PLAYERUNITS. For example, with
		// {FRIEND} a caster targeting itself is refused as "Notself" even though NOTSELF is
		// absent.
		final boolean friendOnly = targetsAllowed.contains(CTargetType.FRIEND)
				&& (!targetsAllowed.contains(CTargetType.ALLIES))
				&& (!targetsAllowed.contains(CTargetType.PLAYERUNITS));
		// Self-targeting is refused only when SELF is missing and either NOTSELF or friendOnly
		// holds. With {ALLIES}, for instance, the source may target itself.
		if ((unit == source) && (!targetsAllowed.contains(CTargetType.SELF))) {
			if (targetsAllowed.contains(CTargetType.NOTSELF) || (friendOnly)) {
				receiver.targetCheckFailed("Notself");
				return false;
			}
		}
		// PLAYERUNITS alone limits targets to the source's own units. Adding any of ALLIES,
		// FRIEND, NEUTRAL or ENEMIES widens the set, and the alliance checks further down then
		// decide.
		if (targetsAllowed.contains(CTargetType.PLAYERUNITS)) {
			if (source.getPlayerIndex() != unit.getPlayerIndex()) {
				if ((!targetsAllowed.contains(CTargetType.ALLIES))
						&& (!targetsAllowed.contains(CTargetType.FRIEND))
						&& (!targetsAllowed.contains(CTargetType.NEUTRAL))
						&& (!targetsAllowed.contains(CTargetType.ENEMIES))) {
					receiver.targetCheckFailed("Targetowned");
					return false;
				}
			}
		}
		if (targetsAllowed.contains(CTargetType.NON_MAGIC_IMMUNE) && unit.isMagicImmune()) {
			receiver.targetCheckFailed("Immunetomagic");
			return false;
		}
		// Limited magic immunity is rejected under NON_MAGIC_IMMUNE unless LIMITED_MAGIC_IMMUNE is
		// also allowed. Full immunity, checked just above, has no such exception.
		if (unit.isLimitedMagicImmune() && targetsAllowed.contains(CTargetType.NON_MAGIC_IMMUNE)
				&& !targetsAllowed.contains(CTargetType.LIMITED_MAGIC_IMMUNE)) {
			receiver.targetCheckFailed("Immunetomagic");
			return false;
		}
		// script orders skip the visibility check on units that are not invisible
		boolean skipInvisCheck = isScriptOrder && unit.visibility.invisLevels == 0;
		// && binds tighter than ||, so the untargetable bit rejects whenever checkVisible is set,
		// even for a script order. For example, with source player 3 and bit 8 (1 << 3) set in
		// untargetablePlayers, the check fails.
		if (checkVisible && (!skipInvisCheck && !unit.isVisible(simulation, source.getPlayerIndex())
				|| (unit.visibility.untargetablePlayers & (1 << source.getPlayerIndex())) != 0)) {
			receiver.targetCheckFailed("Targetunit");
			return false;
		}
		// The unique flags choose only the message. A repair-blocked unit is refused for
		// REPAIRABLE targeting whichever message is shown.
		if (unit.blocked.repairBlocked && targetsAllowed.contains(CTargetType.REPAIRABLE)) {
			if (unit.hasUniqueFlag("b_Frozen")) {
				receiver.targetCheckFailed("Notfrozenbldg");
			}
			else if (unit.hasUniqueFlag("b_LFire")) {
				receiver.targetCheckFailed("Notliquidfirebldg");
			}
			else {
				receiver.targetCheckFailed("Notthisunit");
			}
			return false;
		}
		// This block is entered only when the unit has a target-as type that is not allowed and
		// the allowed set names GROUND, STRUCTURE or AIR. It first reports the unit's own
		// mismatched type, then the type that was wanted. For example, targetedAs {AIR} against
		// allowed {GROUND} gives "Noair".
		if (!targetsAllowed.containsAll(unit.targetedAs)
				&& (targetsAllowed.contains(CTargetType.GROUND) || targetsAllowed.contains(CTargetType.STRUCTURE)
						|| targetsAllowed.contains(CTargetType.AIR))) {
			if (unit.targetedAs.contains(CTargetType.GROUND) && !targetsAllowed.contains(CTargetType.GROUND)) {
				receiver.targetCheckFailed("Noground");
				return false;
			}
			if (unit.targetedAs.contains(CTargetType.STRUCTURE) && !targetsAllowed.contains(CTargetType.STRUCTURE)) {
				receiver.targetCheckFailed("Nostructure");
				return false;
			}
			if (unit.targetedAs.contains(CTargetType.AIR) && !targetsAllowed.contains(CTargetType.AIR)) {
				receiver.targetCheckFailed("Noair");
				return false;
			}
			if (unit.targetedAs.contains(CTargetType.WARD) && !targetsAllowed.contains(CTargetType.WARD)) {
				receiver.targetCheckFailed("Noward");
				return false;
			}
			if (targetsAllowed.contains(CTargetType.GROUND)) {
				receiver.targetCheckFailed("Targetground");
				return false;
			}
			if (targetsAllowed.contains(CTargetType.STRUCTURE)) {
				receiver.targetCheckFailed("Targetstructure");
				return false;
			}
			if (targetsAllowed.contains(CTargetType.AIR)) {
				receiver.targetCheckFailed("Targetair");
				return false;
			}
			if (targetsAllowed.contains(CTargetType.WARD)) {
				receiver.targetCheckFailed("Targetward");
				return false;
			}
			receiver.targetCheckFailed("Notthisunit");
			return false;
		}
		// Alliances are read from the source player toward the unit's fakePlayerIndex, not its
		// playerIndex. Here PASSIVE marks a non-enemy and SHARED_SPELLS a friend.
		final CBasePlayer thisPlayer = simulation.getPlayer(source.getPlayerIndex());
		final boolean wantFriend = targetsAllowed.contains(CTargetType.FRIEND)
				|| targetsAllowed.contains(CTargetType.ALLIES) || targetsAllowed.contains(CTargetType.PLAYERUNITS);
		// The unit fails as an enemy when the source player is passive toward its player, unless
		// friends are wanted and shared spells hold, or NEUTRAL is allowed and shared spells don't
		// hold. This branch only reports, and then falls through to the final return false.
		if (targetsAllowed.contains(CTargetType.ENEMIES) && thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.PASSIVE)
				&& (!wantFriend || !thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.SHARED_SPELLS))
				&& (!targetsAllowed.contains(CTargetType.NEUTRAL) || thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.SHARED_SPELLS))) {
			receiver.targetCheckFailed("Targetenemy");
		}
		else if (wantFriend && !thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.SHARED_SPELLS)
				&& (!targetsAllowed.contains(CTargetType.ENEMIES) || thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.PASSIVE))
				&& (!targetsAllowed.contains(CTargetType.NEUTRAL)
						|| !thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.PASSIVE))) {
			// This is reached when friend types are wanted and shared spells are absent, and no
			// other allowed type accepts the unit. ENEMIES would accept it with no passive
			// alliance, and NEUTRAL would accept it with one. For example, {ALLIES} against a
			// player with neither alliance lands here.
			receiver.targetCheckFailed("Targetally");
		}
		else {
			// A neutral target is one with PASSIVE but without SHARED_SPELLS. The unit is refused
			// unless ENEMIES accepts it (not passive) or a friend type accepts it (shared spells).
			// Unlike the two branches above, this one returns directly.
			if (targetsAllowed.contains(CTargetType.NEUTRAL) && (!thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.PASSIVE)
					|| thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.SHARED_SPELLS))
					&& (!targetsAllowed.contains(CTargetType.ENEMIES)
							|| thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.PASSIVE))
					&& (!wantFriend || !thisPlayer.hasAlliance(unit.fakePlayerIndex, CAllianceType.SHARED_SPELLS))) {
				receiver.targetCheckFailed("Targetneutral");
				return false;
			}
			// MECHANICAL requires the mechanical classification, while ORGANIC rejects it. Both of
			// these failures fall through to the final return false.
			if (targetsAllowed.contains(CTargetType.MECHANICAL)
					&& !unit.classifications.contains(CUnitClassification.MECHANICAL)) {
				receiver.targetCheckFailed("Notorganic");
			}
			else if (targetsAllowed.contains(CTargetType.ORGANIC)
					&& unit.classifications.contains(CUnitClassification.MECHANICAL)) {
				receiver.targetCheckFailed("Notmechanical");
			}
			else {
				// Allowing both ANCIENT and NONANCIENT turns the ancient filter off entirely.
				final boolean targetsAll = targetsAllowed.contains(CTargetType.ANCIENT)
						&& targetsAllowed.contains(CTargetType.NONANCIENT);
				if ((!targetsAll) && (targetsAllowed.contains(CTargetType.ANCIENT)
						&& (!unit.classifications.contains(CUnitClassification.ANCIENT)))) {
					receiver.targetCheckFailed("Targetancient");
				}
				else if ((!targetsAll) && (targetsAllowed.contains(CTargetType.NONANCIENT)
						&& (unit.classifications.contains(CUnitClassification.ANCIENT)))) {
					receiver.targetCheckFailed("Notancient");
				}
				else {
					if (unit.isInvulnerable()) {
						if (!targetsAllowed.contains(CTargetType.INVULNERABLE)) {
							receiver.targetCheckFailed("Notinvulnerable");
							return false;
						}
					}
					else {
						// When INVULNERABLE is allowed without VULNERABLE, only invulnerable units
						// are accepted.
						if ((!targetsAllowed.contains(CTargetType.VULNERABLE))
								&& targetsAllowed.contains(CTargetType.INVULNERABLE)) {
							receiver.targetCheckFailed("Notthisunit");
							return false;
						}
					}
					// Hero status is taken from whether getHeroData() is null.
					if (targetsAllowed.contains(CTargetType.HERO) && (unit.getHeroData() == null)) {
						receiver.targetCheckFailed("Targethero");
					}
					else if (targetsAllowed.contains(CTargetType.NONHERO) && (unit.getHeroData() != null)) {
						receiver.targetCheckFailed("Nohero");
					}
					else {
						// A dead unit is accepted only if it is raisable, decays and is a usable
						// corpse, and DEAD is allowed. That is the only early true for a corpse.
						if (unit.isDead()) {
							if (unit.isRaisable() && unit.isDecays() && unit.isUsableCorpse()) {
								if (targetsAllowed.contains(CTargetType.DEAD)) {
									return true;
								}
								receiver.targetCheckFailed("Notcorpse");
							}
							else {
								receiver.targetCheckFailed("Targetunit");
							}
						}
						else {
							// A living unit is refused only when DEAD is allowed without ALIVE. A
							// set naming neither therefore accepts living units.
							if (targetsAllowed.contains(CTargetType.DEAD) && (!targetsAllowed.contains(CTargetType.ALIVE))) {
								receiver.targetCheckFailed("Targetcorpse");
							}
							else {
								return true;
							}
						}
					}
				}
			}
		}
		// Every branch above that reports a failure without its own return ends here.
		return false;
	}

	/**
	 * The night radius applies only at night with no ultravision source. With one or more sources
	 * the day radius is used around the clock. The sight cap is not applied here.
	 */
	public static float getCurrentSightRadius(CUnit unit, CSimulation simulation) {
		float sightRadius;
		if ((!simulation.isDay()) && (unit.visibility.ultravisionSources <= 0)) {
			sightRadius = unit.unitType.getSightRadiusNight();
		}
		else {
			sightRadius = unit.unitType.getSightRadiusDay();
		}
		return sightRadius;
	}

	/**
	 * A capped unit sees no farther than its default acquisition range plus SIGHT_CAP_SLACK. For
	 * example, a day radius of 1400 with acquisition 500 gives min(1400, 532) = 532.
	 */
	private static float getOwnSightRadius(CUnit unit, CSimulation simulation) {
		float sightRadius = getCurrentSightRadius(unit, simulation);
		if (unit.visibility.sightCapped) {
			sightRadius = Math.min(sightRadius,
					unit.unitType.getDefaultAcquisitionRange() + SIGHT_CAP_SLACK);
		}
		return sightRadius;
	}

	/**
	 * Returns true as soon as any attack's range exceeds MELEE_ATTACK_RANGE (128). A range of
	 * exactly 128, or an empty attack list, gives false.
	 */
	private static boolean hasRangedAttack(final CUnitType type) {
		for (final CUnitAttack attack : type.getAttacks()) {
			if (attack.getRange() > MELEE_ATTACK_RANGE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cap applies only to units whose owner's controller is not USER and whose default
	 * acquisition range is positive. Buildings are capped only if they have a ranged attack.
	 * getOwnSightRadius reads whatever this last stored.
	 */
	public static void initSightCap(CUnit unit, CSimulation game) {
		final CUnitType type = unit.unitType;
		unit.visibility.sightCapped = (game.getPlayer(unit.playerIndex).getController() != CMapControl.USER)
				&& (type.getDefaultAcquisitionRange() > 0f)
				&& (!type.isBuilding() || hasRangedAttack(type));
	}

	/**
	 * Paused units never count. Otherwise the unit is ghost-invisible if any INVISIBLE state buff
	 * has a value with bit 0x100 set.
	 */
	private static boolean isGhostInvisible(CUnit unit) {
		if (unit.paused) {
			return false;
		}
		final int stateModBuffsSize = unit.stateModBuffs.size();
		for (int i = 0; i < stateModBuffsSize; i++) {
			final StateModBuff stateModBuff = unit.stateModBuffs.get(i);
			if (stateModBuff.getBuffType() == StateModBuffType.INVISIBLE) {
				final long value = stateModBuff.getValue();
				if ((value != 0L) && (value & 0x100) != 0) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The unit is not hidden when it has no invisibility levels, is dead, or already carries the
	 * player's detection bit. Owners and players receiving its vision also see it. Otherwise it is
	 * hidden unless that player's fog is detecting its position at its invisibility levels.
	 */
	public static boolean isHiddenByInvisibility(CUnit unit, CSimulation simulation, int playerIndex) {
		if ((unit.visibility.invisLevels == 0) || unit.isDead() || ((unit.visibility.detections & (1 << playerIndex)) != 0)) {
			return false;
		}
		final CPlayer player = simulation.getPlayer(playerIndex);
		final CBasePlayer thisUnitPlayer = simulation.getPlayer(unit.playerIndex);
		if ((playerIndex == unit.playerIndex)
				|| thisUnitPlayer.hasAlliance(playerIndex, CAllianceType.SHARED_VISION)
				|| thisUnitPlayer.hasAlliance(playerIndex, CAllianceType.SHARED_VISION_FORCED)
				|| simulation.isUnitVisionShared(unit, player)) {
			return false;
		}
		return !player.getFogOfWar().isDetecting(simulation, simulation.getPathingGrid(), unit.getX(), unit.getY(),
				unit.visibility.invisLevels);
	}

	/**
	 * The order matters. A dead unit is visible to everyone, but an owner or vision-sharing ally
	 * counts only while the unit's current sight radius is above zero. With a radius of 0 the
	 * owner falls through to the later checks.
	 */
	public static boolean isVisible(CUnit unit, CSimulation simulation, int index) {
		final CPlayer player = simulation.getPlayer(index);
		final CBasePlayer thisPlayer = simulation.getPlayer(unit.playerIndex);
		if (unit.isDead() || (((index == unit.playerIndex)
				|| thisPlayer.hasAlliance(index, CAllianceType.SHARED_VISION)
				|| thisPlayer.hasAlliance(index, CAllianceType.SHARED_VISION_FORCED))
				&& (getCurrentSightRadius(unit, simulation) > 0))) {
			return true;
		}
		// a unit's vision can be shared with a player
		if (simulation.isUnitVisionShared(unit, player)) {
			return true;
		}
		// invisibility against a player who doesn't have detection
		if ((unit.visibility.invisLevels > 0) && ((unit.visibility.detections & (1 << index)) == 0)) {
			// For an undetected invisible unit, fog detection alone decides the result. The
			// neutral shortcut and the plain fog check below are never reached for it.
			return player.getFogOfWar().isDetecting(simulation, simulation.getPathingGrid(),
					unit.getX(), unit.getY(), unit.visibility.invisLevels);
		}
		// neutral players see every unit
		if (simulation.isNeutralPlayer(index)) {
			return true;
		}
		final CPlayerFogOfWar fogOfWar = player.getFogOfWar();
		return fogOfWar.isVisible(simulation, simulation.getPathingGrid(), unit.getX(), unit.getY());
	}

	/**
	 * Marks the viewer's center cell, then for each ring distance the four cardinal cells, then
	 * every in-sight cell of one diagonal quadrant mirrored four ways. With a stamp, each check
	 * also gets its slot in the stamp's note arrays.
	 */
	public static void scanSight(CSightWorld world, PathingGrid pathingGrid, final CPlayerFogOfWar fogOfWar,
			final float x, final float y, final int sightRadiusCells, final boolean isFlying,
			final int viewerTerrainZ, final List<Integer> detectorLevels, final CUnitVisionStamp visionStamp,
			final int visionBlockerVersion) {
		// Each detectorLevels entry holds a reach in cells above bit 8 and a detector mask in its
		// low byte. For example, (5 << 8) | 3 has reach 5 and mask 3. Any positive reach
		// contributes its mask at the center.
		byte detectorsHigh = 0;
		for (int i = 0, l = detectorLevels.size(); i < l; i++) {
			final int value = detectorLevels.get(i);
			final int detectionLevel = value >> 8;
			if (detectionLevel > 0) {
				detectorsHigh |= (byte) value;
			}
		}

		final int centerCellX = pathingGrid.getFogOfWarIndexX(x);
		final int centerCellY = pathingGrid.getFogOfWarIndexY(y);
		fogOfWar.setDetecting(centerCellX, centerCellY, CFogState.VISIBLE, detectorsHigh);

		// The scan's world offsets are measured from the center cell's sample point, not from the
		// raw x and y.
		final float centerX = pathingGrid.getFogOfWarSampleX(centerCellX);
		final float centerY = pathingGrid.getFogOfWarSampleY(centerCellY);
		final byte[] cardinalNotes;
		final byte[] diagonalNotes;
		// match is given the center, radius, viewer height, flying flag and blocker version before
		// the note arrays are read. The same arrays then serve the whole scan.
		if (visionStamp != null) {
			visionStamp.match(centerCellX, centerCellY, sightRadiusCells, viewerTerrainZ, isFlying, visionBlockerVersion);
			cardinalNotes = visionStamp.cardinalNotes();
			diagonalNotes = visionStamp.diagonalNotes();
		}
		else {
			cardinalNotes = null;
			diagonalNotes = null;
		}
		// The viewer cell stays set for every check below and is cleared only after both loops.
		fogOfWar.setViewerCell(centerCellX, centerCellY);
		for (int distanceCells = 1; distanceCells <= sightRadiusCells; distanceCells++) {
			byte thisRadiusDetectorsHigh = 0;
			for (int i = 0, l = detectorLevels.size(); i < l; i++) {
				final int value = detectorLevels.get(i);
				final int detectionLevel = value >> 8;
				// The comparison is strict, so a reach of 5 covers cardinal distances 1 to 4. An
				// entry with reach 5 and mask 3 adds 3 at distance 4 but not at distance 5.
				if (detectionLevel > distanceCells) {
					thisRadiusDetectorsHigh |= (byte) value;
				}
			}

			// Each check pairs the ring cell with its neighbor one step toward the center. The <<
			// 7 turns cells into world offsets of 128 per cell. For example, distance 3 gives
			// outer 384, inner 256 and rimIndex 2.
			final int rimIndex = distanceCells - 1;
			final int innerOffset = rimIndex << 7;
			final int outerOffset = distanceCells << 7;
			if (visionStamp != null) {
				// Cardinal note slots form four blocks of sightRadiusCells: minus-y, plus-y,
				// minus-x and plus-x. With a radius of 10 at distance 3 the slots are 2, 12, 22
				// and 32, so the array needs at least 4 × radius entries.
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX,
						centerCellY - distanceCells, centerCellX, centerCellY - distanceCells + 1, centerX, centerY - outerOffset, centerX,
						centerY - innerOffset, viewerTerrainZ, cardinalNotes, rimIndex);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX,
						centerCellY + distanceCells, centerCellX, centerCellY + distanceCells - 1, centerX, centerY + outerOffset, centerX,
						centerY + innerOffset, viewerTerrainZ, cardinalNotes, sightRadiusCells + rimIndex);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX - distanceCells,
						centerCellY, centerCellX - distanceCells + 1, centerCellY, centerX - outerOffset, centerY, centerX - innerOffset,
						centerY, viewerTerrainZ, cardinalNotes, (sightRadiusCells << 1) + rimIndex);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX + distanceCells,
						centerCellY, centerCellX + distanceCells - 1, centerCellY, centerX + outerOffset, centerY, centerX + innerOffset,
						centerY, viewerTerrainZ, cardinalNotes, (3 * sightRadiusCells) + rimIndex);
			}
			else {
				// These are the same four cardinal checks as above, minus the note array and slot.
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX,
						centerCellY - distanceCells, centerCellX, centerCellY - distanceCells + 1, centerX, centerY - outerOffset, centerX,
						centerY - innerOffset, viewerTerrainZ);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX,
						centerCellY + distanceCells, centerCellX, centerCellY + distanceCells - 1, centerX, centerY + outerOffset, centerX,
						centerY + innerOffset, viewerTerrainZ);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX - distanceCells,
						centerCellY, centerCellX - distanceCells + 1, centerCellY, centerX - outerOffset, centerY, centerX - innerOffset,
						centerY, viewerTerrainZ);
				fogOfWar.checkCardinalVision(world, pathingGrid, thisRadiusDetectorsHigh, isFlying, centerCellX + distanceCells,
						centerCellY, centerCellX + distanceCells - 1, centerCellY, centerX + outerOffset, centerY, centerX + innerOffset,
						centerY, viewerTerrainZ);
			}
		}

		// diagonals
		for (int cellOffsetY = 1; cellOffsetY <= sightRadiusCells; cellOffsetY++) {
			// This covers offsets 1 to the radius on both axes, a square quadrant. isInSight then
			// trims it to the cells in sight.
			for (int cellOffsetX = 1; cellOffsetX <= sightRadiusCells; cellOffsetX++) {
				// Squared distances avoid a square root. For example, offset (3, 4) gives 25, so a
				// detector reach of 5 (25 > 25 false) does not reach that cell.
				final float distanceCellsSquared = (cellOffsetY * cellOffsetY) + (cellOffsetX * cellOffsetX);

				byte thisDistanceDetectorsHigh = 0;
				for (int i = 0, l = detectorLevels.size(); i < l; i++) {
					final int value = detectorLevels.get(i);
					final int detectionLevel = value >> 8;
					if (detectionLevel * detectionLevel > distanceCellsSquared) {
						thisDistanceDetectorsHigh |= (byte) value;
					}
				}

				if (CPlayerFogOfWar.isInSight(cellOffsetX, cellOffsetY, sightRadiusCells)) {
					final int offsetX = cellOffsetX << 7;
					final int offsetY = cellOffsetY << 7;
					// Diagonal slots take four entries per quadrant cell, in the order top left,
					// bottom left, top right, bottom right. With a radius of 10 and offset (2, 3),
					// the base is 1 + 20 = 21, so the slots are 84 to 87. The array needs at least
					// 4 × radius² entries.
					final int diagonalNoteBase = (cellOffsetX - 1) + ((cellOffsetY - 1) * sightRadiusCells);
					final int diagonalNoteOffset = (diagonalNoteBase << 2); // four edges for each diagonal cell
					// Each call passes the cell and its neighbor one step toward the center on
					// both axes, with world corners 128 apart in that direction.
					if (visionStamp != null) {
						// top left
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX - cellOffsetX, centerCellY - cellOffsetY,
								centerCellX - cellOffsetX + 1, centerCellY - cellOffsetY + 1, centerX - offsetX,
								centerY - offsetY, centerX - offsetX + 128.0F,
								centerY - offsetY + 128.0F, viewerTerrainZ,
								diagonalNotes, diagonalNoteOffset + 0);
						// bottom left
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX - cellOffsetX, centerCellY + cellOffsetY,
								centerCellX - cellOffsetX + 1, centerCellY + cellOffsetY - 1, centerX - offsetX,
								centerY + offsetY, centerX - offsetX + 128.0F,
								centerY + offsetY - 128.0F, viewerTerrainZ,
								diagonalNotes, diagonalNoteOffset + 1);
						// top right
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX + cellOffsetX, centerCellY - cellOffsetY,
								centerCellX + cellOffsetX - 1, centerCellY - cellOffsetY + 1, centerX + offsetX,
								centerY - offsetY, centerX + offsetX - 128.0F,
								centerY - offsetY + 128.0F, viewerTerrainZ,
								diagonalNotes, diagonalNoteOffset + 2);
						// bottom right
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX + cellOffsetX, centerCellY + cellOffsetY,
								centerCellX + cellOffsetX - 1, centerCellY + cellOffsetY - 1, centerX + offsetX,
								centerY + offsetY, centerX + offsetX - 128.0F,
								centerY + offsetY - 128.0F, viewerTerrainZ,
								diagonalNotes, diagonalNoteOffset + 3);
					}
					else {
						// top left
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX - cellOffsetX, centerCellY - cellOffsetY,
								centerCellX - cellOffsetX + 1, centerCellY - cellOffsetY + 1, centerX - offsetX,
								centerY - offsetY, centerX - offsetX + 128.0F,
								centerY - offsetY + 128.0F, viewerTerrainZ);
						// bottom left
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX - cellOffsetX, centerCellY + cellOffsetY,
								centerCellX - cellOffsetX + 1, centerCellY + cellOffsetY - 1, centerX - offsetX,
								centerY + offsetY, centerX - offsetX + 128.0F,
								centerY + offsetY - 128.0F, viewerTerrainZ);
						// top right
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX + cellOffsetX, centerCellY - cellOffsetY,
								centerCellX + cellOffsetX - 1, centerCellY - cellOffsetY + 1, centerX + offsetX,
								centerY - offsetY, centerX + offsetX - 128.0F,
								centerY - offsetY + 128.0F, viewerTerrainZ);
						// bottom right
						fogOfWar.checkDiagonalVision(world, pathingGrid, thisDistanceDetectorsHigh, isFlying,
								cellOffsetX, cellOffsetY, centerCellX + cellOffsetX, centerCellY + cellOffsetY,
								centerCellX + cellOffsetX - 1, centerCellY + cellOffsetY - 1, centerX + offsetX,
								centerY + offsetY, centerX + offsetX - 128.0F,
								centerY + offsetY - 128.0F, viewerTerrainZ);
					}
				}
			}
		}
		// This releases the viewer cell set before the loops, and must stay after the last check.
		fogOfWar.clearViewerCell();
	}

	/**
	 * A unit whose sight is capped can see less than its shared vision.
	 */
	public static boolean seesLessThanSharedSight(CUnit unit, CSimulation simulation) {
		// This is true only for a capped unit whose cap falls below its current day or night
		// radius.
		return unit.visibility.sightCapped
				&& getOwnSightRadius(unit, simulation) < getCurrentSightRadius(unit, simulation);
	}

	/**
	 * Dead or hidden units add no vision. The broad variant uses the uncapped radius. Flying
	 * viewers use Integer.MAX_VALUE as their height, while others use the terrain height at their
	 * position.
	 */
	private static void updateFogOfWar(CUnit unit, CSimulation simulation, CPlayerFogOfWar fogOfWar, final boolean broadSightRadius) {
		if (!unit.isDead() && !unit.hidden) {
			final float sightRadius = broadSightRadius ? getCurrentSightRadius(unit, simulation)
					: getOwnSightRadius(unit, simulation);
			if (sightRadius > 0) {
				final boolean isFlying = unit.getMovementType() == PathingGrid.MovementType.FLY;
				final float centerX = unit.getX();
				final float centerY = unit.getY();
				final int viewerTerrainZ = isFlying ? Integer.MAX_VALUE
						: simulation.getTerrainHeight(centerX, centerY);
				final int sightRadiusCells = CPlayerFogOfWar.getSightCells(sightRadius);
				CUnitVisionStamp visionStamp;
				// Stamps are cached only for radii of 32 cells or fewer. Larger radii scan without
				// notes every time.
				if (sightRadiusCells <= 32) {
					// An uncapped unit's broad and own radii are equal, so its own stamp serves
					// both. A separate shared stamp is created lazily only for a broad scan of a
					// capped unit, keeping each cached stamp tied to one radius.
					final boolean ownSight = !broadSightRadius || !unit.visibility.sightCapped;
					visionStamp = ownSight ? unit.visibility.visionStamp
							: unit.visibility.sharedVisionStamp;
					if (visionStamp == null) {
						visionStamp = new CUnitVisionStamp();
						if (ownSight) {
							unit.visibility.visionStamp = visionStamp;
						}
						else {
							unit.visibility.sharedVisionStamp = visionStamp;
						}
					}
				}
				else {
					visionStamp = null;
				}
				scanSight(simulation, simulation.getPathingGrid(), fogOfWar, centerX, centerY, sightRadiusCells,
						isFlying, viewerTerrainZ, unit.visibility.detectorLevels, visionStamp,
						simulation.getVisionBlockerVersion());
			}
		}
	}

	/**
	 * Scans with the uncapped radius into whichever fog grid the caller passes.
	 */
	public static void updateFogOfWarShared(CUnit unit, CSimulation simulation, CPlayerFogOfWar fogOfWar) {
		updateFogOfWar(unit, simulation, fogOfWar, true);
	}

	/**
	 * Bits are only ever set, never cleared. Players already marked skip the isVisible call, and
	 * dead units are left unchanged. The long mask allows player indices up to 63.
	 */
	public static void updateSeenBy(CUnit unit, CSimulation game, int maxPlayers) {
		if (!unit.isDead()) {
			for (int i = 0; i < maxPlayers; i++) {
				if (((unit.visibility.seenByPlayers & (1L << i)) == 0) && isVisible(unit, game, i)) {
					unit.visibility.seenByPlayers |= (1L << i);
				}
			}
		}
	}

	/**
	 * The players of other sides whose detectors see the invisible unit now: for each that did not
	 * before, the unit's detection triggers and its player's run, knowing the player that detects it.
	 */
	public static void updateDetections(CUnit unit, CSimulation game, int maxPlayers) {
		// detected is rebuilt from scratch on each call. A dead unit or one without invisibility
		// leaves it 0, which clears every stored bit without firing an event.
		long detected = 0L;
		if ((unit.visibility.invisLevels > 0) && !unit.isDead()) {
			final CBasePlayer owner = game.getPlayer(unit.playerIndex);
			for (int i = 0; i < maxPlayers; i++) {
				if ((i != unit.playerIndex) && !owner.hasAlliance(i, CAllianceType.SHARED_VISION)
						&& !owner.hasAlliance(i, CAllianceType.SHARED_VISION_FORCED)
						&& !game.isUnitVisionShared(unit, game.getPlayer(i))
						&& !isHiddenByInvisibility(unit, game, i)) {
					detected |= 1L << i;
				}
			}
		}
		// Only bits that turned on since the last call fire. For example, a previous mask of
		// 0b0101 and a new one of 0b0110 give 0b0010, so events fire for player 1 alone.
		final long newlyDetected = detected & ~unit.visibility.detectedByPlayers;
		unit.visibility.detectedByPlayers = detected;
		for (int i = 0; i < maxPlayers; i++) {
			if ((newlyDetected & (1L << i)) != 0) {
				// The detecting player is captured for each iteration, so each scope built by the
				// lambda names its own detector.
				final CPlayer detectingPlayer = game.getPlayer(i);
				CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_DETECTED,
						JassGameEventsWar3.EVENT_PLAYER_UNIT_DETECTED, (eventType, trigger, detectedUnit) -> CommonTriggerExecutionScope
								.unitDetectedScope(eventType, trigger, detectedUnit, detectingPlayer));
			}
		}
	}

	/**
	 * This overload takes the script-order flag from the simulation's current state.
	 */
	public static boolean canBeTargetedBy(CUnit unit, CSimulation simulation, CUnit source,
			final boolean checkVisible, final Set<CTargetType> targetsAllowed,
			final AbilityTargetCheckReceiver<CWidget> receiver) {
		return canBeTargetedBy(unit, simulation, source, checkVisible, targetsAllowed, receiver,
				simulation.isScriptOrder());
	}

	/**
	 * This overload always requires the unit to be visible to the source's player.
	 */
	public static boolean canBeTargetedBy(CUnit unit, CSimulation game, CUnit source, final Set<CTargetType> targetsAllowed,
			final AbilityTargetCheckReceiver<CWidget> receiver) {
		return canBeTargetedBy(unit, game, source, true, targetsAllowed, receiver);
	}

	/**
	 * Writes into the owner's own fog using the capped radius, and so with the unit's own vision
	 * stamp.
	 */
	public static void updateFogOfWar(CUnit unit, CSimulation game) {
		updateFogOfWar(unit, game, game.getPlayer(unit.playerIndex).getFogOfWar(), false);
	}

	/**
	 * An attack counts as ranged only above this range. The slack is added to the acquisition
	 * range when sight is capped.
	 */
	private static final int MELEE_ATTACK_RANGE = 128;
	private static final float SIGHT_CAP_SLACK = 32;
}
