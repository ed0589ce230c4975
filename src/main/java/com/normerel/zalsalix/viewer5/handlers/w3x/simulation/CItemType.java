package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.item.CEquipmentType;

/**
 * The data of one item type, read from its row of the item table.
 */
public class CItemType {
	private final War3ID typeId;
	private final int maxLife;
	private final int numberOfCharges;
	private final CEquipmentType equipmentType;

	public CItemType(final GameObject row) {
		this.typeId = War3ID.fromString(row.getId());
		this.maxLife = row.getFieldAsInteger("HP", 0);
		this.numberOfCharges = row.getFieldAsInteger("uses", 0);
		// Items that name no equipment type are worn in no loadout slot.
		this.equipmentType = CEquipmentType.fromName(row.getFieldAsString("equipmentType", 0));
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
}
