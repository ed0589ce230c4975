package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.inventory.CAbilityInventory;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.targeting.AbilityTargetVisitor;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;

/**
 * An item: on the ground, or held in a unit's inventory.
 */
public class CItem extends CWidget {
	private final War3ID typeId;
	private final CItemType itemType;
	private int charges;
	private CAbilityInventory containedInventory;
	/** The unit whose inventory holds the item; null on the ground. */
	private CUnit containedUnit;
	private boolean hidden;

	public CItem(final War3ID typeId, final float x, final float y, final CItemType itemType) {
		super(x, y, itemType.getMaxLife());
		this.typeId = typeId;
		this.itemType = itemType;
		this.charges = itemType.getNumberOfCharges();
	}

	@Override
	public <T> T visit(final AbilityTargetVisitor<T> visitor) {
		return visitor.accept(this);
	}

	public War3ID getTypeId() {
		return this.typeId;
	}

	public int getCharges() {
		return this.charges;
	}

	public void setCharges(final int charges) {
		this.charges = charges;
	}

	public CEquipmentType getEquipmentType() {
		return this.itemType.getEquipmentType();
	}

	/**
	 * The inventory that holds the item, in a bag slot or a loadout slot; null on the ground.
	 */
	public CAbilityInventory getContainedInventory() {
		return this.containedInventory;
	}

	public void setContainedInventory(final CAbilityInventory containedInventory) {
		this.containedInventory = containedInventory;
	}

	public CUnit getContainedUnit() {
		return this.containedUnit;
	}

	public void setContainedUnit(final CUnit containedUnit) {
		this.containedUnit = containedUnit;
	}

	/** Whether a script hid the item on the map. */
	public boolean isHidden() {
		return this.hidden;
	}

	public void setHidden(final boolean hidden) {
		this.hidden = hidden;
	}

	/** Puts the item on the ground at the point. */
	public void setPointAndCheckUnstuck(final float x, final float y, final CSimulation game) {
		this.x = x;
		this.y = y;
	}
}
