/*
 * Defines the contract every frame meets: naming and parenting, visibility, placement by set
 * points and anchors with assigned sizes, layout into render bounds, drawing, and pointer hit
 * tests. positionBounds computes the render bounds that rendering, frame points and hit tests then
 * read, so it must run before they give current results.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.AnchorDefinition;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;

/**
 * A frame of the interface: a rectangle placed by its points relative to other frames, drawn
 * when it and its parents are visible.
 */
public interface UIFrame {
	String getName();

	UIFrame getParent();

	void setParent(UIFrame parent);

	boolean isVisible();

	void setVisible(boolean visible);

	/**
	 * Whether the frame and all of its parents are visible.
	 */
	boolean isVisibleOnScreen();

	/**
	 * Places a point of this frame at an offset from a point of another frame.
	 */
	void addSetPoint(SetPoint setPoint);

	/**
	 * Places a point of this frame at an offset from the same point of its parent.
	 */
	void addAnchor(AnchorDefinition anchorDefinition);

	/**
	 * Forgets the set points and anchors, and the flag to cover the parent.
	 */
	void clearFramePointAssignments();

	/**
	 * With true, the frame covers its parent's rectangle.
	 */
	void setSetAllPoints(boolean setAllPoints);

	void setWidth(float width);

	void setHeight(float height);

	/**
	 * The width set with setWidth, which is kept apart from the width computed by layout.
	 */
	float getAssignedWidth();

	float getAssignedHeight();

	/**
	 * The frame's rectangle in the interface viewport, as of the last layout.
	 */
	Rectangle getRenderBounds();

	/**
	 * Reads the point's coordinate from the current render bounds.
	 */
	float getFramePointX(FramePoint framePoint);

	float getFramePointY(FramePoint framePoint);

	/**
	 * Lays out the frame and the frames inside it.
	 */
	void positionBounds(GameUI gameUI, Viewport viewport);

	void render(SpriteBatch batch, BitmapFont baseFont, GlyphLayout glyphLayout);

	/**
	 * The innermost visible frame under the point that takes clicks, or null.
	 */
	UIFrame touchDown(float screenX, float screenY, int button);

	/**
	 * Like touchDown, but for a released button.
	 */
	UIFrame touchUp(float screenX, float screenY, int button);

	/**
	 * The innermost visible frame under the point, or null.
	 */
	UIFrame getFrameChildUnderMouse(float screenX, float screenY);
}
