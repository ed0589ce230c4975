/*
 * Implements the layout and visibility parts of UIFrame for drawable frames, and leaves subclasses
 * to lay out their contents and draw. Callers record placement through addSetPoint, addAnchor,
 * setSetAllPoints and the size setters. positionBounds then turns that into renderBounds and calls
 * innerPositionBounds. Points are read from other frames' current bounds, so a frame must be laid
 * out after the frames it points at, or it uses their stale rectangles. Visibility combines the
 * game's flag, the script's hidden flag and, for on-screen checks, every ancestor.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;

/**
 * A frame with a rectangle and a way to draw itself. Its rectangle comes from its points: each
 * set point or anchor fixes an edge or the middle of the frame, and the assigned width and height
 * fill in what the points leave open.
 */
public abstract class AbstractRenderableFrame implements UIFrame {
	protected String name;
	protected UIFrame parent;
	protected boolean visible = true;
	/** Hidden by a script, apart from the game's own showing and hiding. */
	private boolean scriptHidden;
	private float renderAlpha = 1;
	protected int level;
	/**
	 * Rebuilt on each layout and read by other frames through getFramePointX and getFramePointY;
	 * getRenderBounds hands out this same object.
	 */
	protected final Rectangle renderBounds = new Rectangle(0, 0, 0, 0);
	/**
	 * Sizes given by setWidth and setHeight; layout uses them, times renderScale, on an axis its
	 * points leave open.
	 */
	protected float assignedWidth;
	protected float assignedHeight;
	/**
	 * When it is set and a parent exists, layout copies the parent's rectangle and ignores points
	 * and anchors.
	 */
	private boolean setAllPoints;
	/** How many times its assigned size a script makes the frame. */
	private float renderScale = 1;
	/** A later set point of the same point replaces the earlier one. */
	private final Map<FramePoint, SetPoint> framePointAssignments = new EnumMap<>(FramePoint.class);
	/**
	 * Kept in order of addition, so during layout a later anchor in the same column or row
	 * overrides an earlier one.
	 */
	private final List<AnchorDefinition> anchors = new ArrayList<>();
	/** The bottom, middle and top that the points gave at the last layout; NaN where none. */
	private final float[] placedYs = { Float.NaN, Float.NaN, Float.NaN };

	public AbstractRenderableFrame(final String name, final UIFrame parent) {
		this.name = name;
		this.parent = parent;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public UIFrame getParent() {
		return this.parent;
	}

	@Override
	public void setParent(final UIFrame parent) {
		this.parent = parent;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean isVisibleOnScreen() {
		// Walks up through every parent, so one hidden ancestor hides the whole subtree on screen.
		return this.visible && !this.scriptHidden && ((this.parent == null) || this.parent.isVisibleOnScreen());
	}

	/**
	 * Whether the game shows the frame, whatever a script says.
	 */
	public boolean isShownByGame() {
		return this.visible;
	}

	public boolean isScriptHidden() {
		return this.scriptHidden;
	}

	public void setScriptHidden(final boolean scriptHidden) {
		this.scriptHidden = scriptHidden;
	}

	/**
	 * The opacity the frame draws itself with, from 0 to 1.
	 */
	public float getRenderAlpha() {
		return this.renderAlpha;
	}

	public void setRenderAlpha(final float renderAlpha) {
		this.renderAlpha = renderAlpha;
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	@Override
	public void addSetPoint(final SetPoint setPoint) {
		this.framePointAssignments.put(setPoint.getMyPoint(), setPoint);
	}

	@Override
	public void addAnchor(final AnchorDefinition anchorDefinition) {
		this.anchors.add(anchorDefinition);
	}

	@Override
	public void clearFramePointAssignments() {
		// Removes every placement, including SetAllPoints, but keeps the assigned size and current
		// rectangle, so the next layout leaves the frame where it is until new points arrive.
		this.framePointAssignments.clear();
		this.anchors.clear();
		this.setAllPoints = false;
	}

	/**
	 * Whether that set point is the only thing that places the frame.
	 */
	public boolean isPlacedOnlyBy(final SetPoint setPoint) {
		// Needs all four: no SetAllPoints, no anchors, exactly one assignment, and that assignment
		// being this set point.
		return !this.setAllPoints && this.anchors.isEmpty() && (this.framePointAssignments.size() == 1)
				&& this.framePointAssignments.containsValue(setPoint);
	}

	@Override
	public void setSetAllPoints(final boolean setAllPoints) {
		this.setAllPoints = setAllPoints;
	}

	/** The frame's points decide its place and size, no longer its parent's rectangle. */
	public void anchorsDecideSize() {
		this.setAllPoints = false;
	}

	/** The frame is made so many times its assigned size, where its points leave the size open. */
	public void setRenderScale(final float renderScale) {
		this.renderScale = renderScale;
	}

	@Override
	public void setWidth(final float width) {
		this.assignedWidth = width;
		// Also written straight into the rectangle, so the new size shows before the next layout.
		this.renderBounds.width = width;
	}

	@Override
	public void setHeight(final float height) {
		this.assignedHeight = height;
		this.renderBounds.height = height;
	}

	@Override
	public float getAssignedWidth() {
		return this.assignedWidth;
	}

	@Override
	public float getAssignedHeight() {
		return this.assignedHeight;
	}

	@Override
	public Rectangle getRenderBounds() {
		return this.renderBounds;
	}

	@Override
	public float getFramePointX(final FramePoint framePoint) {
		// For example, with x 100 and width 40, TOPLEFT gives 100, TOP gives 120 and RIGHT gives
		// 140.
		switch (framePoint) {
		case TOPLEFT:
		case LEFT:
		case BOTTOMLEFT:
			return this.renderBounds.x;
		case TOP:
		case CENTER:
		case BOTTOM:
			return this.renderBounds.x + (this.renderBounds.width / 2);
		default:
			return this.renderBounds.x + this.renderBounds.width;
		}
	}

	@Override
	public float getFramePointY(final FramePoint framePoint) {
		// Top-row points read y plus height and bottom-row points read y itself, so y grows upward
		// here.
		switch (framePoint) {
		case BOTTOMLEFT:
		case BOTTOM:
		case BOTTOMRIGHT:
			return this.renderBounds.y;
		case LEFT:
		case CENTER:
		case RIGHT:
			return this.renderBounds.y + (this.renderBounds.height / 2);
		default:
			return this.renderBounds.y + this.renderBounds.height;
		}
	}

	/**
	 * Places the frame's point at that x, where no point of the frame places it on that axis.
	 */
	public void setFramePointX(final FramePoint framePoint, final float x) {
		// Column 0, 1 or 2 moves the left edge back by none, half or all of the width; TOPRIGHT at
		// 200 with width 40 puts x at 160.
		final int column = framePoint.ordinal() % 3;
		this.renderBounds.x = x - ((column * this.renderBounds.width) / 2);
	}

	/**
	 * Places the frame's point at that y, where no point of the frame places it on that axis.
	 */
	public void setFramePointY(final FramePoint framePoint, final float y) {
		// Row 0 is the bottom, so TOPLEFT (ordinal 0) gets row 2; with height 30, placing it at y
		// 100 sets y to 70.
		final int row = 2 - (framePoint.ordinal() / 3);
		this.renderBounds.y = y - ((row * this.renderBounds.height) / 2);
	}

	/**
	 * Works out the rectangle from the points, then lays out what is inside the frame. Points on
	 * both sides of an axis give the size on that axis; otherwise the assigned size holds and one
	 * point places the frame. An axis with no point keeps its last place.
	 */
	@Override
	public void positionBounds(final GameUI gameUI, final Viewport viewport) {
		// SetAllPoints copies the parent's whole rectangle; without a parent it is ignored and the
		// points decide instead.
		if (this.setAllPoints && (this.parent != null)) {
			this.renderBounds.set(this.parent.getRenderBounds());
		}
		else {
			final float[] xs = { Float.NaN, Float.NaN, Float.NaN };
			final float[] ys = { Float.NaN, Float.NaN, Float.NaN };
			if (this.parent != null) {
				// Anchors need a parent and go first, so a set point in the same column or row
				// overwrites the anchor's value.
				for (final AnchorDefinition anchor : this.anchors) {
					final FramePoint point = anchor.getMyPoint();
					place(xs, ys, point, this.parent.getFramePointX(point) + anchor.getX(),
							this.parent.getFramePointY(point) + anchor.getY());
				}
			}
			for (final SetPoint setPoint : this.framePointAssignments.values()) {
				final UIFrame other = setPoint.getOther();
				// A set point whose other frame is null is skipped and does not count as placing
				// the frame.
				if (other == null) {
					continue;
				}
				place(xs, ys, setPoint.getMyPoint(), other.getFramePointX(setPoint.getOtherPoint()) + setPoint.getX(),
						other.getFramePointY(setPoint.getOtherPoint()) + setPoint.getY());
			}
			// xs holds left, middle and right; ys holds bottom, middle and top.
			final Rectangle bounds = this.renderBounds;
			// Size comes before start because start needs the final size; a RIGHT point at 300
			// with assigned width 50 and scale 2 gives width 100 and x 200.
			bounds.width = size(xs, this.assignedWidth * this.renderScale);
			bounds.x = start(xs, bounds.width, bounds.x);
			bounds.height = size(ys, this.assignedHeight * this.renderScale);
			bounds.y = start(ys, bounds.height, bounds.y);
			// Kept for fitHeight, which needs to know which rows the points fixed.
			System.arraycopy(ys, 0, this.placedYs, 0, 3);
		}
		innerPositionBounds(gameUI, viewport);
	}

	/**
	 * Gives the frame that height, unless its points fix its height, keeping in place the point
	 * that places it.
	 */
	protected void fitHeight(final float height) {
		// Skipped when SetAllPoints is on or the last layout fixed the height from two rows; the
		// NaN fallback makes size report whether it did.
		if (this.setAllPoints || !Float.isNaN(size(this.placedYs, Float.NaN))) {
			return;
		}
		this.renderBounds.height = height;
		// The height is already updated, so the fallback works out to the current y. With only a
		// TOP point at 100, a new height of 50 gives y 50, keeping the top at the point.
		this.renderBounds.y = start(this.placedYs, height, this.renderBounds.y + this.renderBounds.height - height);
	}

	private static void place(final float[] xs, final float[] ys, final FramePoint point, final float x,
			final float y) {
		// Maps a point to its column (0 left, 1 middle, 2 right) and its row (0 bottom, 1 middle,
		// 2 top); BOTTOMRIGHT, ordinal 8, gives column 2 and row 0.
		final int column = point.ordinal() % 3;
		final int row = 2 - (point.ordinal() / 3);
		xs[column] = x;
		ys[row] = y;
	}

	private static float size(final float[] edges, final float assigned) {
		// Two outer edges give the size directly, and a middle plus one edge give twice their gap,
		// so left 10 and middle 40 give 60; a lone point or none leaves the assigned size.
		if (!Float.isNaN(edges[0]) && !Float.isNaN(edges[2])) {
			return edges[2] - edges[0];
		}
		if (!Float.isNaN(edges[1]) && !Float.isNaN(edges[0])) {
			return 2 * (edges[1] - edges[0]);
		}
		if (!Float.isNaN(edges[1]) && !Float.isNaN(edges[2])) {
			return 2 * (edges[2] - edges[1]);
		}
		return assigned;
	}

	private static float start(final float[] edges, final float size, final float current) {
		// Prefers the left or bottom edge, then works it out from the far edge, then from the
		// middle (middle 50, size 20 gives 40); with no point the frame keeps its current start.
		if (!Float.isNaN(edges[0])) {
			return edges[0];
		}
		if (!Float.isNaN(edges[2])) {
			return edges[2] - size;
		}
		if (!Float.isNaN(edges[1])) {
			return edges[1] - (size / 2);
		}
		return current;
	}

	/**
	 * Lays out what the frame holds, once its own rectangle is known.
	 */
	protected abstract void innerPositionBounds(GameUI gameUI, Viewport viewport);

	@Override
	public void render(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		// Checks only this frame's own two flags, unlike isVisibleOnScreen, which also asks every
		// ancestor.
		if (this.visible && !this.scriptHidden) {
			internalRender(batch, baseFont, glyphLayout);
		}
	}

	protected abstract void internalRender(SpriteBatch batch, BitmapFont baseFont, GlyphLayout glyphLayout);

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// Both touch handlers return null by default; subclasses that react to clicks must
		// override them.
		return null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return null;
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		// Hit test against the rectangle from the last layout, again using only the frame's own
		// flags; it returns this frame or null, never a child.
		return this.visible && !this.scriptHidden && this.renderBounds.contains(screenX, screenY) ? this : null;
	}
}
