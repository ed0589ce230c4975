/*
 * Holds a whole value kept between a minimum and a maximum, on multiples of the step counted from
 * the minimum. During layout it places the thumb's centre along the bar in proportion to that
 * value. A press inside the bar records its position, and mouseDown replays it as a drag.
 * mouseDragged turns the pointer's share of the bar's length into a value and applies it through
 * setValue, which lays the thumb out again and tells the listener. setRange, setMinValue and
 * setMaxValue change the bounds without telling the listener.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.command.ClickableFrame;

/**
 * A slider or scroll bar (FDF types SLIDER and SCROLLBAR): a whole value from its minimum to its
 * maximum in steps, shown by where its thumb sits along the bar and set by pressing or dragging
 * on the bar. A vertical bar has its maximum at the top.
 */
public class ScrollBarFrame extends AbstractUIFrame implements ClickableFrame {
	/**
	 * Hears the value of a bar change.
	 */
	public interface ScrollBarChangeListener {
		void onChange(GameUI gameUI, Viewport viewport, int newValue);
	}

	private final boolean vertical;
	private UIFrame thumbButtonFrame;
	private int minValue;
	/**
	 * The range defaults to 0 to 100 in steps of 1.
	 */
	private int maxValue = 100;
	private int stepSize = 1;
	private int value;
	private boolean enabled = true;
	private ScrollBarChangeListener changeListener;
	/**
	 * Where the last accepted press landed, replayed as a drag by mouseDown.
	 */
	private float pressX;
	private float pressY;

	public ScrollBarFrame(final String name, final UIFrame parent, final boolean vertical) {
		super(name, parent);
		this.vertical = vertical;
	}

	/**
	 * Whether the frame is a bar or a frame that a bar holds, such as its thumb.
	 */
	public static boolean isSliderPart(final UIFrame frame) {
		// A null frame gives false.
		return (frame instanceof ScrollBarFrame) || ((frame != null) && (frame.getParent() instanceof ScrollBarFrame));
	}

	public void setThumbButtonFrame(final UIFrame thumbButtonFrame) {
		this.thumbButtonFrame = thumbButtonFrame;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Moves the bar to the value, kept within the bounds and on a step; the listener hears of a
	 * change.
	 */
	public void setValue(final GameUI gameUI, final Viewport viewport, final int newValue) {
		final int clamped = clamp(newValue);
		// An unchanged value neither moves the thumb nor calls the listener.
		if (clamped == this.value) {
			return;
		}
		this.value = clamped;
		positionBounds(gameUI, viewport);
		if (this.changeListener != null) {
			this.changeListener.onChange(gameUI, viewport, clamped);
		}
	}

	private int clamp(final int newValue) {
		// Rounds to the nearest step from the minimum, then clamps, and a step below 1 acts as 1.
		// Example: min 0, step 5: 12 gives round(2.4) = 2, so 10; 13 gives round(2.6) = 3, so 15;
		// 120 with max 100 gives 100.
		final int stepped = this.minValue
				+ (Math.round((newValue - this.minValue) / (float) Math.max(1, this.stepSize)) * Math.max(1, this.stepSize));
		return Math.max(this.minValue, Math.min(this.maxValue, stepped));
	}

	public void setMinValue(final int minValue) {
		this.minValue = minValue;
		// This only pulls the value up to the new minimum, without rounding to a step or telling
		// the listener.
		this.value = Math.max(minValue, this.value);
	}

	public void setMaxValue(final int maxValue) {
		this.maxValue = maxValue;
		this.value = Math.min(maxValue, this.value);
	}

	public void setStepSize(final int stepSize) {
		this.stepSize = stepSize;
	}

	/**
	 * Sets the maximum and the value at once, without telling the listener.
	 */
	public void setRange(final int maxValue, final int value) {
		this.maxValue = maxValue;
		// The value is clamped against the new maximum and the current minimum and step.
		this.value = clamp(value);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setChangeListener(final ScrollBarChangeListener changeListener) {
		this.changeListener = changeListener;
	}

	/**
	 * Where the value sits between the minimum and the maximum, from 0 to 1.
	 */
	private float fraction() {
		// Example: min 0, max 6 and value 3 give 0.5. An empty range gives 0, which puts the thumb
		// at the minimum end.
		return this.maxValue > this.minValue ? (this.value - this.minValue) / (float) (this.maxValue - this.minValue)
				: 0;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		if (this.thumbButtonFrame != null) {
			this.thumbButtonFrame.clearFramePointAssignments();
			if (this.vertical) {
				// A vertical thumb's centre rises from the bottom edge by the fraction of the
				// height, so the maximum sits at the top.
				this.thumbButtonFrame.addSetPoint(new SetPoint(FramePoint.CENTER, this, FramePoint.BOTTOM, 0,
						fraction() * this.renderBounds.height));
			}
			else {
				// A horizontal thumb moves right from the left edge by the fraction of the width.
				this.thumbButtonFrame.addSetPoint(new SetPoint(FramePoint.CENTER, this, FramePoint.LEFT,
						fraction() * this.renderBounds.width, 0));
			}
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		// A disabled or hidden bar lets presses pass through.
		if (this.visible && !isScriptHidden() && this.enabled && this.renderBounds.contains(screenX, screenY)) {
			this.pressX = screenX;
			this.pressY = screenY;
			return this;
		}
		return null;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		return touchDown(screenX, screenY, button);
	}

	@Override
	public UIFrame getFrameChildUnderMouse(final float screenX, final float screenY) {
		// Hover is claimed even while the bar is disabled.
		return this.visible && !isScriptHidden() && this.renderBounds.contains(screenX, screenY) ? this : null;
	}

	/**
	 * Values change through mouseDown and mouseDragged, not through clicks.
	 */
	@Override
	public void onClick(final int button) {
	}

	@Override
	public void mouseDown(final GameUI gameUI, final Viewport viewport) {
		// A single press makes the value jump to the pressed spot.
		mouseDragged(gameUI, viewport, this.pressX, this.pressY);
	}

	@Override
	public void mouseUp(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseEnter(final GameUI gameUI, final Viewport viewport) {
	}

	@Override
	public void mouseExit(final GameUI gameUI, final Viewport viewport) {
	}

	/**
	 * Sets the value where the pointer is along the bar.
	 */
	@Override
	public void mouseDragged(final GameUI gameUI, final Viewport viewport, final float x, final float y) {
		if (!this.enabled) {
			return;
		}
		// Example: a vertical bar at y 100 with height 200 and the pointer at 250 gives 0.75; with
		// the range 0 to 6 that is round(4.5) = 5.
		final float along = this.vertical ? (y - this.renderBounds.y) / this.renderBounds.height
				: (x - this.renderBounds.x) / this.renderBounds.width;
		// A pointer beyond either end pins the value to the minimum or the maximum.
		final float share = Math.max(0, Math.min(1, along));
		setValue(gameUI, viewport, Math.round(this.minValue + (share * (this.maxValue - this.minValue))));
	}

	@Override
	public String getSoundKey() {
		return "InterfaceClick";
	}
}
