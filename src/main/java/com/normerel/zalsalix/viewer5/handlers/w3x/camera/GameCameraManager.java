/*
 * Keeps the game view's camera state: a table of fields indexed by CCameraField ordinals, the
 * target point in the inherited target vector, and timers for script-driven changes. The
 * script-facing setters only record goals, durations, controllers and shake; update advances them
 * and the held arrow keys each frame, always moving the target through jumpTo so the bounds apply.
 * updateCamera then turns the fields and target into an eye position and aims the scene camera, or
 * copies a model camera when a cinematic one is set. It aims only after setupCamera has supplied a
 * camera.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import java.util.EnumSet;
import java.util.Set;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.handlers.mdx.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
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
	/**
	 * Current value of every field, by ordinal; the eye math reads its angles from here in
	 * degrees.
	 */
	private final float[] fields = new float[CCameraField.VALUES.length];
	private final Set<CCameraField> fieldsControlledByInput = EnumSet.noneOf(CCameraField.class);
	private Rectangle cameraBounds;
	private int cameraType;
	/** The fields that a script moves: each one's goal and the seconds left to reach it. */
	private final float[] fieldGoals = new float[CCameraField.VALUES.length];
	private final float[] fieldSecondsLeft = new float[CCameraField.VALUES.length];
	/** The unit that the target follows, at an offset, and turns the camera with when it inherits. */
	private RenderWidget targetController;
	private final Vector2 targetControllerOffset = new Vector2();
	private boolean inheritOrientation;
	/** The unit that the camera turns to look at from its offset. */
	private RenderWidget orientController;
	private final Vector2 orientControllerOffset = new Vector2();
	/** How many times slower than at once the camera follows its controller; 0 for at once. */
	private float smoothingFactor;
	/** A circle of the camera around its target: degrees a second, for the seconds left. */
	private float rotateDegreesPerSecond;
	private float rotateSecondsLeft;
	/** The camera of a model that the view looks through, in place of the game's. */
	private Camera cinematicCamera;
	/** How far and how fast the eye (source) and the target shake; the phase of the shake. */
	private float sourceNoiseAmplitude;
	private float sourceNoiseVelocity;
	private float targetNoiseAmplitude;
	private float targetNoiseVelocity;
	private boolean noiseVerticalOnly;
	private float noisePhase;
	private final float[] cinematicEye = new float[3];

	public GameCameraManager() {
		// With distance 1650, angle of attack 304 and rotation 90, the eye sits about 923 units
		// south of the target and 1368 above it; fields not set here, such as ZOFFSET, start at 0.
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

	/** The field goes to the value over the seconds given, at once for none. */
	public void setField(final CCameraField field, final float value, final float seconds) {
		final int index = field.ordinal();
		// A zero or negative duration writes the value and cancels any running change of that
		// field; otherwise the value becomes the goal that update moves toward.
		if (seconds <= 0) {
			this.fields[index] = value;
			this.fieldSecondsLeft[index] = 0;
		}
		else {
			this.fieldGoals[index] = value;
			this.fieldSecondsLeft[index] = seconds;
		}
	}

	/** The field goes by the offset over the seconds given. */
	public void adjustField(final CCameraField field, final float offset, final float seconds) {
		final int index = field.ordinal();
		// Offsets stack on the goal of a running change, not its midway value: a distance at 1200
		// heading for 2000, adjusted by +500, heads for 2500.
		setField(field, (this.fieldSecondsLeft[index] > 0 ? this.fieldGoals[index] : this.fields[index]) + offset,
				seconds);
	}

	/** The height of the target above the ground, as a script sets it, at once or over the seconds. */
	public void setTargetZOffset(final float zOffset) {
		setField(CCameraField.ZOFFSET, zOffset, 0);
	}

	public void setTargetZOffset(final float zOffset, final float seconds) {
		setField(CCameraField.ZOFFSET, zOffset, seconds);
	}

	/**
	 * The fields of a camera setup of the map, over the seconds given; with pan, the target goes
	 * to the setup's point over them too.
	 */
	public void applyCameraSetupForceDuration(final CustomCameraSetup setup, final boolean pan, final float seconds) {
		if (setup == null) {
			return;
		}
		for (final CCameraField field : CCameraField.VALUES) {
			// A setup height of 0 leaves the current z offset alone; every other field is always
			// taken.
			if ((field != CCameraField.ZOFFSET) || (setup.getHeight() != 0)) {
				setField(field, setup.getField(field), seconds);
			}
		}
		if (pan) {
			panToTimed(setup.getDestPositionX(), setup.getDestPositionY(), seconds);
		}
	}

	/** The same, at once, or, with timed, over the time that a pan to its point takes. */
	public void applyCameraSetup(final CustomCameraSetup setup, final boolean pan, final boolean timed) {
		if (setup != null) {
			// Timed uses the key-pan duration for the setup's point: 3000 units away takes 1.5
			// seconds.
			applyCameraSetupForceDuration(setup, pan,
					timed ? panSeconds(setup.getDestPositionX(), setup.getDestPositionY()) : 0);
		}
	}

	/** The game's camera comes back over the seconds: its fields, without controllers, cinematics or shake. */
	public void resetToGameCamera(final float seconds) {
		// A fresh manager holds the constructor defaults, so each field eases back to them;
		// bounds, pan state and the quick position stay as they are.
		final GameCameraManager game = new GameCameraManager();
		for (final CCameraField field : CCameraField.VALUES) {
			setField(field, game.getField(field), seconds);
		}
		this.targetController = null;
		this.orientController = null;
		this.rotateSecondsLeft = 0;
		this.cinematicCamera = null;
		this.sourceNoiseAmplitude = 0;
		this.targetNoiseAmplitude = 0;
	}

	/** Moves the camera's target to the point at the speed of a pan by the keys. */
	public void panTo(final float x, final float y) {
		panToTimed(x, y, panSeconds(x, y));
	}

	private float panSeconds(final float x, final float y) {
		// Straight-line distance over PAN_SPEED: from (0, 0) to (1200, 1600) is 2000 units, so 1
		// second.
		return (float) Math.hypot(x - this.target.x, y - this.target.y) / PAN_SPEED;
	}

	/** The target follows the unit's peer at the offset (null: none); with inherit, the camera turns with it. */
	public void setTargetController(final RenderWidget unit, final float xOffset, final float yOffset,
			final boolean inheritOrientation) {
		this.targetController = unit;
		this.targetControllerOffset.set(xOffset, yOffset);
		this.inheritOrientation = inheritOrientation;
	}

	/** The camera turns to look at the unit's peer from the offset (null: it no longer does). */
	public void setOrientController(final RenderWidget unit, final float xOffset, final float yOffset) {
		this.orientController = unit;
		this.orientControllerOffset.set(xOffset, yOffset);
	}

	public void setSmoothingFactor(final float smoothingFactor) {
		// Negative factors become 0, so the follow share 1/(1 + factor) in update stays above 0
		// and at most 1.
		this.smoothingFactor = Math.max(0, smoothingFactor);
	}

	/** The camera circles its target at the angle and distance, turning so many degrees a second, for the seconds. */
	public void setRotateMode(final float angleOfAttack, final float distance, final float degreesPerSecond,
			final float seconds) {
		// Angle and distance change at once and cancel their running changes; the turning itself
		// happens in update.
		setField(CCameraField.ANGLE_OF_ATTACK, angleOfAttack, 0);
		setField(CCameraField.TARGET_DISTANCE, distance, 0);
		this.rotateDegreesPerSecond = degreesPerSecond;
		this.rotateSecondsLeft = seconds;
	}

	/** The view looks through the camera of the model (null: the game's camera again). */
	public void setCinematicCamera(final Camera camera, final MdxModel model) {
		this.cinematicCamera = camera;
	}

	/** The eye shakes by the amplitude at the velocity (only up and down with vertical only). */
	public void setSourceNoise(final float amplitude, final float velocity, final boolean verticalOnly) {
		this.sourceNoiseAmplitude = amplitude;
		this.sourceNoiseVelocity = velocity;
		// This flag is shared with setTargetNoise: whichever setter ran last decides it, and it
		// only limits the target's shake.
		this.noiseVerticalOnly = verticalOnly;
	}

	/** The target shakes by the amplitude at the velocity. */
	public void setTargetNoise(final float amplitude, final float velocity, final boolean verticalOnly) {
		this.targetNoiseAmplitude = amplitude;
		this.targetNoiseVelocity = velocity;
		this.noiseVerticalOnly = verticalOnly;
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
		// Every jump cancels a timed pan; update saves and restores the seconds left around its
		// own call so its pan carries on.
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
		// Created on first use, so null means no position was ever remembered.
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
		// The press is only recorded on the pan controls; the movement happens in update from
		// their state.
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
		// Written straight into the field and clamped to 800..3000: from 1650, three notches out
		// give 1950 and twenty give 3000. A running timed change of the distance keeps moving
		// toward its own goal.
		final int distance = CCameraField.TARGET_DISTANCE.ordinal();
		this.fields[distance] = Math.max(MIN_DISTANCE,
				Math.min(MAX_DISTANCE, this.fields[distance] + (amount * ZOOM_STEP)));
	}

	/**
	 * Pans by the keys held or taps since the last frame, and along a timed pan, for the seconds
	 * passed; the fields that a script moves, its circle, its controllers and the shake go on.
	 */
	public void update(final float deltaSeconds) {
		// Each frame closes the share deltaSeconds/secondsLeft of the remaining gap, which makes
		// the change linear: a gap of 100 over 1 second at 0.25-second frames moves 25 (share
		// 1/4), then 25 (1/3 of 75), and so on. The last share reaches 1, landing exactly on the
		// goal and leaving the seconds at zero or below, which stops it.
		for (int i = 0; i < this.fields.length; i++) {
			if (this.fieldSecondsLeft[i] > 0) {
				final float share = Math.min(1, deltaSeconds / this.fieldSecondsLeft[i]);
				this.fields[i] += (this.fieldGoals[i] - this.fields[i]) * share;
				this.fieldSecondsLeft[i] -= deltaSeconds;
			}
		}
		if (this.rotateSecondsLeft > 0) {
			// Capping the time at the seconds left keeps the total turn exact: 30 degrees a second
			// for 1 second at 0.4-second frames turns 12, 12, then 6.
			this.fields[CCameraField.ROTATION.ordinal()] += this.rotateDegreesPerSecond
					* Math.min(deltaSeconds, this.rotateSecondsLeft);
			this.rotateSecondsLeft -= deltaSeconds;
		}
		// The phase runs even without shake, so a shake set later starts mid-wave rather than at
		// zero.
		this.noisePhase += deltaSeconds;
		if (this.targetController != null) {
			// Each frame the target covers 1/(1 + smoothing) of the gap to the unit plus offset: 0
			// snaps, 3 closes a quarter per frame. Going through jumpTo keeps the bounds and also
			// ends any timed pan.
			final float share = 1 / (1 + this.smoothingFactor);
			jumpTo(this.target.x + (((this.targetController.getX() + this.targetControllerOffset.x) - this.target.x) * share),
					this.target.y + (((this.targetController.getY() + this.targetControllerOffset.y) - this.target.y)
							* share));
			if (this.inheritOrientation && (this.targetController.getSimulationWidget() instanceof CUnit)) {
				this.fields[CCameraField.ROTATION.ordinal()] = ((CUnit) this.targetController.getSimulationWidget())
						.getFacing();
			}
		}
		if (this.orientController != null) {
			// Rotation becomes the angle, in degrees from +x, from the target to the unit plus
			// offset; since the eye stands opposite the rotation, the camera faces the unit, and a
			// unit due north gives 90. Running after the target controller, this overrides an
			// inherited facing.
			this.fields[CCameraField.ROTATION.ordinal()] = (float) Math.toDegrees(Math.atan2(
					(this.orientController.getY() + this.orientControllerOffset.y) - this.target.y,
					(this.orientController.getX() + this.orientControllerOffset.x) - this.target.x));
		}
		if (this.panSecondsLeft > 0) {
			// The seconds are cut before moving and saved across jumpTo, which would zero them;
			// the same share rule as the fields makes the pan linear and lands it on the
			// destination in its last frame.
			final float share = Math.min(1, deltaSeconds / this.panSecondsLeft);
			this.panSecondsLeft -= deltaSeconds;
			final float x = this.target.x + ((this.panDestination.x - this.target.x) * share);
			final float y = this.target.y + ((this.panDestination.y - this.target.y) * share);
			final float left = this.panSecondsLeft;
			jumpTo(x, y);
			this.panSecondsLeft = left;
		}
		// Keys move PAN_SPEED units a second on each axis; opposite keys cancel, and a diagonal
		// takes the full step on both axes, about 1.41 times as far.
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
		// The cinematic path runs only while a scene camera exists; without one, the game path
		// below still keeps position and distance current.
		if ((this.cinematicCamera != null) && (this.camera != null)) {
			this.position.set(this.cinematicCamera.position[0], this.cinematicCamera.position[1],
					this.cinematicCamera.position[2]);
			// The model camera's field of view is passed without the degree-to-radian conversion
			// the game path uses; near is at least 1 and far at least 1 past near, so the depth
			// range is never zero or inverted.
			this.camera.perspective(this.cinematicCamera.fieldOfView, this.camera.getAspect(),
					Math.max(1, this.cinematicCamera.nearClippingPlane),
					Math.max(this.cinematicCamera.nearClippingPlane + 1, this.cinematicCamera.farClippingPlane));
			this.camera.moveToAndFace(this.position, new Vector3(this.cinematicCamera.targetPosition[0],
					this.cinematicCamera.targetPosition[1], this.cinematicCamera.targetPosition[2]), worldUp);
			return;
		}
		// Eye shake moves only up and down; the inherited distance is refreshed for readers of the
		// base fields.
		this.position.set(getEyeX(), getEyeY(), getEyeZ() + noise(this.sourceNoiseAmplitude, this.sourceNoiseVelocity));
		this.distance = getField(CCameraField.TARGET_DISTANCE);
		if (this.camera != null) {
			this.camera.perspective((float) Math.toRadians(getField(CCameraField.FIELD_OF_VIEW)),
					this.camera.getAspect(), getField(CCameraField.NEARZ), getField(CCameraField.FARZ));
			this.camera.moveToAndFace(this.position,
					new Vector3(getNoisyTargetX(), getNoisyTargetY(), getNoisyTargetZ()), worldUp);
		}
	}

	/** The eye stands the target distance back from the target, along the rotation and angle of attack. */
	public float getEyeX() {
		// The eye stands back from the target opposite the rotation, at a horizontal reach of
		// distance times cos(angle of attack); with the defaults (rotation 90, reach about 923) it
		// lands at target x and target y minus 923.
		return this.target.x - (horizontalDistance() * (float) Math.cos(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeY() {
		return this.target.y - (horizontalDistance() * (float) Math.sin(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeZ() {
		// At angle 304 the sine is negative, so subtracting lifts the eye about 1368 above.
		// ZOFFSET raises only the eye, since the point looked at stays at target z.
		return (this.target.z + getField(CCameraField.ZOFFSET)) - (getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.sin(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK))));
	}

	private float horizontalDistance() {
		return getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.cos(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK)));
	}

	/** The point that the camera looks at, as it is shown (with the camera's noise where it shakes). */
	public float getNoisyTargetX() {
		// X, Y and Z take the same noise value at any moment, so a shake that is not vertical-only
		// moves the target along one diagonal.
		return this.target.x + (this.noiseVerticalOnly ? 0 : noise(this.targetNoiseAmplitude, this.targetNoiseVelocity));
	}

	public float getNoisyTargetY() {
		return this.target.y + (this.noiseVerticalOnly ? 0 : noise(this.targetNoiseAmplitude, this.targetNoiseVelocity));
	}

	public float getNoisyTargetZ() {
		return this.target.z + noise(this.targetNoiseAmplitude, this.targetNoiseVelocity);
	}

	/** The offset of a shake now: a wave of the amplitude, as many times a second as the velocity. */
	private float noise(final float amplitude, final float velocity) {
		// A sine with a period of 1/velocity seconds: velocity 2 at phase 0.125 gives sin(π/2),
		// the full amplitude; zero amplitude or velocity gives no shake.
		return amplitude * (float) Math.sin(this.noisePhase * velocity * 2 * Math.PI);
	}
}
