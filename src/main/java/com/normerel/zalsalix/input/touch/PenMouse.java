package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.InputProcessor;

/**
 * Turns pen contacts into mouse interaction: press, drag and release become mouse button events, and a long
 * press without dragging becomes a right click at the press point.
 */
final class PenMouse {
	private final TouchSettings settings;
	/**
	 * A second DOWN while a contact is down is ignored.
	 */
	private boolean down;
	/**
	 * Only this pointer's moves and release affect the contact.
	 */
	private int pointerId;
	private float downX;
	private float downY;
	private long downTime;
	private boolean dragged;
	/**
	 * Set once the long-press right click has fired.
	 */
	private boolean held;
	private int button = Buttons.LEFT;

	public PenMouse(final TouchSettings settings) {
		this.settings = settings;
	}

	private static void cancelPointerDrag(final InputProcessor input) {
		final TouchTarget target = TouchTarget.of(input);
		if (target != null) {
			target.cancelPointerDrag();
		}
	}

	public void handle(final PointerEvent e, final InputProcessor input) {
		if (input == null) {
			return;
		}
		// Math.round rounds half up, so 10.5 becomes 11.
		final int sx = Math.round(e.x);
		final int sy = Math.round(e.y);
		switch (e.action) {
		case DOWN:
			if (!this.down) {
				this.down = true;
				this.held = false;
				// A pressed secondary or stylus button makes the whole contact a right-button press.
				this.button = (e.buttons & 0x62) != 0
						? Buttons.RIGHT : Buttons.LEFT;
				this.dragged = false;
				this.pointerId = e.pointerId;
				this.downX = e.x;
				this.downY = e.y;
				this.downTime = e.timeMillis;
				// Move the pointer to the contact point before pressing, so the press lands where the pen touched.
				hover(input, e.x, e.y);
				input.touchDown(sx, sy, 0, this.button);
			}
			return;
		case MOVE:
			if (this.down && e.pointerId == this.pointerId && !this.held) {
				// Straight-line distance from the press: an offset of 3,4 is 5 px, a drag when
				// penSlopPx is below 5. Once set, dragged stays set for the contact.
				if (Math.hypot(e.x - this.downX, e.y - this.downY) > this.settings.penSlopPx) {
					this.dragged = true;
				}
				// The cursor is moved before forwarding, and pointer 0 is always used.
				VirtualCursor.moveTo(sx, sy);
				input.touchDragged(sx, sy, 0);
			}
			return;
		case UP:
			if (this.down && e.pointerId == this.pointerId) {
				this.down = false;
				// After a long press the right click has already pressed and released, so no
				// further release is sent.
				if (!this.held) {
					VirtualCursor.moveTo(sx, sy);
					input.touchUp(sx, sy, 0, this.button);
				}
			}
			return;
		case CANCEL:
			if (this.down) {
				this.down = false;
				// Pen contact loss ends the gesture without release coordinates, so the drag is
				// cancelled instead of released at an old point.
				cancelPointerDrag(input);
			}
			return;
		default:
			return;
		}
	}

	/** Moves the pointer to a {@link PointerEvent.Action#HOVER_MOVE} position. */
	public void hover(final InputProcessor input, final float x, final float y) {
		VirtualCursor.moveTo(Math.round(x), Math.round(y));
		input.mouseMoved(Math.round(x), Math.round(y));
	}

	/** True while a pen contact is down. */
	public boolean isDown() {
		return this.down;
	}

	/** Turns a left-button contact held without dragging for the long-press time into a right click. */
	public void update(final long nowMillis) {
		// A long press fires at most once per contact and never after dragging.
		if (!this.down || this.held || this.dragged) {
			return;
		}
		// Right-button contacts never become a long press. With longPressMs 500 and a press at
		// 1000, it fires on the first update at or after 1500.
		if (this.button != Buttons.LEFT || (nowMillis - this.downTime < this.settings.longPressMs)) {
			return;
		}
		// Uses the current input processor, not the one passed to handle.
		final InputProcessor input = Gdx.input.getInputProcessor();
		if (input == null) {
			return;
		}
		this.held = true;
		// Cancel the left-button drag begun at the press before issuing the right click.
		cancelPointerDrag(input);
		final int x = Math.round(this.downX);
		final int y = Math.round(this.downY);
		// The right click lands at the press point, not the pen's current position.
		input.touchDown(x, y, 0, Buttons.RIGHT);
		input.touchUp(x, y, 0, Buttons.RIGHT);
	}
}
