/*
 * Maps the world's playable rectangle linearly onto an interface rectangle and back, and draws the
 * minimap into that interface rectangle each frame. The two conversions both read displayArea and
 * playableMapArea, so a change to either moves every dot and every clicked point at once. The
 * render step draws in a fixed order: the terrain first, then each unit that passes the filters as
 * an icon or a coloured dot, then the camera footprint as four lines on top. The owner must fill
 * cameraFootprint before render, because render only reads it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;

import java.util.function.Predicate;

/**
 * The minimap: the map's playable area drawn into a rectangle of the interface, with the
 * terrain's picture, a dot for each unit that the local player sees in its player's colour
 * (icons for heroes and gold mines), and the part of the world that the camera shows. It turns
 * points between the minimap and the world.
 */
final class MeleeUIMinimap {
	/** The places of the icons in the icon textures. */
	private static final int ICON_GOLD = 0;
	private static final int ICON_NEUTRAL_BUILDING = 1;
	private static final int ICON_HERO = 2;
	/**
	 * This texture is stretched into the footprint's lines, not drawn as a unit icon.
	 */
	private static final int ICON_WHITE = 5;
	/**
	 * Sizes are in interface units; a building's dot is twice DOT_SIZE, so 8 across.
	 */
	private static final float DOT_SIZE = 4;
	private static final float ICON_SIZE = 10;
	/**
	 * setDisplayArea changes this rectangle in place, so anyone holding the one that
	 * getDisplayArea() returns sees the move.
	 */
	private final Rectangle displayArea;
	/**
	 * World coordinates of the map's playable part; both conversions scale linearly between this
	 * rectangle and displayArea.
	 */
	private final Rectangle playableMapArea;
	private final Texture terrainTexture;
	private final Texture[] teamTextures;
	private final Texture[] iconTextures;
	/** The corners of the world that the camera shows, x and y of each. */
	private final float[] cameraFootprint = new float[8];
	/**
	 * The one vector that getWorldPointFromScreen returns; a caller must copy it before the next
	 * call overwrites it.
	 */
	private final Vector2 worldPoint = new Vector2();
	/**
	 * The minimap shows only while both this flag and scriptVisible are true.
	 */
	private boolean visible = true;
	private boolean scriptVisible = true;
	private boolean terrainVisible = true;
	private boolean observerView;
	private boolean maskedAreasPartiallyVisible;
	private final Color creepColor = new Color(Color.WHITE);
	private final Color creepAlliedColor = new Color(Color.WHITE);

	MeleeUIMinimap(final Rectangle displayArea, final Rectangle playableMapArea, final Texture terrainTexture,
			final Texture[] teamTextures, final Texture[] iconTextures) {
		this.displayArea = displayArea;
		this.playableMapArea = playableMapArea;
		this.terrainTexture = terrainTexture;
		this.teamTextures = teamTextures;
		this.iconTextures = iconTextures;
	}

	public void setMaskedAreasPartiallyVisible(final boolean maskedAreasPartiallyVisible) {
		this.maskedAreasPartiallyVisible = maskedAreasPartiallyVisible;
	}

	/** The colours of neutral hostile units, and of those allied to the local player; red, green, blue. */
	public void setCreepColors(final float[] normal, final float[] allied) {
		this.creepColor.set(normal[0], normal[1], normal[2], 1);
		this.creepAlliedColor.set(allied[0], allied[1], allied[2], 1);
	}

	public boolean isVisible() {
		return this.visible && this.scriptVisible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	/** Whether the script lets the minimap show. */
	public void setScriptVisible(final boolean scriptVisible) {
		this.scriptVisible = scriptVisible;
	}

	public void setTerrainVisible(final boolean terrainVisible) {
		this.terrainVisible = terrainVisible;
	}

	/** An observer sees every unit. */
	public void setObserverView(final boolean observerView) {
		this.observerView = observerView;
	}

	public Rectangle getDisplayArea() {
		return this.displayArea;
	}

	/**
	 * Copies into the caller's rectangle, so changing the result does not move the minimap.
	 */
	public Rectangle getDisplayArea(final Rectangle out) {
		return out.set(this.displayArea);
	}

	public void setDisplayArea(final float x, final float y, final float width, final float height) {
		this.displayArea.set(x, y, width, height);
	}

	/** The corners of the world that the camera shows, which the owner fills each frame. */
	public float[] getCameraFootprint() {
		return this.cameraFootprint;
	}

	/** Whether a point of the interface lies on the minimap while it shows. */
	public boolean containsMouse(final float x, final float y) {
		return isVisible() && this.displayArea.contains(x, y);
	}

	/** The point of the world under a point of the minimap; the vector is reused. */
	public Vector2 getWorldPointFromScreen(final float screenX, final float screenY) {
		// Example: displayArea x 10 and width 200, playable x -4096 and width 8192; screenX 110 is
		// halfway, giving -4096 + 4096 = 0. Points off the minimap give world points outside the
		// playable area, since nothing clamps them.
		final float x = this.playableMapArea.x
				+ (((screenX - this.displayArea.x) / this.displayArea.width) * this.playableMapArea.width);
		final float y = this.playableMapArea.y
				+ (((screenY - this.displayArea.y) / this.displayArea.height) * this.playableMapArea.height);
		return this.worldPoint.set(x, y);
	}

	/** Where a world x shows on the minimap. */
	public float toMinimapX(final float worldX) {
		// The inverse of getWorldPointFromScreen; with the numbers above, world x 0 gives 10 + 0.5
		// × 200 = 110.
		return this.displayArea.x
				+ (((worldX - this.playableMapArea.x) / this.playableMapArea.width) * this.displayArea.width);
	}

	/** Where a world y shows on the minimap. */
	public float toMinimapY(final float worldY) {
		return this.displayArea.y
				+ (((worldY - this.playableMapArea.y) / this.playableMapArea.height) * this.displayArea.height);
	}

	/**
	 * Draws the minimap: the terrain, each unit the local player sees, and the camera's footprint.
	 */
	public void render(final SpriteBatch batch, final Iterable<RenderUnit> units, final Predicate<CUnit> visibility) {
		// A hidden minimap draws nothing, not even the terrain.
		if (!isVisible()) {
			return;
		}
		// The terrain picture is stretched over the whole display area; a null texture is skipped.
		if (this.terrainVisible && (this.terrainTexture != null)) {
			batch.draw(this.terrainTexture, this.displayArea.x, this.displayArea.y, this.displayArea.width,
					this.displayArea.height);
		}
		for (final RenderUnit unit : units) {
			final CUnit simulationUnit = unit.getSimulationUnit();
			// Dead, hidden and icon-less units are always skipped; observerView bypasses only the
			// visibility test.
			if ((simulationUnit == null) || simulationUnit.isDead() || simulationUnit.isHidden()
					|| simulationUnit.isHideMinimapIcon()
					|| (!this.observerView && !visibility.test(simulationUnit))) {
				continue;
			}
			final float x = toMinimapX(unit.getX());
			final float y = toMinimapY(unit.getY());
			// A landmark's icon wins over the hero icon; a unit with no icon falls through to a
			// team dot.
			final int landmark = RenderUnit.minimapLandmarkKindOf(simulationUnit);
			final Texture icon = landmark == RenderUnit.LANDMARK_GOLD_MINE ? this.iconTextures[ICON_GOLD]
					: landmark == RenderUnit.LANDMARK_NEUTRAL_BUILDING ? this.iconTextures[ICON_NEUTRAL_BUILDING]
							: simulationUnit.isHero() && !simulationUnit.isHideHeroMinimap() ? this.iconTextures[ICON_HERO]
									: null;
			if (icon != null) {
				// Subtracting half the size centres the icon on the unit's point.
				batch.draw(icon, x - (ICON_SIZE / 2), y - (ICON_SIZE / 2), ICON_SIZE, ICON_SIZE);
				continue;
			}
			// Clamps the player index into the team textures; with 12 textures, index 15 gives 11
			// and a negative index gives 0.
			final int color = Math.max(0, Math.min(unit.playerIndex, this.teamTextures.length - 1));
			final Texture team = this.teamTextures[color];
			if (team != null) {
				final float size = simulationUnit.isBuilding() ? DOT_SIZE * 2 : DOT_SIZE;
				batch.draw(team, x - (size / 2), y - (size / 2), size, size);
			}
		}
		// Drawn after the units so the footprint lies over the dots.
		final Texture white = this.iconTextures[ICON_WHITE];
		if (white != null) {
			// The footprint holds x and y of four corners in order; next wraps 3 back to 0, which
			// closes the outline.
			for (int i = 0; i < 4; i++) {
				final int next = (i + 1) % 4;
				line(batch, white, this.cameraFootprint[i * 2], this.cameraFootprint[(i * 2) + 1],
						this.cameraFootprint[next * 2], this.cameraFootprint[(next * 2) + 1]);
			}
		}
	}

	/** A line of the footprint between two world points, kept on the minimap. */
	private void line(final SpriteBatch batch, final Texture white, final float x1, final float y1, final float x2,
			final float y2) {
		// Each end is clamped one axis at a time, so a corner beyond the map slides onto the
		// minimap's edge.
		final float sx1 = clampX(toMinimapX(x1));
		final float sy1 = clampY(toMinimapY(y1));
		final float sx2 = clampX(toMinimapX(x2));
		final float sy2 = clampY(toMinimapY(y2));
		// The length and angle turn the segment into one rotated quad.
		final float length = (float) Math.hypot(sx2 - sx1, sy2 - sy1);
		final float angle = (float) Math.toDegrees(Math.atan2(sy2 - sy1, sx2 - sx1));
		// Origin (0, 0.5) rotates the quad about its start point, height 1 makes the line one unit
		// thick, and u and v from 0 to 1 use the whole texture.
		batch.draw(white, sx1, sy1, 0, 0.5f, length, 1, 1, 1, angle, 0, 0, 1, 1, false, false);
	}

	private float clampX(final float x) {
		return Math.max(this.displayArea.x, Math.min(this.displayArea.x + this.displayArea.width, x));
	}

	private float clampY(final float y) {
		return Math.max(this.displayArea.y, Math.min(this.displayArea.y + this.displayArea.height, y));
	}
}
