/*
 * Runs a targeted channeled spell that, if the channel completes, fires a projectile from the
 * caster at the target; on hit, the target passes to the caster's player and the caster is taken
 * out of the game. doEffect records when the channel ends and applies a target buff, plus an
 * optional caster buff and lightning. doChannelTick keeps the channel alive while the target lives
 * and that tick has not been reached. doChannelEnd always clears the lightning and caster buff,
 * then either strips the target buff (early end) or launches the possession projectile. The buff,
 * lightning and end-tick fields carry one cast's state from doEffect to doChannelEnd.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetUnitVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CAbilityProjectileListener;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.projectile.CProjectile;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentLightning;

public class CAbilityPossession extends CAbilityTargetSpellBase {
	private int maximumCreepLevel;
	private float damageAmplification;
	private boolean targetInvulnerable;
	private boolean targetMagicImmune;
	private War3ID targetBuffId;
	private War3ID casterBuffId;
	private War3ID lightningId;
	private float projectileSpeed;
	private boolean projectileHomingEnabled;

	/**
	 * Per-cast state set in doEffect and cleared in doChannelEnd; because it lives on the ability,
	 * a new cast overwrites whatever an earlier one left.
	 */
	private CBuffPossessionTarget targetBuff;
	private CBuffPossessionCaster casterBuff;
	/**
	 * Absolute game tick at which the channel counts as complete; for example, a cast at tick 1000
	 * whose duration converts to 200 whole steps gives 1200.
	 */
	private int channelEndTick;
	private SimulationRenderComponentLightning lightning;

	public CAbilityPossession(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852196;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		// DataA caps the level of neutral aggressive targets, DataB is handed to the caster buff,
		// and the DataC/DataD flags are handed to the target buff.
		this.maximumCreepLevel = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.damageAmplification = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.targetInvulnerable = worldEditorAbility.getFieldAsBoolean("DataC" + level, 0);
		this.targetMagicImmune = worldEditorAbility.getFieldAsBoolean("DataD" + level, 0);
		this.targetBuffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 0);
		this.casterBuffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 1);
		this.lightningId = AbstractCAbilityTypeDefinition.getLightningId(worldEditorAbility, level);
		// The missile fields carry no level suffix, so every level uses the same speed and homing.
		this.projectileSpeed = worldEditorAbility.getFieldAsFloat("Missilespeed", 0);
		this.projectileHomingEnabled = worldEditorAbility.getFieldAsBoolean("MissileHoming", 0);
	}

	@Override
	public boolean isCastingTimeBeforeCast() {
		return true;
	}

	@Override
	protected void innerCheckCanTargetSpell(final CSimulation game, final CUnit unit, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// Non-unit widgets and buildings are rejected before any creep-level check.
		if ((targetUnit == null) || targetUnit.isBuilding()) {
			receiver.targetCheckFailed("Targetunit");
		}
		else if (game.isNeutralAggressive(targetUnit.getPlayerIndex())
				&& (targetUnit.getUnitType().getLevel() > this.maximumCreepLevel)) {
			receiver.targetCheckFailed("Creeptoopowerful");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		if (targetUnit == null || targetUnit.isDead()) {
			return false;
		}
		// The duration depends on the target and is rounded to whole ticks before being added to
		// the current tick.
		final float duration = this.getDurationForTarget(targetUnit);
		this.channelEndTick = simulation.getGameTurnTick() + CTimer.wholeSteps(duration);

		this.targetBuff = new CBuffPossessionTarget(simulation.getHandleIdAllocator().createId(), this.targetBuffId,
				this.targetInvulnerable, this.targetMagicImmune);
		// doChannelEnd later reaches this buff only through the targetBuff field.
		targetUnit.add(simulation, this.targetBuff);

		// A NONE caster buff id skips the caster buff, so doChannelEnd finds casterBuff null and
		// removes nothing.
		if (!War3ID.NONE.equals(this.casterBuffId)) {
			this.casterBuff = new CBuffPossessionCaster(simulation.getHandleIdAllocator().createId(), this.casterBuffId,
					this.damageAmplification);
			caster.add(simulation, this.casterBuff);
		}

		if (!War3ID.NONE.equals(this.lightningId)) {
			this.lightning = simulation.createLightning(caster, this.lightningId, targetUnit);
		}

		return true;
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		boolean result = false;
		// A missing or dead target makes this return false at once, whatever tick has been
		// reached.
		if ((targetUnit == null) || targetUnit.isDead()) {
			return false;
		}
		if (simulation.getGameTurnTick() < this.channelEndTick) {
			result = true;
		}
		return result;
	}

	@Override
	public void doChannelEnd(final CSimulation game, final CUnit caster, final AbilityTarget target,
			final boolean interrupted) {
		// Lightning and caster buff are removed on every channel end, whether it completes or not.
		if (this.lightning != null) {
			this.lightning.remove();
			this.lightning = null;
		}
		if (this.casterBuff != null) {
			caster.remove(game, this.casterBuff);
			this.casterBuff = null;
		}

		final CUnit targetUnit = target.visit(AbilityTargetVisitor.UNIT);
		// The buff is copied to a local before the field is cleared, so the projectile listener
		// keeps its own reference after the ability's state is reset.
		final CBuffPossessionTarget targetBuff = this.targetBuff;
		this.targetBuff = null;
		// Each of these cases means possession fails: only the target buff is removed and no
		// projectile is launched. The tick comparison catches an end that arrives before
		// channelEndTick.
		if ((targetUnit == null) || targetUnit.isDead() || interrupted || caster.isDead()
				|| (game.getGameTurnTick() < this.channelEndTick)) {
			// The contains check skips removal when the unit no longer carries this buff.
			if ((targetUnit != null) && (targetBuff != null) && targetUnit.getAbilities().contains(targetBuff)) {
				targetUnit.remove(game, targetBuff);
			}
			return;
		}
		// The owner is captured now because the caster is removed below, before the projectile can
		// hit.
		final int newOwner = caster.getPlayerIndex();
		final CAbilityProjectileListener listener = new CAbilityProjectileListener() {

			@Override
			public void onLaunch(final CSimulation game, final CProjectile projectile, final AbilityTarget target) {

			}

			@Override
			public void onHit(final CSimulation game, final CProjectile projectile, final AbilityTarget target) {
				// The hit target is resolved again; if it died in flight, its buff is still
				// removed but ownership stays unchanged.
				final CUnit possessed = target.visit(AbilityTargetUnitVisitor.INSTANCE);
				if (possessed == null) {
					return;
				}
				if ((targetBuff != null) && possessed.getAbilities().contains(targetBuff)) {
					possessed.remove(game, targetBuff);
				}
				if (!possessed.isDead()) {
					possessed.changeOwner(game, newOwner, true);
				}
			}
		};
		// The projectile starts at the caster's position, aimed at the target, and is tagged with
		// this ability's alias.
		game.createProjectile(caster, getAlias(), caster.getX(), caster.getY(), (float) caster.angleTo(targetUnit),
				this.projectileSpeed, this.projectileHomingEnabled, targetUnit, listener);
		// The caster is hidden and removed right after launch; the listener uses only the captured
		// newOwner and targetBuff, never the caster.
		caster.setHidden(true);
		game.removeUnit(caster);
	}
}
