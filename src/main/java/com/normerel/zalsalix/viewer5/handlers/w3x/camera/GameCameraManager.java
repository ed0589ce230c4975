package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import java.util.EnumSet;
import java.util.Set;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;

/**
 * The local player's game camera as the script and the interface read it: the point it looks at,
 * its fields (distance, angle of attack, rotation...), its type, the bounds that keep it on the
 * map, and the fields that the player's input controls. It aims the world scene's camera each frame,
 * and the player pans it with the arrow keys, zooms it with the wheel and jumps it to the place of
 * the last alert.
 */
public class GameCameraManager extends CameraManager {
	/** How far the arrow keys pan the target in a second, in world units. */
	private static final float PAN_SPEED = 2000;
	/** The nearest and farthest that zooming takes the camera, and how far a wheel notch moves it. */
	private static final float MIN_DISTANCE = 800;
	private static final float MAX_DISTANCE = 3000;
	private static final float ZOOM_STEP = 100;
	private final CameraPanControls panControls = new CameraPanControls();
	/** Where the camera goes back to on the Space key (the last alert); null before the first. */
	private Vector2 quickPosition;
	/** A timed pan: its destination and the seconds left; no pan while none are left. */
	private final Vector2 panDestination = new Vector2();
	private float panSecondsLeft;
	private final float[] fields = new float[CCameraField.VALUES.length];
	private final Set<CCameraField> fieldsControlledByInput = EnumSet.noneOf(CCameraField.class);
	private Rectangle cameraBounds;
	private int cameraType;

	public GameCameraManager() {
		this.fields[CCameraField.TARGET_DISTANCE.ordinal()] = 1650;
		this.fields[CCameraField.FARZ.ordinal()] = 5000;
		this.fields[CCameraField.ANGLE_OF_ATTACK.ordinal()] = 304;
		this.fields[CCameraField.FIELD_OF_VIEW.ordinal()] = 70;
		this.fields[CCameraField.ROTATION.ordinal()] = 90;
		this.fields[CCameraField.NEARZ.ordinal()] = 16;
	}

	/** The bounds that the camera's target stays in, or null where none are set. */
	public Rectangle getCameraBounds() {
		return this.cameraBounds;
	}

	public void setCameraBounds(final Rectangle cameraBounds) {
		this.cameraBounds = cameraBounds;
	}

	public float getField(final CCameraField field) {
		return this.fields[field.ordinal()];
	}

	public int getCameraType() {
		return this.cameraType;
	}

	public void setCameraType(final int cameraType) {
		this.cameraType = cameraType;
	}

	public boolean isFieldControlledByInput(final CCameraField field) {
		return this.fieldsControlledByInput.contains(field);
	}

	public void setFieldControlledByInput(final CCameraField field, final boolean controlled) {
		if (controlled) {
			this.fieldsControlledByInput.add(field);
		}
		else {
			this.fieldsControlledByInput.remove(field);
		}
	}

	/** Moves the camera's target to the point at once, kept within the bounds where they are set. */
	public void jumpTo(final float x, final float y) {
		this.panSecondsLeft = 0;
		this.target.x = x;
		this.target.y = y;
		if (this.cameraBounds != null) {
			this.target.x = Math.max(this.cameraBounds.x, Math.min(this.cameraBounds.x + this.cameraBounds.width, x));
			this.target.y = Math.max(this.cameraBounds.y, Math.min(this.cameraBounds.y + this.cameraBounds.height, y));
		}
	}

	/** Moves the camera's target to the point over the seconds given. */
	public void panToTimed(final float x, final float y, final float seconds) {
		if (seconds <= 0) {
			jumpTo(x, y);
			return;
		}
		this.panDestination.set(x, y);
		this.panSecondsLeft = seconds;
	}

	/** Stops the camera's pan, by the keys or timed. */
	public void stopPan() {
		this.panSecondsLeft = 0;
		this.panControls.up = false;
		this.panControls.down = false;
		this.panControls.left = false;
		this.panControls.right = false;
	}

	/** Remembers the place that the Space key jumps the camera to. */
	public void setQuickPosition(final float x, final float y) {
		if (this.quickPosition == null) {
			this.quickPosition = new Vector2();
		}
		this.quickPosition.set(x, y);
	}

	/** Jumps to the remembered place; false when there is none. */
	public boolean jumpToQuickPosition() {
		if (this.quickPosition == null) {
			return false;
		}
		jumpTo(this.quickPosition.x, this.quickPosition.y);
		return true;
	}

	/** The arrow keys pan the camera while held; true for a key that the camera takes. */
	public boolean keyDown(final int keycode) {
		switch (keycode) {
		case Keys.UP:
			this.panControls.pressUp();
			return true;
		case Keys.DOWN:
			this.panControls.pressDown();
			return true;
		case Keys.LEFT:
			this.panControls.pressLeft();
			return true;
		case Keys.RIGHT:
			this.panControls.pressRight();
			return true;
		default:
			return false;
		}
	}

	public boolean keyUp(final int keycode) {
		switch (keycode) {
		case Keys.UP:
			this.panControls.up = false;
			return true;
		case Keys.DOWN:
			this.panControls.down = false;
			return true;
		case Keys.LEFT:
			this.panControls.left = false;
			return true;
		case Keys.RIGHT:
			this.panControls.right = false;
			return true;
		default:
			return false;
		}
	}

	/** The mouse wheel zooms the camera in (negative notches) and out. */
	public void scrolled(final int amount) {
		zoomed(amount);
	}

	/** Moves the camera nearer (negative) or farther by notches of the wheel or a pinch. */
	public void zoomed(final float amount) {
		final int distance = CCameraField.TARGET_DISTANCE.ordinal();
		this.fields[distance] = Math.max(MIN_DISTANCE,
				Math.min(MAX_DISTANCE, this.fields[distance] + (amount * ZOOM_STEP)));
	}

	/** Pans by the keys held or taps since the last frame, and along a timed pan, for the seconds passed. */
	public void update(final float deltaSeconds) {
		if (this.panSecondsLeft > 0) {
			final float share = Math.min(1, deltaSeconds / this.panSecondsLeft);
			this.panSecondsLeft -= deltaSeconds;
			final float x = this.target.x + ((this.panDestination.x - this.target.x) * share);
			final float y = this.target.y + ((this.panDestination.y - this.target.y) * share);
			final float left = this.panSecondsLeft;
			jumpTo(x, y);
			this.panSecondsLeft = left;
		}
		final float step = PAN_SPEED * deltaSeconds;
		final float dx = (this.panControls.movesRight() ? step : 0) - (this.panControls.movesLeft() ? step : 0);
		final float dy = (this.panControls.movesUp() ? step : 0) - (this.panControls.movesDown() ? step : 0);
		if ((dx != 0) || (dy != 0)) {
			jumpTo(this.target.x + dx, this.target.y + dy);
		}
		this.panControls.endFrame();
	}

	/** Aims the scene's camera from the eye to the target, with the fields' view and clip planes. */
	@Override
	public void updateCamera() {
		this.position.set(getEyeX(), getEyeY(), getEyeZ());
		this.distance = getField(CCameraField.TARGET_DISTANCE);
		if (this.camera != null) {
			this.camera.perspective((float) Math.toRadians(getField(CCameraField.FIELD_OF_VIEW)),
					this.camera.getAspect(), getField(CCameraField.NEARZ), getField(CCameraField.FARZ));
			this.camera.moveToAndFace(this.position, this.target, worldUp);
		}
	}

	/** The eye stands the target distance back from the target, along the rotation and angle of attack. */
	public float getEyeX() {
		return this.target.x - (horizontalDistance() * (float) Math.cos(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeY() {
		return this.target.y - (horizontalDistance() * (float) Math.sin(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeZ() {
		return (this.target.z + getField(CCameraField.ZOFFSET)) - (getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.sin(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK))));
	}

	private float horizontalDistance() {
		return getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.cos(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK)));
	}

	/** The point that the camera looks at, as it is shown (with the camera's noise where it shakes). */
	public float getNoisyTargetX() {
		return this.target.x;
	}

	public float getNoisyTargetY() {
		return this.target.y;
	}

	public float getNoisyTargetZ() {
		return this.target.z;
	}
}
