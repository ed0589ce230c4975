/*
 * Handles the load order and moves units into and out of a transport's hold. checkCanTarget checks
 * the order and the target, and begin hands the order to one CBehaviorLoad, created the first time
 * it is needed. The static loadUnit adds a unit to the transport's CAbilityCargoHold and sets its
 * loaded, hidden and paused flags. release clears those flags again and is called from the hold
 * when a unit is dropped.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.cargohold;

import com.normerel.zalsalix.parsers.jass.scope.CommonTriggerExecutionScope;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitEvents;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.CBehavior;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorBoard;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.behaviors.cargohold.CBehaviorLoad;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.JassGameEventsWar3;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.AbilityTargetCheckReceiver;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * What lets a transport take the load order (852046) on a unit of its player: the transport goes
 * to meet the unit, which is told to board ({@link CBehaviorBoard}), and loads it into its hold
 * once it is in range.
 */
public class CAbilityLoad extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	/**
	 * The only order id that checkCanTarget accepts.
	 */
	public static final int ORDER_LOAD = 852046;
	/**
	 * It is created on the first begin and reused afterwards, bound to the caster of that first
	 * call.
	 */
	private CBehaviorLoad loadBehavior;

	public CAbilityLoad(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
	}

	/**
	 * Loads the unit into the transport's hold when there is room: it rides along hidden and paused
	 * from then on, and its triggers for being loaded and its player's run.
	 *
	 * @param boarding whether the unit came by itself, rather than being picked up
	 * @return whether the unit was loaded
	 */
	public static boolean loadUnit(final CSimulation game, final CUnit transport, final CUnit unit,
			final boolean boarding) {
		final CAbilityCargoHold cargoHold = transport.getCargoData();
		// Each refusal leaves both the unit and the hold unchanged: there is no hold, the hold is
		// full, the unit is already loaded, or the unit is dead.
		if ((cargoHold == null) || !cargoHold.hasRoom() || unit.isLoaded() || unit.isDead()) {
			return false;
		}
		// The unit enters the hold before its flags change, so the hold and the unit's flags agree
		// by the time the events fire.
		cargoHold.addUnit(transport, unit);
		unit.setLoaded(true);
		unit.setHidden(true);
		unit.setPaused(true);
		if (!boarding) {
			// Picked up, it boards no more: let out, it takes up its next order.
			unit.beginBehavior(game, unit.pollNextOrderBehavior(game));
		}
		// The trigger scope carries the transport as well as the loaded unit, and the player's
		// triggers run before the unit's.
		CUnitEvents.firePlayerThenUnitEvents(unit, game, JassGameEventsWar3.EVENT_UNIT_LOADED,
				JassGameEventsWar3.EVENT_PLAYER_UNIT_LOADED, (eventType, trigger, loadedUnit) -> CommonTriggerExecutionScope
						.unitLoadedScope(eventType, trigger, loadedUnit, transport));
		return true;
	}

	/** A unit taken out of a hold stands at the point, free to act again. */
	static void release(final CSimulation game, final CUnit unit, final float x, final float y) {
		// This undoes exactly the three flags that loadUnit sets, and the caller removes the unit
		// from the hold first.
		unit.setLoaded(false);
		unit.setHidden(false);
		unit.setPaused(false);
		unit.setPointAndCheckUnstuck(x, y, game);
	}

	@Override
	public void checkCanTarget(final CSimulation game, final CUnit unit, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target, final AbilityTargetCheckReceiver<CWidget> receiver) {
		// Other orders, targets that are not units, and the transport itself are all turned down
		// as orders, not as failed checks.
		if ((orderId != ORDER_LOAD) || !(target instanceof CUnit) || (target == unit)) {
			receiver.orderIdNotAccepted();
		}
		else if ((unit.getCargoData() == null) || !unit.getCargoData().hasRoom()) {
			receiver.targetCheckFailed("Cargofull");
		}
		else if ((((CUnit) target).getPlayerIndex() != unit.getPlayerIndex()) || ((CUnit) target).isBuilding()
				|| ((CUnit) target).isLoaded()) {
			receiver.targetCheckFailed("Canttransport");
		}
		else {
			receiver.targetOk(target);
		}
	}

	@Override
	public CBehavior begin(final CSimulation game, final CUnit caster, final int playerIndex, final int orderId,
			final boolean autoOrder, final CWidget target) {
		if (this.loadBehavior == null) {
			this.loadBehavior = new CBehaviorLoad(caster, this);
		}
		// The cast relies on checkCanTarget having accepted only CUnit targets.
		return this.loadBehavior.reset(game, orderId, (CUnit) target);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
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
