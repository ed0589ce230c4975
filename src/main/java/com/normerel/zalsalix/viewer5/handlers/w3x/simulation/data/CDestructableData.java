package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.data;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.units.ObjectData;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.MdxAssetLoader;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CDestructableType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.combat.CTargetType;

/**
 * The destructable types of a game, read from the destructable table when first asked for.
 */
public class CDestructableData {
	private final ObjectData destructableData;
	private final Map<War3ID, CDestructableType> destructableTypes = new HashMap<>();
	private MdxAssetLoader assetLoader;

	public CDestructableData(final ObjectData destructableData) {
		this.destructableData = destructableData;
	}

	/** What reads the types' pathing images (their pathTex and pathTexDeath), from now on. */
	public void setAssetLoader(final MdxAssetLoader assetLoader) {
		this.assetLoader = assetLoader;
	}

	/**
	 * The type of a destructable id, or null when the table has no row for it. The type has the
	 * pathing images of its pathTex and pathTexDeath, read by the asset loader.
	 */
	public CDestructableType getUnitType(final War3ID typeId) {
		CDestructableType type = this.destructableTypes.get(typeId);
		if (type == null) {
			final GameObject row = this.destructableData.get(typeId.asStringValue());
			if (row == null) {
				return null;
			}
			type = new CDestructableType(typeId, row.getFieldAsString("Name", 0), row.getFieldAsFloat("HP", 0),
					CTargetType.parseTargetTypeSet(row.getFieldAsList("targType")));
			if (this.assetLoader != null) {
				type.setPathingPixelMaps(this.assetLoader.loadPathingTexture(row.getFieldAsString("pathTex", 0)),
						this.assetLoader.loadPathingTexture(row.getFieldAsString("pathTexDeath", 0)));
			}
			this.destructableTypes.put(typeId, type);
		}
		return type;
	}
}
