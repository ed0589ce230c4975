/*
 * Keeps a frozen copy of a unit's model at the spot where the unit was last seen, and drives that
 * copy from the fog state of the spot. The constructor records the position, owner, minimap data,
 * and the source instance's pose and vertex color. After that, each update call reads the fog
 * state. On VISIBLE it removes the ghost and returns true. On any other state it hides or shows
 * the model and the building decals when MASKED starts or ends, then re-tints. While renderUnit is
 * still set, mask changes and removal are reported back to it; takeBuildingDecals clears that
 * link.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.badlogic.gdx.Gdx;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.BuildingShadow;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.PathingGrid;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CFogState;

/**
 * Fog-of-war representation of a remembered unit: a static, player-colored copy of its 3D model,
 * darkened by the fog shade of its tile and hidden while the tile is masked. It stays where it was
 * last seen until its tile becomes VISIBLE, at which point it removes itself.
 */
public final class RenderFogGhost {
	/**
	 * Holds the vertex color copied from the source at creation. Fog shading always scales these
	 * stored values, not the already darkened color, so repeated shading never compounds.
	 */
	private final float[] baseColor = new float[4];
	/**
	 * Starts at -1 so the first updateColors call sets the team color, unless worldColor itself
	 * returns -1.
	 */
	private int shownTeamColor = -1;
	/**
	 * Stays false until the first shade is applied, so a first shade equal to fogShade's default
	 * of 0 is still applied.
	 */
	private boolean shaded;
	private byte fogShade;

	private final CUnit unit;
	private RenderUnit renderUnit;
	private final float x;
	private final float y;
	private final int fakePlayerIndex;
	private final int colorIndex;
	private final boolean minimapIconHidden;
	private final boolean usesAltMinimapIcon;
	private final int minimapLandmarkKind;
	private final String buildingShadowFile;

	private final MdxComplexInstance instance;
	/**
	 * Starts false, so a new ghost is shown; the first update that finds MASKED hides it.
	 */
	private boolean masked;
	// Building shadow/decor decals taken over from the RenderUnit so the ghost keeps the building's
	// footprint. While masked, the shadow is removed and recreated from buildingShadowFile on show.
	private BuildingShadow buildingShadow;
	/**
	 * True while masked with no shadow that should be rebuilt from buildingShadowFile on the next
	 * show.
	 */
	private boolean buildingShadowMasked;
	private SplatModel.SplatMover uberSplat;

	public RenderFogGhost(final War3MapViewer map, final RenderUnit renderUnit) {
		this.unit = renderUnit.getSimulationUnit();
		this.renderUnit = renderUnit;
		this.x = renderUnit.location[0];
		this.y = renderUnit.location[1];
		this.fakePlayerIndex = unit.getFakePlayerIndex();
		this.colorIndex = renderUnit.playerIndex;
		this.minimapIconHidden = unit.isHideMinimapIcon();
		this.usesAltMinimapIcon = unit.isUsesAltMinimapIcon();
		this.minimapLandmarkKind = RenderUnit.minimapLandmarkKindOf(unit);
		this.buildingShadowFile = renderUnit.getTypeData().getBuildingShadow();

		final MdxComplexInstance source = renderUnit.instance;
		final MdxModel model = source.model;
		// A new instance of the same model, so freezing or tinting the ghost does not alter the
		// source instance's own settings.
		this.instance = (MdxComplexInstance) model.addInstance();
		this.instance.setTransformation(source.localLocation, source.localRotation, source.localScale);
		this.instance.copyReplaceableTexturesFrom(source);
		// Copied before any shading, so baseColor holds the undarkened color.
		System.arraycopy(source.vertexColor, 0, this.baseColor, 0, this.baseColor.length);
		this.instance.setSequenceLoopMode(source.sequenceLoopMode);
		this.instance.setSequence(source.sequence);
		this.instance.setFrame(source.frame);
		// Static pose: freeze the animation and skip emitters.
		this.instance.setAnimationSpeed(0.0f);
		this.instance.emittersSuppressed = true;
		this.instance.setScene(map.worldScene);
		// Applies the team color and the current tile's fog shade at once, so the ghost is tinted
		// before its first update.
		updateColors(map);
	}

	private void updateColors(final War3MapViewer map) {
		// Re-tint only when the shown team color changes.
		final int teamColor = map.getAllyColorFilter().worldColor(map.simulation, map.getLocalPlayerIndex(),
				this.fakePlayerIndex, this.colorIndex);
		if (teamColor != this.shownTeamColor) {
			this.shownTeamColor = teamColor;
			this.instance.setTeamColor(teamColor);
		}

		final PathingGrid pathingGrid = map.simulation.getPathingGrid();
		final CFogState state = map.getFogOfWar().getFogState(map.simulation, pathingGrid.getFogOfWarIndexX(this.x),
				pathingGrid.getFogOfWarIndexY(this.y));
		final byte fakeFogShade = map.getFogShade(state.getMask());
		// Returns early only when a shade was applied before and the shade is unchanged.
		if (this.shaded && (fakeFogShade == this.fogShade)) {
			return;
		}
		this.shaded = true;
		this.fogShade = fakeFogShade;
		// The & 0xFF reads the shade as unsigned. Shade 0 gives intensity 1 (full color), shade
		// 255 gives 0 (black), and byte -128, read as 128, gives 127/255 ≈ 0.498. Alpha is left
		// unscaled.
		final float intensity = (255 - (fakeFogShade & 0xFF)) / 255f;
		this.instance.setVertexColor(this.baseColor[0] * intensity, this.baseColor[1] * intensity,
				this.baseColor[2] * intensity, this.baseColor[3]);
	}

	public int getFakePlayerIndex() {
		return this.fakePlayerIndex;
	}

	public int getMinimapLandmarkKind() {
		return this.minimapLandmarkKind;
	}

	public CUnit getUnit() {
		return this.unit;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public boolean isMinimapIconHidden() {
		return this.minimapIconHidden;
	}

	public boolean isShown() {
		return !this.masked;
	}

	public boolean isUsesAltMinimapIcon() {
		return this.usesAltMinimapIcon;
	}

	/**
	 * The nulled fields make a repeat call only redo the scene removal, and the RenderUnit is
	 * notified at most once.
	 */
	public void remove(final War3MapViewer map) {
		map.worldScene.removeInstance(this.instance);
		if (this.buildingShadow != null) {
			this.buildingShadow.remove();
			this.buildingShadow = null;
		}
		if (this.uberSplat != null) {
			this.uberSplat.destroy(Gdx.gl30, map.terrain.centerOffset);
			this.uberSplat = null;
		}
		if (this.renderUnit != null) {
			this.renderUnit.fogGhostRemoved(this);
			this.renderUnit = null;
		}
	}

	/** Adopt the RenderUnit's building shadow/decor so the ghost keeps the footprint. */
	public void takeBuildingDecals(final BuildingShadow buildingShadow, final SplatModel.SplatMover uberSplat) {
		this.buildingShadow = buildingShadow;
		this.uberSplat = uberSplat;
		// After this, mask changes and remove no longer call back into the RenderUnit.
		this.renderUnit = null;
		// Without a shadow while masked, recreate one from the shadow file on show.
		this.buildingShadowMasked = (buildingShadow == null) && this.masked;
	}

	public boolean update(final War3MapViewer map) {
		final PathingGrid pathingGrid = map.simulation.getPathingGrid();
		final CFogState state = map.getFogOfWar().getFogState(map.simulation, pathingGrid.getFogOfWarIndexX(this.x),
				pathingGrid.getFogOfWarIndexY(this.y));
		// Returning true after removal means the ghost is finished; the model has already left the
		// scene.
		if (CFogState.VISIBLE.equals(state)) {
			remove(map);
			return true;
		}
		final boolean maskedNow = CFogState.MASKED.equals(state);
		// Acts only on transitions, so hide, show and the RenderUnit callback each run once per
		// change.
		if (maskedNow != this.masked) {
			this.masked = maskedNow;
			if (maskedNow) {
				this.instance.hide();
				if (this.uberSplat != null) {
					this.uberSplat.hide();
				}
				if (this.buildingShadow != null) {
					// The shadow is removed rather than hidden, so it must be rebuilt from
					// buildingShadowFile at x, y when the ghost is shown again.
					this.buildingShadow.remove();
					this.buildingShadow = null;
					this.buildingShadowMasked = true;
				}
			} else {
				this.instance.show();
				if (this.uberSplat != null) {
					this.uberSplat.show(map.terrain.centerOffset);
				}
				if (this.buildingShadowMasked) {
					this.buildingShadowMasked = false;
					// With no shadow file, the flag is still cleared and the ghost stays without a
					// shadow.
					if (this.buildingShadowFile != null) {
						this.buildingShadow = map.terrain.addShadow(this.buildingShadowFile, this.x, this.y);
					}
				}
			}
			// Let the owning RenderUnit react to the mask change.
			if (this.renderUnit != null) {
				this.renderUnit.fogGhostMaskChanged(map);
			}
		}
		// Runs on every non-VISIBLE update, because team color or tile shade may change without a
		// mask change; updateColors skips work when neither has changed.
		updateColors(map);
		return false;
	}
}
