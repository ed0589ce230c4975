/*
 * Describes how one unit type is drawn, heard and placed, reading most answers from its unit-table
 * row on each call. Its models are loaded through the viewer on first request and kept in fields.
 * The shadow, ubersplat, soundset and model path come already resolved from RenderUnitTypeData,
 * which makes one instance per type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import java.util.EnumSet;
import java.util.List;

import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.util.ArgbImage;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSoundset;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * How a unit type is shown, from its row of the unit table: its model and portrait, scale, team
 * colour, blob shadow, building shadow and ubersplat, walk and run speeds of its animations,
 * soundset and the ground that a building of it covers.
 */
public class RenderUnitType {
	private final War3MapViewer viewer;
	private final GameObject row;
	private final String modelPath;
	private final RenderShadowType renderShadowType;
	private final String uberSplat;
	private final float uberSplatScaleValue;
	private final UnitSoundset soundset;
	/**
	 * Filled by getModel on first use; if the viewer gives null, the next call tries the load
	 * again.
	 */
	private MdxModel model;
	/**
	 * Either a separate portrait model or the very object that getModel returns.
	 */
	private MdxModel portraitModel;
	private MdxModel specialArtModel;

	RenderUnitType(final War3MapViewer viewer, final GameObject row, final String modelPath,
			final RenderShadowType renderShadowType, final String uberSplat, final float uberSplatScaleValue,
			final UnitSoundset soundset) {
		this.viewer = viewer;
		this.row = row;
		this.modelPath = modelPath;
		this.renderShadowType = renderShadowType;
		this.uberSplat = uberSplat;
		this.uberSplatScaleValue = uberSplatScaleValue;
		this.soundset = soundset;
	}

	/** The type's model, loaded when first asked for; null for a type without one. */
	public MdxModel getModel() {
		if ((this.model == null) && (this.modelPath != null)) {
			this.model = this.viewer.loadWaitingModelMdx(this.modelPath);
		}
		return this.model;
	}

	/** The model of the type's portrait (its model's "_portrait" file), else its model. */
	public MdxModel getPortraitModel() {
		if ((this.portraitModel == null) && (this.modelPath != null)) {
			// The ending ".mdx" is swapped in any letter case, so "A\B.MDX" becomes
			// "A\B_portrait.mdx". The data source is asked before loading, so a type without a
			// portrait file shows its own model.
			final String portrait = War3MapViewer.mdx(this.modelPath).replaceFirst("(?i)\\.mdx$", "_portrait.mdx");
			this.portraitModel = this.viewer.dataSource.has(portrait) ? this.viewer.loadWaitingModelMdx(portrait)
					: getModel();
		}
		return this.portraitModel;
	}

	/** The model of the type's special art, which it leaves when it dies; null for none. */
	public MdxModel getSpecialArtModel() {
		// The field is read on every call, but the model is loaded once; an empty field leaves it
		// null.
		final String special = this.row.getField("Specialart");
		if ((this.specialArtModel == null) && !special.isEmpty()) {
			this.specialArtModel = this.viewer.loadWaitingModelMdx(special);
		}
		return this.specialArtModel;
	}

	public RenderShadowType getRenderShadowType() {
		return this.renderShadowType;
	}

	/** The building shadow's texture, or null for none. */
	public String getBuildingShadow() {
		final String shadow = this.row.getField("buildingShadow");
		// An empty field and "_" both mean no shadow, so callers need only a null test.
		return shadow.isEmpty() || "_".equals(shadow) ? null : shadow;
	}

	/** The ubersplat model or texture under a building of the type, or null for none. */
	public String getUberSplat() {
		return this.uberSplat;
	}

	public float getUberSplatScaleValue() {
		return this.uberSplatScaleValue;
	}

	/** The player colour that the type always shows, or -1 for its owner's. */
	public int getTeamColor() {
		final String teamColor = this.row.getField("teamColor");
		// The field is first read as text so that a blank field is told apart from a number 0.
		return teamColor.isEmpty() ? -1 : this.row.getFieldValue("teamColor");
	}

	/** Whether a unit of the type placed by the map may show a colour of its own. */
	public boolean isAllowCustomTeamColor() {
		return this.row.getFieldValue("customTeamColor") != 0;
	}

	public float getAnimationWalkSpeed() {
		return this.row.getFieldFloatValue("walk");
	}

	public float getAnimationRunSpeed() {
		return this.row.getFieldFloatValue("run");
	}

	/** The scale of the type's model; 1 when the table gives none. */
	public float getScalingValue() {
		final float scale = this.row.getFieldFloatValue("modelScale");
		// A zero scale becomes 1 so the model is never drawn at size zero; e.g. 0 gives 1, while
		// 1.2 stays 1.2.
		return scale == 0 ? 1 : scale;
	}

	/** The scale of the type's selection circle. */
	public float getSelectionScale() {
		return this.row.getFieldFloatValue("scale");
	}

	/** The ground that a building of the type covers, one pixel a pathing cell; null for none. */
	public ArgbImage getBuildingPathingPixelMap() {
		return this.viewer.loadPathingTexture(this.row.getField("pathTex"));
	}

	public UnitSoundset getSoundset() {
		return this.soundset;
	}

	/** The animation words that the type always plays with (its animProps). */
	public EnumSet<SecondaryTag> getRequiredAnimationNames() {
		final EnumSet<SecondaryTag> tags = EnumSet.noneOf(SecondaryTag.class);
		// Each name is parsed into tags. A new primary-tag set is passed each time and dropped, so
		// only the secondary tags build up in the one result.
		for (final String name : this.row.getFieldAsList("animProps")) {
			Sequence.populateTags(EnumSet.noneOf(PrimaryTag.class), tags, name);
		}
		return tags;
	}
}
