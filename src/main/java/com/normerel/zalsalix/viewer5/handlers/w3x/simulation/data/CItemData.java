package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItemType;

/**
 * The item types of a game, read from the item table when first asked for.
 */
public class CItemData {
	private final ObjectData itemData;
	private final Map<War3ID, CItemType> itemTypes = new HashMap<>();

	public CItemData(final ObjectData itemData) {
		this.itemData = itemData;
	}

	/**
	 * The type of an item id, or null when the table has no row for it.
	 */
	public CItemType getItemType(final War3ID typeId) {
		CItemType itemType = this.itemTypes.get(typeId);
		if (itemType == null) {
			final GameObject row = this.itemData.get(typeId.asStringValue());
			if (row == null) {
				return null;
			}
			itemType = new CItemType(row);
			this.itemTypes.put(typeId, itemType);
		}
		return itemType;
	}

	/**
	 * A new item of the type at x, y, or null when the type is unknown.
	 */
	public CItem create(final War3ID typeId, final float x, final float y) {
		final CItemType itemType = getItemType(typeId);
		if (itemType == null) {
			return null;
		}
		return new CItem(typeId, x, y, itemType);
	}
}
