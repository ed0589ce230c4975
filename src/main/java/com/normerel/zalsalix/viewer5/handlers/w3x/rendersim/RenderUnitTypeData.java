/*
 * Builds and caches one RenderUnitType per unit id, first resolving the parts that need other
 * tables: the blob shadow from the row's shadow fields, the ubersplat from the ubersplat table,
 * the model path and the soundset. Types that name the same sound share one soundset.
 * warmModelLookups can resolve every model path ahead, so later calls to get only read the map.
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
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSoundset;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * How each unit type of the unit table is shown ({@link RenderUnitType}), made when first asked
 * for, with the soundsets of the unit acknowledgement sounds and the ubersplat types.
 */
public class RenderUnitTypeData {
	private final ObjectData unitData;
	private final DataSource dataSource;
	private final War3MapViewer viewer;
	private final DataTable unitAckSounds;
	private final DataTable uberSplatTable;
	/**
	 * Filled by get; an id missing from the unit table is never stored, so each lookup of it asks
	 * the table again.
	 */
	private final Map<War3ID, RenderUnitType> types = new HashMap<>();
	private final Map<String, UnitSoundset> soundsets = new HashMap<>();
	/** The model path of each type of the table, by id. */
	private final Map<String, String> modelPaths = new HashMap<>();

	public RenderUnitTypeData(final ObjectData unitData, final DataSource dataSource, final War3MapViewer viewer,
			final DataTable unitAckSounds, final DataTable uberSplatTable) {
		this.unitData = unitData;
		this.dataSource = dataSource;
		this.viewer = viewer;
		this.unitAckSounds = unitAckSounds;
		this.uberSplatTable = uberSplatTable;
	}

	/** Resolves the model path of every type of the table ahead, so that types are made quickly. */
	public void warmModelLookups() {
		for (final String id : this.unitData.keySet()) {
			modelPath(this.unitData.get(id));
		}
	}

	private String modelPath(final GameObject row) {
		// A row without a file maps to null, which HashMap.computeIfAbsent does not store, so such
		// rows are resolved again each time. A bare name gets ".mdx", e.g. "Foo" becomes
		// "Foo.mdx", while "Foo.mdl" is kept as it is before the viewer's mdx call.
		return this.modelPaths.computeIfAbsent(row.getId(), id -> {
			final String file = row.getField("file");
			return file.isEmpty() ? null : War3MapViewer.mdx(file.endsWith(".mdl") || file.endsWith(".mdx")
					? file : file + ".mdx");
		});
	}

	/** How the type of the id is shown, or null when the table has no such unit type. */
	public RenderUnitType get(final War3ID id) {
		RenderUnitType type = this.types.get(id);
		if (type == null) {
			final GameObject row = this.unitData.get(id.asStringValue());
			if (row == null) {
				return null;
			}
			final String shadow = row.getField("unitShadow");
			// An empty field or "_" means no blob shadow. Otherwise the name becomes a .blp under
			// ReplaceableTextures\Shadows, offset by the shadowX and shadowY fields and sized by
			// shadowW and shadowH.
			final RenderShadowType shadowType = shadow.isEmpty() || "_".equals(shadow) ? null
					: new RenderShadowType("ReplaceableTextures\\Shadows\\" + shadow + ".blp",
							row.getFieldFloatValue("shadowX"), row.getFieldFloatValue("shadowY"),
							row.getFieldFloatValue("shadowW"), row.getFieldFloatValue("shadowH"));
			final String splatId = row.getField("uberSplat");
			// An unknown splat id leaves the path null and the scale 0, the same as no splat.
			final Element splat = splatId.isEmpty() ? null : this.uberSplatTable.get(splatId);
			final String uberSplat = splat == null ? null : (splat.getField("Dir") + "\\" + splat.getField("file"));
			final float uberSplatScale = splat == null ? 0 : splat.getFieldFloatValue("Scale");
			type = new RenderUnitType(this.viewer, row, modelPath(row), shadowType, uberSplat, uberSplatScale,
					getSoundset(id));
			this.types.put(id, type);
		}
		return type;
	}

	/**
	 * The soundset of the type of the id, or null for no such type; a type without a soundset name
	 * has one whose responses are silent.
	 */
	public UnitSoundset getSoundset(final War3ID id) {
		final GameObject row = this.unitData.get(id.asStringValue());
		if (row == null) {
			return null;
		}
		final String soundName = row.getField("unitSound");
		// Keyed by the sound name, so every type that names it gets the same UnitSoundset object.
		return this.soundsets.computeIfAbsent(soundName,
				name -> new UnitSoundset(this.dataSource, this.unitAckSounds, name));
	}
}
