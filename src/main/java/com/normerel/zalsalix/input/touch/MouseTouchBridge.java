package com.normerel.zalsalix.input.touch;

import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.InputProcessor;

import java.util.function.LongSupplier;

/**
 * Makes the real mouse stand in for a finger: a left-button press becomes a finger DOWN, the drag between press
 * and release becomes finger MOVEs, and the release becomes a finger UP, all posted into the installed
 * {@link TouchInputRouter}. Every other event is forwarded untouched to the target.
 */
public final class MouseTouchBridge implements InputProcessor {
	/**
	 * Milliseconds stamped onto each posted event.
	 */
	private final LongSupplier clock;
	/**
	 * True only between a left press and its release on pointer 0. Drags and a release without a
	 * recorded press go to the target.
	 */
	private boolean leftDown;
	/**
	 * setTarget must be called before events arrive; every forwarding call uses this directly.
	 */
	private InputProcessor target;

	/**
	 * @param clock
	 *            supplies the time, in milliseconds, stamped onto the posted events
	 */
	public MouseTouchBridge(final LongSupplier clock) {
		this.clock = clock;
	}

	private void post(final PointerEvent.Action action, final int x, final int y) {
		final TouchInputRouter router = TouchInputRouter.installedRouter();
		// With no router installed the event is dropped, yet the calling handler still returns
		// true.
		if (router != null) {
			router.post(new PointerEvent(0, PointerEvent.Tool.FINGER, action, x, y, 0,
					1.0F, 0.0F, 0.0F, this.clock.getAsLong()));
		}
	}

	@Override
	public boolean keyDown(final int keycode) {
		return this.target.keyDown(keycode);
	}

	@Override
	public boolean keyTyped(final char character) {
		return this.target.keyTyped(character);
	}

	@Override
	public boolean keyUp(final int keycode) {
		return this.target.keyUp(keycode);
	}

	@Override
	public boolean mouseMoved(final int screenX, final int screenY) {
		TouchInputRouter.mouseUsed();
		return this.target.mouseMoved(screenX, screenY);
	}

	@Override
	public boolean scrolled(final float amountX, final float amountY) {
		return this.target.scrolled(amountX, amountY);
	}

	/**
	 * Sets the processor that events not turned into finger events are forwarded to.
	 *
	 * @param target
	 *            the processor events are forwarded to
	 */
	public void setTarget(final InputProcessor target) {
		this.target = target;
	}

	@Override
	public boolean touchCancelled(final int screenX, final int screenY, final int pointer, final int button) {
		return this.target.touchCancelled(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
		// Only the left button on pointer 0 becomes a finger; the target never sees that press.
		if ((button == Buttons.LEFT) && (pointer == 0)) {
			this.leftDown = true;
			post(PointerEvent.Action.DOWN, screenX, screenY);
			return true;
		}
		return this.target.touchDown(screenX, screenY, pointer, button);
	}

	@Override
	public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
		// Drags count as finger moves only while the left press is recorded.
		if (this.leftDown && (pointer == 0)) {
			post(PointerEvent.Action.MOVE, screenX, screenY);
			return true;
		}
		return this.target.touchDragged(screenX, screenY, pointer);
	}

	@Override
	public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
		// The flag is cleared first, so a second release is forwarded instead of posted.
		if (this.leftDown && (button == Buttons.LEFT) && (pointer == 0)) {
			this.leftDown = false;
			post(PointerEvent.Action.UP, screenX, screenY);
			return true;
		}
		return this.target.touchUp(screenX, screenY, pointer, button);
	}
}
