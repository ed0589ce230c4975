/*
 * Unit-targeted spell that strikes the primary target plus further units inside a widening cone
 * from the caster toward it. doEffect turns the caster-to-target angle into a unit direction
 * vector and keeps candidates that pass isInCone and the alliance and targeting checks. It sorts
 * them nearest first and caps the total, primary included, at maximumTargets. Each struck unit
 * then gets its own lightning from the caster, target art and spell damage. populateData loads the
 * values for each level, and initAddedFields converts a saved lightning id into a name after
 * loading.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.neutral.seawitch;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedAddedFields;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedLightning;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAreaTargetVisibility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CAttackType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CDamageType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CEffectType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CWeaponSoundTypeJass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class CAbilityForkedLightning extends CAbilityTargetSpellBase implements SavedAddedFields {
	private float damage;
	/**
	 * This count includes the primary target.
	 */
	private int maximumTargets;
	/**
	 * Length of the cone along the aim line. finalArea and areaOfEffect are its half-widths at the
	 * far end and at the caster.
	 */
	private float distance;
	private float finalArea;
	private float areaOfEffect;
	/** Legacy field; converted to lightningName in initAddedFields. */
	private War3ID lightningId;
	private String lightningName;

	public CAbilityForkedLightning(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public void initAddedFields(Set<String> keys) {
		// Only saves with the id field carry lightningId. Nulling it after conversion means the
		// conversion runs once.
		if (this.lightningId != null) {
			this.lightningName = SavedLightning.legacyName(this.lightningId);
			this.lightningId = null;
		}
	}

	/**
	 * Conical area-of-effect test: the unit is hit if it lies ahead of the source within
	 * {@link #distance}, and its sideways offset is within a half-width that grows linearly
	 * from {@link #areaOfEffect} at the source to {@link #finalArea} at {@link #distance}.
	 */
	private boolean isInCone(final CUnit unit, final float sourceX, final float sourceY, final float directionX,
			final float directionY) {
		final float toUnitX = unit.getX() - sourceX;
		final float toUnitY = unit.getY() - sourceY;
		// The direction vector has unit length, so this dot product is the distance along the aim
		// line.
		final float alongDirection = (toUnitX * directionX) + (toUnitY * directionY);
		// Units behind the caster or past the cone's length are rejected. With distance zero, the
		// division below yields NaN for the one remaining case, so no unit passes.
		if ((alongDirection < 0f) || (alongDirection > this.distance)) {
			return false;
		}
		// The magnitude of this 2D cross product is the perpendicular distance from the aim line.
		final float crossTrack = Math.abs((toUnitX * directionY) - (toUnitY * directionX));
		// Worked case: areaOfEffect 100, finalArea 300, distance 800 and a unit 400 along gives
		// 100 + 200 × 400 / 800 = 200.
		final float allowedDistance = this.areaOfEffect
				+ ((this.finalArea - this.areaOfEffect) * alongDirection / this.distance);
		return crossTrack <= allowedDistance;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final CUnit primaryTarget = target.visit(AbilityTargetVisitor.UNIT);
		// A target that is not a unit gives null, and the spell does nothing.
		if (primaryTarget == null) {
			return false;
		}

		final float originX = caster.getX();
		final float originY = caster.getY();
		final double angle = caster.angleTo(primaryTarget);
		final float directionX = (float) StrictMath.cos(angle);
		final float directionY = (float) StrictMath.sin(angle);
		// If the primary target is an ally, allied units may also be branched to. Otherwise allied
		// candidates are skipped.
		final boolean casterHasAlliance = primaryTarget
				.isUnitAlly(simulation.getPlayer(caster.getPlayerIndex()));

		final List<CUnit> branchTargets = new ArrayList<>();
		// The cone's farthest corner lies at most sqrt(distance² + finalArea²) away, which never
		// exceeds distance + finalArea, so no cone unit falls outside this search.
		final float searchRadius = this.distance + this.finalArea;
		simulation.getWorldCollision().enumUnitsInRange(originX, originY, searchRadius, candidate -> {
			if ((candidate != primaryTarget) && isInCone(candidate, originX, originY, directionX, directionY)
					&& (casterHasAlliance || !candidate.isUnitAlly(simulation.getPlayer(caster.getPlayerIndex())))
					&& candidate.canBeAreaTargetedBy(simulation, caster, CAreaTargetVisibility.NOT_HIDDEN_GHOST,
							getTargetsAllowed(), new BooleanAbilityTargetCheckReceiver())) {
				branchTargets.add(candidate);
			}
			return false;
		});

		// Sorting by squared distance, nearest first, makes the cap below keep the closest units.
		branchTargets
				.sort((unit1, unit2) -> Double.compare(unit1.distanceSquaredNoCollision(originX, originY),
						unit2.distanceSquaredNoCollision(originX, originY)));

		final List<CUnit> struck = new ArrayList<>();
		struck.add(primaryTarget);
		for (final CUnit branchTarget : branchTargets) {
			// With maximumTargets 3, the primary and the two nearest branches are struck. With 0
			// or 1, only the primary is struck.
			if (struck.size() >= this.maximumTargets) {
				break;
			}
			struck.add(branchTarget);
		}

		final float duration = getDuration();
		for (final CUnit victim : struck) {
			// Every bolt starts at the caster, so bolts fan out rather than chaining between
			// victims.
			simulation.createLightning(caster, this.lightningName, victim, duration);
			simulation.createTemporarySpellEffectOnUnit(victim, getAlias(), CEffectType.TARGET);
			victim.damage(simulation, caster, CAbilitySpellBase.DAMAGE_FLAGS, CAttackType.SPELLS,
					CDamageType.LIGHTNING, CWeaponSoundTypeJass.WHOKNOWS.name(), this.damage);
		}
		return false;
	}

	@Override
	public int getBaseOrderId() {
		return 852587;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.damage = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.maximumTargets = worldEditorAbility.getFieldAsInteger("DataB" + level, 0);
		this.distance = worldEditorAbility.getFieldAsFloat("DataC" + level, 0);
		this.finalArea = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
		this.areaOfEffect = worldEditorAbility.getFieldAsFloat("Area" + level, 0);
		this.lightningName = AbstractCAbilityTypeDefinition.getLightningName(worldEditorAbility, level);
	}
}
