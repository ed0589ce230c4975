/*
 * Reads one row of the item table into final fields in the constructor, filling gaps with
 * defaults. An empty droppable field gives true, an empty scale gives 1, an empty colour gives
 * 255, and an unknown class name gives MISCELLANEOUS. A cooldown id equal to War3ID.NONE is stored
 * as null, and ability ids equal to NONE are skipped. CItem's constructor copies the flags,
 * charges, look and ability list from here, so later changes to one item never reach its type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CItemTypeJass;

/**
 * The data of one item type, read from its row of the item table.
 */
public class CItemType {
	private final War3ID typeId;
	private final int maxLife;
	/**
	 * The number of charges an item of this type starts with.
	 */
	private final int numberOfCharges;
	private final CEquipmentType equipmentType;
	private final CItemTag itemTag;
	private final CItemTypeJass itemClass;
	private final int level;
	private final int goldCost;
	private final int lumberCost;
	private final int stockMax;
	private final int stockReplenishInterval;
	private final boolean useAutomaticallyWhenAcquired;
	private final boolean perishable;
	private final boolean droppable;
	private final boolean dropOnDeath;
	private final boolean pawnable;
	private final boolean sellable;
	private final boolean includeAsRandomChoice;
	/** Whether the item is used from the inventory (an active item). */
	private final boolean activelyUsed;
	/** The items that share the item's cooldown; null for none but its own. */
	private final War3ID cooldownGroup;
	private final int priority;
	/** The sound that a weapon makes on the item (Wood, Metal...). */
	private final String armorType;
	/** The scale of the item's model, and its tint: red, green, blue and alpha from 0 to 255. */
	private final float modelScale;
	/**
	 * Always four entries, with alpha fixed at 255.
	 */
	private final int[] tint;
	/** The abilities that the item gives the unit that holds it. */
	private final List<War3ID> abilityList = new ArrayList<>();

	public CItemType(final GameObject row) {
		this.typeId = War3ID.fromString(row.getId());
		this.maxLife = row.getFieldAsInteger("HP", 0);
		this.numberOfCharges = row.getFieldAsInteger("uses", 0);
		// Items that name no equipment type are worn in no loadout slot.
		this.equipmentType = CEquipmentType.fromName(row.getFieldAsString("equipmentType", 0));
		this.itemTag = CItemTag.fromName(row.getFieldAsString("itemTag", 0));
		this.itemClass = itemClass(row.getFieldAsString("class", 0));
		this.level = row.getFieldAsInteger("Level", 0);
		this.goldCost = row.getFieldAsInteger("goldcost", 0);
		this.lumberCost = row.getFieldAsInteger("lumbercost", 0);
		this.stockMax = row.getFieldAsInteger("stockMax", 0);
		this.stockReplenishInterval = row.getFieldAsInteger("stockRegen", 0);
		this.useAutomaticallyWhenAcquired = row.getFieldAsBoolean("powerup", 0);
		this.perishable = row.getFieldAsBoolean("perishable", 0);
		// An item is droppable unless its row says otherwise.
		this.droppable = row.getField("droppable").isEmpty() || row.getFieldAsBoolean("droppable", 0);
		this.dropOnDeath = row.getFieldAsBoolean("drop", 0);
		this.pawnable = row.getFieldAsBoolean("pawnable", 0);
		this.sellable = row.getFieldAsBoolean("sellable", 0);
		this.includeAsRandomChoice = row.getFieldAsBoolean("pickRandom", 0);
		this.activelyUsed = row.getFieldAsBoolean("usable", 0);
		final War3ID cooldownId = War3ID.fromFieldValue(row.getFieldAsString("cooldownID", 0));
		// A field value that parses to War3ID.NONE is stored as null, so getCooldownGroup returns
		// null, not NONE, for an item with no group of its own.
		this.cooldownGroup = War3ID.NONE.equals(cooldownId) ? null : cooldownId;
		this.priority = row.getFieldAsInteger("prio", 0);
		this.armorType = row.getFieldAsString("armor", 0);
		// Defaults to 1 when the field is empty, just as the colours below default to 255. A row
		// with neither field shows the model at full size and full colour.
		this.modelScale = row.getField("scale").isEmpty() ? 1 : row.getFieldAsFloat("scale", 0);
		// Alpha is never read from the row.
		this.tint = new int[] { colorChannel(row, "colorR"), colorChannel(row, "colorG"), colorChannel(row, "colorB"),
				255 };
		// Entries that parse to War3ID.NONE are skipped, and the rest keep the row's order.
		for (final String abilityId : row.getFieldAsList("abilList")) {
			final War3ID id = War3ID.fromFieldValue(abilityId);
			if (!War3ID.NONE.equals(id)) {
				this.abilityList.add(id);
			}
		}
	}

	/** A channel of the item's tint, 255 where the row has none. */
	private static int colorChannel(final GameObject row, final String field) {
		return row.getField(field).isEmpty() ? 255 : row.getFieldAsInteger(field, 0);
	}

	/** The class the item table names ("Permanent", "PowerUp"...), MISCELLANEOUS for another. */
	private static CItemTypeJass itemClass(final String name) {
		// Trims the name and upper-cases it with Locale.US before comparing it to the constant
		// names, so " permanent " matches PERMANENT. A name that matches no constant falls through
		// to MISCELLANEOUS.
		final String upperName = name.trim().toUpperCase(Locale.US);
		for (final CItemTypeJass itemClass : CItemTypeJass.VALUES) {
			if (itemClass.name().equals(upperName)) {
				return itemClass;
			}
		}
		return CItemTypeJass.MISCELLANEOUS;
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public int getMaxLife() {
		return this.maxLife;
	}

	public int getNumberOfCharges() {
		return this.numberOfCharges;
	}

	public CEquipmentType getEquipmentType() {
		return this.equipmentType;
	}

	public CItemTag getItemTag() {
		return this.itemTag;
	}

	public CItemTypeJass getItemClass() {
		return this.itemClass;
	}

	public int getLevel() {
		return this.level;
	}

	public int getGoldCost() {
		return this.goldCost;
	}

	public int getLumberCost() {
		return this.lumberCost;
	}

	/** How many a shop holds at most. */
	public int getStockMax() {
		return this.stockMax;
	}

	/** The seconds a shop takes to get one more back. */
	public int getStockReplenishInterval() {
		return this.stockReplenishInterval;
	}

	/** Whether the item is used up as it is picked up (a power-up). */
	public boolean isUseAutomaticallyWhenAcquired() {
		return this.useAutomaticallyWhenAcquired;
	}

	public boolean isPerishable() {
		return this.perishable;
	}

	public boolean isDroppable() {
		return this.droppable;
	}

	public boolean isDropOnDeath() {
		return this.dropOnDeath;
	}

	public boolean isPawnable() {
		return this.pawnable;
	}

	public boolean isSellable() {
		return this.sellable;
	}

	/**
	 * Returns the live list, so a change made through it alters the abilities that every item
	 * built afterwards copies.
	 */
	public List<War3ID> getAbilityList() {
		return this.abilityList;
	}

	public boolean isActivelyUsed() {
		return this.activelyUsed;
	}

	public War3ID getCooldownGroup() {
		return this.cooldownGroup;
	}

	public int getPriority() {
		return this.priority;
	}

	public String getArmorType() {
		return this.armorType;
	}

	public float getModelScale() {
		return this.modelScale;
	}

	/** The channel of the tint: 0 red, 1 green, 2 blue, 3 alpha. */
	public int getTint(final int channel) {
		// A channel outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return this.tint[channel];
	}

	/** Whether the random item picks may choose the type. */
	public boolean isIncludeAsRandomChoice() {
		return this.includeAsRandomChoice;
	}
}
