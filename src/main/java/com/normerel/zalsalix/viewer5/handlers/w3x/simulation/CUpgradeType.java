/*
 * Describes one research type, built from its row of the upgrade table or from an id alone. Each
 * level's gold, lumber and time grow linearly, as base plus increment times the zero-based level.
 * The constructor builds the effects from the numbered effect slots and one UpgradeLevel per
 * level, with its requirements and name. Nothing is added after construction, but the getters
 * return the internal lists themselves.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CUpgradeClass;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.upgrade.CUpgradeEffect;

/**
 * A type of upgrade (research) of the object data: its id, under which a save names it, and its
 * levels, each with its cost and what the player must have before researching it.
 */
public class CUpgradeType {
	private final War3ID typeId;
	/**
	 * Each cost and time is stored as the level 0 value plus the amount each later level adds.
	 */
	private final int goldBase;
	private final int goldIncrement;
	private final int lumberBase;
	private final int lumberIncrement;
	private final float timeBase;
	private final float timeIncrement;
	/** Whether a unit that changes owner brings the upgrade's level along to its new owner. */
	private final boolean transferWithUnitOwnership;
	private final List<UpgradeLevel> levels = new ArrayList<>();
	/** The kind of units' stat that the upgrade raises (armor, melee...), or null. */
	private final CUpgradeClass upgradeClass;
	/** What each level does to the units that use the upgrade. */
	private final List<CUpgradeEffect> effects = new ArrayList<>();

	/**
	 * A type made this way costs nothing and has no class, effects or levels, so getLevelCount is
	 * 0 and getLevel always returns null.
	 */
	public CUpgradeType(final War3ID typeId) {
		this.typeId = typeId;
		this.goldBase = 0;
		this.goldIncrement = 0;
		this.lumberBase = 0;
		this.lumberIncrement = 0;
		this.timeBase = 0;
		this.timeIncrement = 0;
		this.transferWithUnitOwnership = false;
		this.upgradeClass = null;
	}

	/**
	 * @param row the upgrade's row of the upgrade table: costs and research time of the first level
	 *            and their rise with each further one, the number of levels and the requirements of each
	 */
	public CUpgradeType(final War3ID typeId, final GameObject row) {
		this.typeId = typeId;
		this.goldBase = row.getFieldAsInteger("goldbase", 0);
		this.goldIncrement = row.getFieldAsInteger("goldmod", 0);
		this.lumberBase = row.getFieldAsInteger("lumberbase", 0);
		this.lumberIncrement = row.getFieldAsInteger("lumbermod", 0);
		this.timeBase = row.getFieldAsFloat("timebase", 0);
		this.timeIncrement = row.getFieldAsFloat("timemod", 0);
		this.transferWithUnitOwnership = row.getFieldAsBoolean("inherit", 0);
		this.upgradeClass = CUpgradeClass.parseUpgradeClass(row.getFieldAsString("class", 0));
		// Slots 1 to 4 are read; an empty slot or one holding "_" is skipped, so the effects list
		// may hold fewer than four entries.
		for (int index = 1; index <= 4; index++) {
			final String code = row.getFieldAsString("effect" + index, 0).trim();
			if (!code.isEmpty() && !"_".equals(code)) {
				this.effects.add(new CUpgradeEffect(code, row.getFieldAsFloat("base" + index, 0),
						row.getFieldAsFloat("mod" + index, 0)));
			}
		}
		// At least one level is always built, even when maxlevel is 0 or negative.
		final int levelCount = Math.max(1, row.getFieldAsInteger("maxlevel", 1));
		for (int level = 0; level < levelCount; level++) {
			// The first level needs what "Requires" names, each further one what its own field does.
			final String field = (level == 0) ? "Requires" : ("Requires" + level);
			final List<CUnitTypeRequirement> requirements = new ArrayList<>();
			for (final String value : row.getFieldAsList(field)) {
				// Values that parse to NONE are dropped; every kept requirement asks for a count
				// of 1.
				final War3ID id = War3ID.fromFieldValue(value);
				if (!War3ID.NONE.equals(id)) {
					requirements.add(new CUnitTypeRequirement(id, 1));
				}
			}
			// Name is read at the level's index, so each level takes its own entry of that field.
			this.levels.add(new UpgradeLevel(requirements, row.getFieldAsString("Name", level)));
		}
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	/** The gold that researching the level costs, the first level being 0. */
	public int getGoldCost(final int level) {
		// For example, goldbase 100 and goldmod 50 give 100 for level 0 and 200 for level 2.
		return this.goldBase + (this.goldIncrement * level);
	}

	public int getLumberCost(final int level) {
		return this.lumberBase + (this.lumberIncrement * level);
	}

	/** How long researching the level takes, in seconds, the first level being 0. */
	public float getBuildTime(final int level) {
		return this.timeBase + (this.timeIncrement * level);
	}

	/** What the upgrade's levels do to the units that use it. */
	public List<CUpgradeEffect> getEffects() {
		// The internal list itself is returned, so a caller that adds to it changes the type.
		return this.effects;
	}

	public boolean isTransferWithUnitOwnership() {
		return this.transferWithUnitOwnership;
	}

	/** How many levels the upgrade has. */
	public int getLevelCount() {
		return this.levels.size();
	}

	/** The level, the first being 0; null past the last one. */
	public CUpgradeClass getUpgradeClass() {
		return this.upgradeClass;
	}

	/**
	 * Returns null for a negative index or one at or past getLevelCount.
	 */
	public UpgradeLevel getLevel(final int level) {
		return ((level < 0) || (level >= this.levels.size())) ? null : this.levels.get(level);
	}

	/** One level of an upgrade. */
	public static final class UpgradeLevel {
		/**
		 * The list passed in is stored, not copied.
		 */
		private final List<CUnitTypeRequirement> requirements;

		private final String name;

		public UpgradeLevel(final List<CUnitTypeRequirement> requirements, final String name) {
			this.requirements = requirements;
			this.name = name;
		}

		/** The level's name, as its research button shows it. */
		public String getName() {
			return this.name;
		}

		/** What the player must have before researching the level. */
		public List<CUnitTypeRequirement> getRequirements() {
			return this.requirements;
		}
	}
}
