/*
 * Keeps a unit's rooted state and two behaviors, made once in onAdd and reused for every order.
 * checkCanTarget and checkCanTargetNoTarget decide which order fits the current state. begin and
 * beginNoTarget reset the matching behavior and return it to run. setRooted changes the state and
 * the unit's movement lock together.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.nightelf.root;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityPointTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root.CBehaviorRoot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.root.CBehaviorUproot;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;

/**
 * What lets an ancient root and uproot: rooted, it may not move; the root order walks it to a
 * point and roots it there, the uproot order frees it. A building starts rooted.
 */
public class CAbilityRoot extends AbstractGenericAliasedAbility implements CAbilitySpell {
	public static final int ORDER_ROOT = 852164;
	public static final int ORDER_UPROOT = 852166;
	/** Seconds that rooting or uprooting takes. */
	private float duration;
	/**
	 * Stays false until setRooted is called, so a unit that is not a building starts uprooted.
	 */
	private boolean rooted;
	private CBehaviorRoot rootBehavior;
	private CBehaviorUproot uprootBehavior;

	public CAbilityRoot(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// Read from the level's Dur field, 0 when missing; it is only kept here and handed out by
		// getDuration.
		this.duration = worldEditorAbility.getFieldAsFloat("Dur" + level, 0);
	}

	public float getDuration() {
		return this.duration;
	}

	public boolean isRooted() {
		return this.rooted;
	}

	/** Roots the unit where it stands, or frees it. */
	public void setRooted(final CUnit unit, final boolean rooted) {
		this.rooted = rooted;
		// Movement is disabled exactly while the unit is rooted, so the two stay in step as long
		// as every change goes through here.
		unit.setMovementDisabled(rooted);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Both behaviors must exist before any begin call; before onAdd they are null.
		this.rootBehavior = new CBehaviorRoot(unit, this);
		this.uprootBehavior = new CBehaviorUproot(unit, this);
		if (unit.isBuilding()) {
			setRooted(unit, true);
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		// Only a rooted unit is freed on removal, so the unit is not left unable to move once the
		// ability is gone.
		if (this.rooted) {
			setRooted(unit, false);
		}
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget target,
			final AbilityTargetCheckReceiver<AbilityPointTarget> receiver) {
		// A point target is accepted only for the root order while the unit is uprooted. Uproot
		// with a point, or root while already rooted, is refused.
		if ((orderId == ORDER_ROOT) && !this.rooted) {
			receiver.targetOk(target);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public void checkCanTargetNoTarget(final CSimulation game, final CUnit unit, final int playerIndex,
			final int orderId, final boolean autoOrder, final AbilityTargetCheckReceiver<Void> receiver) {
		// With no target, uproot is accepted while rooted and root while uprooted, so each order
		// is offered only in the state it changes.
		if (((orderId == ORDER_UPROOT) && this.rooted) || ((orderId == ORDER_ROOT) && !this.rooted)) {
			receiver.targetOk(null);
		}
		else {
			receiver.orderIdNotAccepted();
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final AbilityPointTarget point) {
		// Every point order goes to the root behavior; checkCanTarget admits only root with a
		// point.
		return this.rootBehavior.reset(game, point);
	}

	@Override
	public CBehavior beginNoTarget(final CSimulation game, final CUnit caster, final int playerIndex,
			final int orderId, final boolean autoOrder) {
		if (orderId == ORDER_ROOT) {
			// A root order with no target roots the unit where it stands.
			return this.rootBehavior.reset(game, new AbilityPointTarget(caster.getX(), caster.getY()));
		}
		// Any other order that reaches here is treated as uproot, which the check admits only
		// while rooted.
		return this.uprootBehavior.reset(game);
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
