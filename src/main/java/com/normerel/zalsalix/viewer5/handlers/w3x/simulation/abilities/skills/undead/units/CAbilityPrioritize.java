/*
 * Provides a toggle that, while on, gives the unit a priority list of attack target types and an
 * optional buff, and about every half second pulls it off a non-priority target. The toggle flips
 * in checkBeforeQueue when the base order arrives, and casting itself does nothing. The list is
 * built from the ability's allowed targets, keeping only air, ground and structure types. The
 * active flag outlives removal of the ability, so re-adding it restores the previous toggle state.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.undead.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityNoTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.COrder;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;

import java.util.EnumSet;

public class CAbilityPrioritize extends CAbilityNoTargetSpellBase {
	/**
	 * Number of whole ticks in half a second, used as the gap between retarget checks in onTick.
	 */
	private static final int CHECK_TICKS = CTimer.wholeSteps(0.5f);
	private int nextCheckTick;
	private boolean active;
	/**
	 * Guards seeding active from initiallyEnabled to the first add only, so later re-adds keep the
	 * state the player left.
	 */
	private boolean added;
	private boolean initiallyEnabled;
	private War3ID buffId;
	private CBuffPrioritize buff;

	public CAbilityPrioritize(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852677;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.initiallyEnabled = worldEditorAbility.getFieldAsBoolean("DataA" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		super.onAdd(game, unit);
		if (!this.added) {
			this.added = true;
			this.active = this.initiallyEnabled;
		}
		// Re-applies the priority list and buff when the ability is re-added while on, including
		// after onRemove kept active true.
		if (this.active) {
			setActive(game, unit, true);
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		if (this.active) {
			setActive(game, unit, false);
			// setActive(false) cleared the flag, so it is restored here to let a later onAdd
			// reapply the effects.
			this.active = true;
		}
	}

	@Override
	public boolean checkBeforeQueue(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTarget target) {
		if (orderId == getBaseOrderId()) {
			// The base order only flips the toggle and returns false instead of deferring to the
			// base check.
			setActive(game, caster, !this.active);
			return false;
		}
		return super.checkBeforeQueue(game, caster, playerIndex, orderId, autoOrder, target);
	}

	private EnumSet<CTargetType> getPriorityTargets() {
		final EnumSet<CTargetType> targets = EnumSet.noneOf(CTargetType.class);
		// Allowed types other than these three are dropped; an allowed set holding only AIR and
		// GROUND yields exactly those two.
		for (final CTargetType type : getTargetsAllowed()) {
			switch (type) {
			case AIR:
			case GROUND:
			case STRUCTURE:
				targets.add(type);
			}
		}
		return targets;
	}

	public void setActive(final CSimulation game, final CUnit unit, final boolean active) {
		this.active = active;
		if (active) {
			unit.setPriorityAttackTargets(getPriorityTargets());
			// The buff is created only when none is held and a buff id is set, so repeated
			// activation does not stack buffs.
			if ((this.buff == null) && !War3ID.NONE.equals(this.buffId)) {
				this.buff = new CBuffPrioritize(game.getHandleIdAllocator().createId(), this.buffId);
				unit.add(game, this.buff);
			}
		}
		else {
			// Passing null clears the priority list on the unit, which also makes onTick skip
			// retargeting.
			unit.setPriorityAttackTargets(null);
			if (this.buff != null) {
				unit.remove(game, this.buff);
				this.buff = null;
			}
		}
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
		// While off or disabled, no check runs and nextCheckTick is not advanced, so the first
		// tick after re-enabling checks at once.
		if (!this.active || isDisabled()) {
			return;
		}
		final int currentTick = game.getGameTurnTick();
		if (currentTick >= this.nextCheckTick) {
			this.nextCheckTick = currentTick + CHECK_TICKS;
			final CBehavior behavior = unit.getCurrentBehavior();
			// Only a unit that is currently running its attack behavior is examined.
			if ((behavior != null) && (behavior == unit.getAttackBehavior())) {
				final CUnit attacked = unit.getAttackBehavior().getTarget().visit(AbilityTargetVisitor.UNIT);
				final EnumSet<CTargetType> priorityTargets = unit.getPriorityAttackTargets();
				if (attacked != null) {
					if ((priorityTargets != null) && !CUnit.isPriorityAttackTarget(attacked, priorityTargets)) {
						final COrder order = unit.getCurrentOrder();
						// an explicit attack order on this target is kept
						if ((order != null) && (order.getOrderId() == 851983)) {
							if (order.getTarget(game) == attacked) {
								return;
							}
						}
						// Asks the unit to pick a priority-type target, passing whether its
						// movement is disabled.
						unit.acquirePriorityAttackTarget(game, unit.isMovementDisabled());
					}
				}
			}
		}
	}

	@Override
	public boolean isToggleOn() {
		return this.active;
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		// Casting has no effect; all switching happens in checkBeforeQueue.
		return false;
	}

	@Override
	public boolean isMagic() {
		return false;
	}

	@Override
	public boolean isUniversal() {
		return true;
	}
}
