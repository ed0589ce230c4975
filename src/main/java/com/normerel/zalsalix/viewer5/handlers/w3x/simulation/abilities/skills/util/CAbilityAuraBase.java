/*
 * Keeps an aura's buffs in step with the units around its source. Every half second, onTick
 * collects the units near the source that pass the target-type check. It then takes the buff off
 * tracked units no longer in that set and gives a new buff, made by the subclass's createBuff, to
 * units that lack one. unitToBuff records which unit holds which buff. onRemove and onDeath strip
 * every buff and reset the schedule, so the next onTick checks at once.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilityPassiveSpellBase;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.timers.CTimer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.BooleanAbilityTargetCheckReceiver;

/**
 * A passive that gives its buff to the units in its area (Area) that its target types allow,
 * looked over twice a second, and takes it off those that leave, die, or when the source loses
 * the aura or dies.
 */
public abstract class CAbilityAuraBase extends CAbilityPassiveSpellBase {
	private static final int AREA_CHECK_TICKS = CTimer.wholeSteps(0.5f);
	private final War3ID buffId;
	/** In the order the units got the buff, which keeps the game the same on every machine. */
	private final Map<CUnit, CBuffAuraBase> unitToBuff = new LinkedHashMap<>();
	private int nextAreaCheckTick;

	public CAbilityAuraBase(final int handleId, final War3ID alias, final War3ID buffId) {
		super(handleId, alias, alias);
		this.buffId = buffId;
	}

	@Override
	public final void populateData(final GameObject worldEditorAbility, final int level) {
		populateAuraData(worldEditorAbility, level);
	}

	/** Reads the aura's own fields of the level. */
	public abstract void populateAuraData(GameObject worldEditorAbility, int level);

	/** The buff that the aura of the source gives the unit. */
	public abstract CBuffAuraBase createBuff(int handleId, CUnit source, CUnit unit);

	public War3ID getBuffId() {
		return this.buffId;
	}

	@Override
	public void onTick(final CSimulation game, final CUnit source) {
		final int tick = game.getGameTurnTick();
		if (tick < this.nextAreaCheckTick) {
			return;
		}
		// The check is scheduled from the current tick, so buffs change at most once per half
		// second, and a unit that walks out may keep its buff for up to that long.
		this.nextAreaCheckTick = tick + AREA_CHECK_TICKS;
		final List<CUnit> inArea = new ArrayList<>();
		game.getWorldCollision().enumUnitsInRange(source.getX(), source.getY(), getAreaOfEffect(), unit -> {
			if (unit.canBeTargetedBy(game, source, false, getTargetsAllowed(),
					BooleanAbilityTargetCheckReceiver.getInstance().reset())) {
				inArea.add(unit);
			}
			return false;
		});
		// Stale entries are dropped through the iterator, which lets the map shrink while it is
		// being walked.
		for (final Iterator<Map.Entry<CUnit, CBuffAuraBase>> iterator = this.unitToBuff.entrySet()
				.iterator(); iterator.hasNext();) {
			final Map.Entry<CUnit, CBuffAuraBase> entry = iterator.next();
			if (!inArea.contains(entry.getKey())) {
				entry.getKey().remove(game, entry.getValue());
				iterator.remove();
			}
		}
		for (final CUnit unit : inArea) {
			// A unit already buffed keeps its buff object. A new one is made only on entry, so a
			// unit that leaves and comes back gets a fresh buff with a new handle id.
			if (!this.unitToBuff.containsKey(unit)) {
				final CBuffAuraBase buff = createBuff(game.getHandleIdAllocator().createId(), source, unit);
				unit.add(game, buff);
				this.unitToBuff.put(unit, buff);
			}
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit source) {
		removeAllBuffs(game);
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit source) {
		removeAllBuffs(game);
	}

	private void removeAllBuffs(final CSimulation game) {
		for (final Map.Entry<CUnit, CBuffAuraBase> entry : this.unitToBuff.entrySet()) {
			entry.getKey().remove(game, entry.getValue());
		}
		this.unitToBuff.clear();
		// Reset so that if the aura ticks again, buffs are rebuilt on the next tick instead of
		// waiting out the old interval.
		this.nextAreaCheckTick = 0;
	}
}
