/*
 * Ties an overlay unit to the gold mine beneath it. onAdd finds the nearest living unit with a
 * gold mine ability within 128 and hides it, and onRemove or onDeath shows it again. No gold is
 * stored here: reads, writes and takes all go through the parent's gold mine data, and draining
 * that data kills the overlay too. Workers are only given ring slots in the order they arrive, and
 * they are not hidden.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.mine;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.AbstractGenericAliasedAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.skills.CAbilitySpell;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.GenericNoIconAbility;

/**
 * A mine laid over a gold mine (a haunted or an entangled mine): it takes the place of the gold
 * mine beneath it, which is hidden while the overlay stands, and hands out that mine's gold to the
 * workers around or inside it. Its row gives the gold each worker gets per interval (DataA), the
 * interval in seconds (DataB), how many workers it serves at once (DataC) and the radius of the
 * ring on which they stand (DataD).
 */
public class CAbilityOverlayedMine extends AbstractGenericAliasedAbility implements CAbilitySpell, GenericNoIconAbility {
	/** How far from the overlay the gold mine beneath it may stand. */
	private static final float PARENT_SEARCH_RADIUS = 128;
	private int goldPerInterval;
	private float intervalDuration;
	private int maxNumberOfMiners;
	private float radiusOfMiningRing;
	/**
	 * Null when no mine was found in range. Every gold method then answers 0 or does nothing.
	 */
	private CUnit parentGoldMineUnit;
	private final List<CUnit> miners = new ArrayList<>();

	public CAbilityOverlayedMine(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		this.goldPerInterval = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.intervalDuration = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.maxNumberOfMiners = worldEditorAbility.getFieldAsInteger("DataC" + level, 0);
		// All four fields read as 0 when missing. A DataC of 0 makes addMiner refuse every worker.
		this.radiusOfMiningRing = worldEditorAbility.getFieldAsFloat("DataD" + level, 0);
	}

	/**
	 * The overlay takes the nearest living gold mine under it as its parent and hides it.
	 */
	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		// Starts at the search radius, so a mine farther away is never taken. Because the test is
		// <=, a later mine at the same distance replaces an earlier one.
		double nearest = PARENT_SEARCH_RADIUS;
		// Checks every unit in the game once, so adding this ability takes time in proportion to
		// the number of units.
		for (final CUnit other : game.getUnits()) {
			// Skips the overlay's own unit and any dead unit, and takes only units that carry a
			// gold mine ability.
			if ((other != unit) && !other.isDead() && (other.getFirstAbilityOfType(CAbilityGoldMine.class) != null)) {
				final double distance = other.distance(unit.getX(), unit.getY());
				if (distance <= nearest) {
					nearest = distance;
					this.parentGoldMineUnit = other;
				}
			}
		}
		if (this.parentGoldMineUnit != null) {
			this.parentGoldMineUnit.setHidden(true);
		}
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
		releaseParent();
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	/** When the overlay dies the gold mine beneath it shows again, and its workers leave. */
	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// Walks a copy of the list because removeMiner changes the original.
		for (final CUnit miner : new ArrayList<>(this.miners)) {
			removeMiner(miner);
		}
		releaseParent();
	}

	private void releaseParent() {
		// A parent that has died by now stays hidden.
		if ((this.parentGoldMineUnit != null) && !this.parentGoldMineUnit.isDead()) {
			this.parentGoldMineUnit.setHidden(false);
		}
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	public CUnit getParentGoldMineUnit() {
		return this.parentGoldMineUnit;
	}

	private CAbilityGoldMinable parentData() {
		// Takes the parent unit's gold mine data, or null when there is no parent.
		return this.parentGoldMineUnit == null ? null : this.parentGoldMineUnit.getGoldMineData();
	}

	/** The gold left in the gold mine beneath. */
	public int getGold() {
		final CAbilityGoldMinable parent = parentData();
		return parent == null ? 0 : parent.getGold();
	}

	public void setGold(final int gold) {
		final CAbilityGoldMinable parent = parentData();
		if (parent != null) {
			parent.setGold(gold);
		}
	}

	/**
	 * Takes up to the amount from the gold mine beneath; once that is empty it collapses, and the
	 * overlay with it.
	 */
	public int takeGold(final CSimulation game, final CUnit overlay, final int amount) {
		final CAbilityGoldMinable parent = parentData();
		if (parent == null) {
			return 0;
		}
		// When the parent's data is a CAbilityGoldMine, that call has already killed the mine's
		// unit if it emptied.
		final int taken = parent.takeGold(game, amount);
		// The overlay is killed once the parent has no gold left. The dead check stops a second
		// kill on later calls.
		if ((parent.getGold() <= 0) && !overlay.isDead()) {
			overlay.kill(game);
		}
		return taken;
	}

	public int getGoldPerInterval() {
		return this.goldPerInterval;
	}

	public float getIntervalDuration() {
		return this.intervalDuration;
	}

	public int getMaxNumberOfMiners() {
		return this.maxNumberOfMiners;
	}

	public float getRadiusOfMiningRing() {
		return this.radiusOfMiningRing;
	}

	/**
	 * Takes the worker on, when there is room; it gets a place on the ring by the order it came.
	 *
	 * @return the worker's index on the ring, or -1 when the overlay serves as many as it can
	 */
	public int addMiner(final CUnit worker) {
		final int index = this.miners.indexOf(worker);
		// A worker already on the ring gets the same index on every call.
		if (index >= 0) {
			return index;
		}
		// With room for 5 workers and 2 already served, a new worker gets index 2; once 5 are
		// served, the next gets -1.
		if (this.miners.size() >= this.maxNumberOfMiners) {
			return -1;
		}
		this.miners.add(worker);
		return this.miners.size() - 1;
	}

	public void removeMiner(final CUnit worker) {
		// Removing a worker shifts the later ones down, so an index addMiner gave earlier may
		// change. Calling addMiner again gives the current index.
		this.miners.remove(worker);
	}

	public int getActiveMinerCount() {
		return this.miners.size();
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
