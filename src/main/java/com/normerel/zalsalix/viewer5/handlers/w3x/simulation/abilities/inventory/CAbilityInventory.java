package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.AbstractCAbility;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.CAbilityCategory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;

/**
 * A unit's items: the bag slots, as many as the inventory ability gives, and the fixed loadout
 * slots that equipment is worn in.
 */
public class CAbilityInventory extends AbstractCAbility {
	private static final War3ID INVENTORY = War3ID.fromString("AInv");

	private final CItem[] itemsHeld;
	private final CItem[] itemsInLoadout = new CItem[CEquipmentType.LOADOUT_SLOTS];

	/**
	 * The inventory is made with the unit and has no handle of its own (0).
	 */
	public CAbilityInventory(final int itemCapacity) {
		super(0, INVENTORY, INVENTORY);
		this.itemsHeld = new CItem[itemCapacity];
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

	public int getItemCapacity() {
		return this.itemsHeld.length;
	}

	/**
	 * The item in a bag slot; null when the slot is empty or does not exist.
	 */
	public CItem getItemInSlot(final int slot) {
		return ((slot >= 0) && (slot < this.itemsHeld.length)) ? this.itemsHeld[slot] : null;
	}

	/**
	 * The item worn in a loadout slot; null when the slot is empty or does not exist.
	 */
	public CItem getItemInLoadoutSlot(final int loadoutSlot) {
		return ((loadoutSlot >= 0) && (loadoutSlot < this.itemsInLoadout.length))
				? this.itemsInLoadout[loadoutSlot]
				: null;
	}

	/**
	 * Puts an item that no inventory holds into an empty bag slot. Returns the slot, or -1 when the
	 * slot does not exist, is taken, or the item is held already. The last argument asks for the
	 * player's pickup sound, which belongs to the user interface.
	 */
	public int giveItem(final CSimulation game, final CUnit unit, final CItem item, final int slot,
			final boolean playUserUISounds) {
		if ((getItemInSlot(slot) != null) || (slot < 0) || (slot >= this.itemsHeld.length)
				|| (item.getContainedInventory() != null)) {
			return -1;
		}
		this.itemsHeld[slot] = item;
		hold(unit, item);
		return slot;
	}

	/**
	 * Wears an item that no inventory holds in an empty loadout slot that fits its equipment type.
	 */
	public boolean equipItem(final CSimulation game, final CUnit unit, final CItem item, final int loadoutSlot) {
		if ((getItemInLoadoutSlot(loadoutSlot) != null) || (loadoutSlot < 0)
				|| (loadoutSlot >= this.itemsInLoadout.length) || !item.getEquipmentType().fitsSlot(loadoutSlot)
				|| (item.getContainedInventory() != null)) {
			return false;
		}
		this.itemsInLoadout[loadoutSlot] = item;
		hold(unit, item);
		return true;
	}

	private void hold(final CUnit unit, final CItem item) {
		item.setContainedInventory(this);
		item.setContainedUnit(unit);
	}
}
