/*
 * Keeps a mine's gold and the workers inside it. populate reads the level's fields, onAdd records
 * the unit the mine belongs to, and takeGold draws gold down and kills that unit once it reaches
 * zero. addMiner hides each worker it lets in, and removeMiner or the mine's death shows it again,
 * so every worker must leave through one of these. The miners list is what getActiveMinerCount
 * reports and what the capacity is checked against.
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
 * A gold mine: its row gives the gold it starts with (DataA), how long a worker stays inside
 * (DataB) and how many workers fit inside at once (DataC). Workers that go in are held by the
 * mine until their load is ready; the mine collapses when its gold runs out.
 */
public class CAbilityGoldMine extends AbstractGenericAliasedAbility implements CAbilityGoldMinable, CAbilitySpell, GenericNoIconAbility {
	private int gold;
	private float miningDuration;
	private int miningCapacity;
	/**
	 * Set in onAdd. It is null until the ability is on a unit, and while it is null takeGold kills
	 * nothing.
	 */
	private CUnit mine;
	/** The workers inside, in the order they went in. */
	private final List<CUnit> miners = new ArrayList<>();

	public CAbilityGoldMine(final int handleId, final War3ID code, final War3ID alias) {
		super(handleId, code, alias);
	}

	@Override
	public void populate(final GameObject worldEditorAbility, final int level) {
		// Missing fields read as 0. A row without DataC gives a capacity of 0, and addMiner then
		// turns every new worker away.
		this.gold = worldEditorAbility.getFieldAsInteger("DataA" + level, 0);
		this.miningDuration = worldEditorAbility.getFieldAsFloat("DataB" + level, 0);
		this.miningCapacity = worldEditorAbility.getFieldAsInteger("DataC" + level, 0);
	}

	@Override
	public void onAdd(final CSimulation game, final CUnit unit) {
		this.mine = unit;
	}

	@Override
	public void onRemove(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onTick(final CSimulation game, final CUnit unit) {
	}

	@Override
	public void onDeath(final CSimulation game, final CUnit unit) {
		// The workers inside come out with nothing.
		for (final CUnit miner : new ArrayList<>(this.miners)) {
			miner.setHidden(false);
		}
		this.miners.clear();
	}

	@Override
	public CAbilityCategory getAbilityCategory() {
		return CAbilityCategory.CORE;
	}

	@Override
	public int getGold() {
		return this.gold;
	}

	@Override
	public void setGold(final int gold) {
		this.gold = gold;
	}

	@Override
	public float getMiningDuration() {
		return this.miningDuration;
	}

	@Override
	public int getMiningCapacity() {
		return this.miningCapacity;
	}

	@Override
	public int getActiveMinerCount() {
		return this.miners.size();
	}

	/**
	 * Lets the worker in, when there is room.
	 *
	 * @return whether the worker went in
	 */
	public boolean addMiner(final CUnit worker) {
		// A worker already inside counts as let in. Calling again neither adds it twice nor fails
		// when the mine is full.
		if (this.miners.contains(worker)) {
			return true;
		}
		// With capacity 3 and three workers inside, a fourth gets false and stays visible.
		if (this.miners.size() >= this.miningCapacity) {
			return false;
		}
		this.miners.add(worker);
		worker.setHidden(true);
		return true;
	}

	/** The worker comes out again. */
	public void removeMiner(final CUnit worker) {
		// Only a worker that was inside is shown again; removing one that was never let in changes
		// nothing.
		if (this.miners.remove(worker)) {
			worker.setHidden(false);
		}
	}

	@Override
	public int takeGold(final CSimulation game, final int amount) {
		// Clamps the amount to between 0 and the gold left. With 100 left, asking for 250 takes
		// 100, and a negative ask takes 0.
		final int taken = Math.max(0, Math.min(amount, this.gold));
		this.gold -= taken;
		// At zero gold the mine's unit is killed once. The dead check keeps later calls, which
		// take 0 from an empty mine, from killing it again.
		if ((this.gold <= 0) && (this.mine != null) && !this.mine.isDead()) {
			this.mine.kill(game);
		}
		return taken;
	}

	@Override
	public <T> T visit(final CAbilityVisitor<T> visitor) {
		return visitor.accept(this);
	}
}
