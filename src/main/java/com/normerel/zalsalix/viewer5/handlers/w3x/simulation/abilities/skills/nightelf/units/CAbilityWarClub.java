/*
 * Lets the caster target only a destructable. After the attach delay, the ability kills the target
 * and gives the caster a War Club buff built from the attack indices and strike count, or resets
 * the strikes of one the caster already has. doEffect records attachTick and endTick.
 * doChannelTick acts once when attachTick is reached and keeps the channel running while the tick
 * is before endTick. onAdd widens a short cast range by the close-enough range before the base
 * setup runs.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.nightelf.units;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructable;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityTargetSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTarget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.definitions.impl.AbstractCAbilityTypeDefinition;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;

/**
 * War Club is cast on a tree: after the attach delay the tree is destroyed and
 * the caster gets a buff that switches its attacks for a limited number of
 * strikes.
 */
public class CAbilityWarClub extends CAbilityTargetSpellBase{
	private War3ID buffId;
	private float attachDelay;
	private float removeDelay;
	/**
	 * Absolute game ticks set in doEffect; endTick is never before attachTick, because it uses the
	 * larger of the two delays.
	 */
	private int attachTick;
	private int endTick;
	/**
	 * Makes the attach step run once per cast, including when it ends the channel early.
	 */
	private boolean attached;
	private int enabledAttackIndex;
	private int disabledAttackIndex;
	private int maximumAttacks;

	public CAbilityWarClub(final int handleId, final War3ID alias) {
		super(handleId, alias);
	}

	@Override
	public int getBaseOrderId() {
		return 852511;
	}

	@Override
	public void populateData(final GameObject worldEditorAbility, final int level) {
		this.attachDelay = worldEditorAbility.getFieldAsFloat("DataA" + level, 0);
		this.removeDelay = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.disabledAttackIndex = worldEditorAbility.getFieldAsInteger("DataC" + level, 0);
		this.enabledAttackIndex = worldEditorAbility.getFieldAsInteger("DataD" + level, 0);
		this.maximumAttacks = worldEditorAbility.getFieldAsInteger("DataE" + level, 0);
		this.buffId = AbstractCAbilityTypeDefinition.getBuffId(worldEditorAbility, level);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		final float closeEnoughRange = game.getGameplayConstants().getCloseEnoughRange();

		// Example: a cast range of 50 with a close-enough range of 100 becomes 150. A range
		// already at 100 or more is kept, so a repeated add does not widen it again.
		if (getCastRange() < closeEnoughRange) {
			setCastRange(getCastRange() + closeEnoughRange);
		}

		super.onAdd(game, unit);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target,
			final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Order 851971 is checked as if it were the base order
		if (orderId == 851971) {
			// Only the order id passed to the base check changes; the target and receiver are
			// passed through unchanged.
			super.checkCanTarget(game, unit, playerIndex, getBaseOrderId(), autoOrder, target, receiver);
		} else {
			super.checkCanTarget(game, unit, playerIndex, orderId, autoOrder, target, receiver);
		}
	}

	@Override
	protected void innerCheckCanTarget(final CSimulation game, final CUnit caster, final int orderId,
			final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Only destructables can be targeted
		if (target.visit(AbilityTargetVisitor.DESTRUCTABLE) == null) {
			// A target that is not a destructable fails with this message key and skips the base
			// checks.
			receiver.targetCheckFailed("Targettree");
		}
		else {
			super.innerCheckCanTarget(game, caster, orderId, target, receiver);
		}
	}

	@Override
	public boolean doEffect(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final int tick = simulation.getGameTurnTick();

		this.attachTick = CTimer.wholeSteps(this.attachDelay) + tick;
		// Example: attachDelay 1 and removeDelay 3 put the attach at tick + wholeSteps(1) and the
		// end at tick + wholeSteps(3). With removeDelay 0.5, the end equals the attach tick.
		this.endTick = CTimer.wholeSteps(Math.max(this.attachDelay, this.removeDelay)) + tick;
		// Reset so each new cast attaches again.
		this.attached = false;
		return true;
	}

	@Override
	public boolean doChannelTick(final CSimulation simulation, final CUnit caster, final AbilityTarget target) {
		final int tick = simulation.getGameTurnTick();

		if (!this.attached && (tick >= this.attachTick)) {
			this.attached = true;

			final CDestructable tree = target.visit(AbilityTargetVisitor.DESTRUCTABLE);
			// A missing or dead tree ends the channel with no buff; attached is already true, so
			// the step is not retried.
			if ((tree == null) || tree.isDead()) {
				return false;
			}
			// Setting its life to zero is how the tree is destroyed.
			tree.setLife(simulation, 0);

			// An existing War Club buff only gets its strikes reset
			for (final CAbility ability : caster.getAbilities()) {
				if (ability instanceof CBuffWarClub) {
					((CBuffWarClub) ability).resetStrikes(this.maximumAttacks);
					// Only the first War Club buff found is reset, and no second buff is added.
					return (tick < this.endTick);
				}
			}
			caster.add(simulation,
					new CBuffWarClub(simulation.getHandleIdAllocator().createId(), this.buffId, 
							this.disabledAttackIndex, this.enabledAttackIndex, this.maximumAttacks));
		}
		// The channel continues until endTick, after the attach as well as before it.
		return (tick < this.endTick);
	}
}
