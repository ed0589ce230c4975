/*
 * Builds a RenderItemType for each item id on first request and caches it in a map. It loads the
 * model from the row's "file" field and gives every type the single shadow type. That shadow type
 * is built once in the constructor from the misc table's Misc element, using the ItemShadowFile,
 * ItemShadowOffset and ItemShadowSize fields. Without that element or file, the shadow type is
 * null. An id missing from the item table returns null and is not cached, so it is looked up again
 * on each call.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * How each item type of the item table lies on the ground ({@link RenderItemType}), made when first
 * asked for; the items' shadow is the one that the misc data's ItemShadow fields give.
 */
public class RenderItemTypeData {
	private final ObjectData itemData;
	private final War3MapViewer viewer;
	private final RenderShadowType shadowType;
	private final Map<War3ID, RenderItemType> types = new HashMap<>();

	public RenderItemTypeData(final ObjectData itemData, final DataSource dataSource, final War3MapViewer viewer,
			final DataTable miscData) {
		this.itemData = itemData;
		this.viewer = viewer;
		// A missing misc table or Misc element leads to no item shadow.
		final Element misc = miscData == null ? null : miscData.get("Misc");
		final String shadow = misc == null ? "" : misc.getField("ItemShadowFile");
		// Index 0 of each pair becomes x or width, and index 1 becomes y or height.
		this.shadowType = shadow.isEmpty() ? null
				: new RenderShadowType(shadow, misc.getFieldFloatValue("ItemShadowOffset", 0),
						misc.getFieldFloatValue("ItemShadowOffset", 1), misc.getFieldFloatValue("ItemShadowSize", 0),
						misc.getFieldFloatValue("ItemShadowSize", 1));
	}

	/** How the item type of the id lies on the ground, or null when the table has no such item. */
	public RenderItemType get(final War3ID id) {
		RenderItemType type = this.types.get(id);
		if (type == null) {
			final GameObject row = this.itemData.get(id.asStringValue());
			// The null is not cached, so an unknown id is looked up in the table again on every
			// call.
			if (row == null) {
				return null;
			}
			// Each id's model is loaded once, on the first call, and later calls reuse the cached
			// type.
			type = new RenderItemType(this.viewer.loadWaitingModelMdx(row.getField("file")), this.shadowType);
			this.types.put(id, type);
		}
		return type;
	}
}
