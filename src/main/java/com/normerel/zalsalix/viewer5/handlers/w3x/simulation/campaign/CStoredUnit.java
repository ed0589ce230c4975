/*
 * Captures a unit as plain data (type, hero experience, skill points, base attributes, learned
 * skills and carried items) and rebuilds an equivalent unit from it. The constructor reads a live
 * CUnit, write and read move the same fields through a data stream in one fixed order, and restore
 * creates a fresh unit in a CSimulation and reapplies what it can. A record read from a stream is
 * only meaningful if write produced it, since read mirrors its field order exactly.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.Aliased;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.generic.CLevelingAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The part of a unit that can survive saving and loading a map.
 */
public final class CStoredUnit {
	private final War3ID typeId;
	/**
	 * False for non-heroes; then xp, skill points, attributes and skills stay 0 or empty and
	 * restore skips the hero step.
	 */
	private boolean hero;
	private int xp;
	private int skillPoints;
	private int strength;
	private int agility;
	private int intelligence;
	private final List<StoredSkill> skills = new ArrayList<>();
	/**
	 * A slot of 0 or more is an inventory slot; negative values encode loadout slots as -(1 +
	 * slot), so loadout slot 0 is -1 and slot 8 is -9.
	 */
	private final List<StoredItem> items = new ArrayList<>();

	public CStoredUnit(final CUnit unit) {
		this.typeId = unit.getTypeId();
		final CAbilityHero data = unit.getHeroData();
		if (data != null) {
			this.hero = true;
			this.xp = data.getXp();
			this.skillPoints = data.getSkillPoints();
			this.strength = data.getStrength().getBase();
			this.agility = data.getAgility().getBase();
			this.intelligence = data.getIntelligence().getBase();
			for (final CAbility ability : data.getLearnedHeroAbilities()) {
				// Only abilities that are both aliased and levelled are kept, stored as alias plus
				// level; any other learned ability is dropped.
				if ((ability instanceof Aliased) && (ability instanceof CLevelingAbility)) {
					this.skills.add(new StoredSkill(((Aliased) ability).getAlias(),
							((CLevelingAbility) ability).getLevel()));
				}
			}
		}
		final CAbilityInventory inventory = unit.getInventoryData();
		if (inventory != null) {
			for (int slot = 0; slot < inventory.getItemCapacity(); slot++) {
				final CItem item = inventory.getItemInSlot(slot);
				if (item != null) {
					this.items.add(new StoredItem(item.getTypeId(), item.getCharges(), slot));
				}
			}
			// Loadout slots 0 to 8 are scanned; empty ones are skipped.
			for (int loadoutSlot = 0; loadoutSlot < 9; loadoutSlot++) {
				final CItem item = inventory.getItemInLoadoutSlot(loadoutSlot);
				if (item != null) {
					this.items.add(new StoredItem(item.getTypeId(), item.getCharges(), -(1 + loadoutSlot)));
				}
			}
		}
	}

	private CStoredUnit(final War3ID typeId) {
		this.typeId = typeId;
	}

	public static CStoredUnit read(final DataInputStream in) throws IOException {
		final CStoredUnit warrior = new CStoredUnit(new War3ID(in.readInt()));
		warrior.hero = in.readBoolean();
		warrior.xp = in.readInt();
		warrior.skillPoints = in.readInt();
		warrior.strength = in.readInt();
		warrior.agility = in.readInt();
		warrior.intelligence = in.readInt();
		// A count of zero or less reads no entries; each skill is an id followed by its level, as
		// write emits them.
		for (int i = in.readInt(); i > 0; i--) {
			final War3ID ability = new War3ID(in.readInt());
			warrior.skills.add(new StoredSkill(ability, in.readInt()));
		}
		for (int i = in.readInt(); i > 0; i--) {
			final War3ID item = new War3ID(in.readInt());
			final int charges = in.readInt();
			warrior.items.add(new StoredItem(item, charges, in.readInt()));
		}
		return warrior;
	}

	public CUnit restore(final CSimulation game, final int player, final float x, final float y, final float facing) {
		final CUnit unit = game.createUnitSimple(this.typeId, player, x, y, facing);
		if (unit == null) {
			return null;
		}
		final CAbilityHero data = unit.getHeroData();
		// Stats apply only if the unit was stored as a hero and the newly created unit also has
		// hero data.
		if (this.hero && (data != null)) {
			data.setXpQuiet(game, unit, this.xp);
			data.setStrengthBase(game, unit, this.strength);
			data.setAgilityBase(game, unit, this.agility);
			data.setIntelligenceBase(game, unit, this.intelligence);
			data.restoreLearnedSkills(game, unit, this.skills);
			// Set after restoreLearnedSkills, so the stored count is the final value whatever that
			// call does to it.
			data.setSkillPoints(this.skillPoints);
			// Life and mana are filled after the attributes change, using the maximums those
			// attributes produce.
			unit.setLife(game, unit.getMaximumLife());
			unit.setMana(unit.getMaximumMana());
		}
		final CAbilityInventory inventory = unit.getInventoryData();
		if (inventory != null) {
			for (final StoredItem storedItem : this.items) {
				// Items are created at the unit's position before being placed.
				final CItem item = game.createItem(storedItem.typeId, unit.getX(), unit.getY());
				if (item != null) {
					item.setCharges(storedItem.charges);
					if (storedItem.slot < 0) {
						// Decodes the loadout slot: a stored -3 becomes loadout slot 2. An item
						// that cannot be equipped is removed from the game rather than left lying
						// there.
						if (!inventory.equipItem(game, unit, item, -(1 + storedItem.slot))) {
							game.removeItem(item);
						}
					}
					else {
						inventory.giveItem(game, unit, item, storedItem.slot, false);
					}
				}
			}
		}
		return unit;
	}

	public void write(final DataOutputStream out) throws IOException {
		out.writeInt(this.typeId.getValue());
		out.writeBoolean(this.hero);
		out.writeInt(this.xp);
		out.writeInt(this.skillPoints);
		out.writeInt(this.strength);
		out.writeInt(this.agility);
		out.writeInt(this.intelligence);
		out.writeInt(this.skills.size());
		for (final StoredSkill skill : this.skills) {
			out.writeInt(skill.abilityId.getValue());
			out.writeInt(skill.level);
		}
		// Items follow the skills as a count, then type, charges and slot for each.
		out.writeInt(this.items.size());
		for (final StoredItem item : this.items) {
			out.writeInt(item.typeId.getValue());
			out.writeInt(item.charges);
			out.writeInt(item.slot);
		}
	}

	public static final class StoredSkill {
		public final War3ID abilityId;
		public final int level;

		public StoredSkill(final War3ID abilityId, final int level) {
			this.abilityId = abilityId;
			this.level = level;
		}
	}

	private static final class StoredItem {
		private final War3ID typeId;
		private final int charges;
		private final int slot;

		public StoredItem(final War3ID typeId, final int charges, final int slot) {
			this.typeId = typeId;
			this.charges = charges;
			this.slot = slot;
		}
	}
}
