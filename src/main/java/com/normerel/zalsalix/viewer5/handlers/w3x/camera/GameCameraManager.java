package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import java.util.EnumSet;
import java.util.Set;

import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;

/**
 * The local player's game camera as the script and the interface read it: the point it looks at,
 * its fields (distance, angle of attack, rotation...), its type, the bounds that keep it on the
 * map, and the fields that the player's input controls.
 */
public class GameCameraManager {
	private final float[] fields = new float[CCameraField.VALUES.length];
	private final Set<CCameraField> fieldsControlledByInput = EnumSet.noneOf(CCameraField.class);
	private Rectangle cameraBounds;
	private int cameraType;
	private float targetX;
	private float targetY;
	private float targetZ;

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
		this.targetX = x;
		this.targetY = y;
		if (this.cameraBounds != null) {
			this.targetX = Math.max(this.cameraBounds.x, Math.min(this.cameraBounds.x + this.cameraBounds.width, x));
			this.targetY = Math.max(this.cameraBounds.y, Math.min(this.cameraBounds.y + this.cameraBounds.height, y));
		}
	}

	/** The eye stands the target distance back from the target, along the rotation and angle of attack. */
	public float getEyeX() {
		return this.targetX - (horizontalDistance() * (float) Math.cos(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeY() {
		return this.targetY - (horizontalDistance() * (float) Math.sin(Math.toRadians(getField(CCameraField.ROTATION))));
	}

	public float getEyeZ() {
		return (this.targetZ + getField(CCameraField.ZOFFSET)) - (getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.sin(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK))));
	}

	private float horizontalDistance() {
		return getField(CCameraField.TARGET_DISTANCE)
				* (float) Math.cos(Math.toRadians(getField(CCameraField.ANGLE_OF_ATTACK)));
	}

	/** The point that the camera looks at, as it is shown (with the camera's noise where it shakes). */
	public float getNoisyTargetX() {
		return this.targetX;
	}

	public float getNoisyTargetY() {
		return this.targetY;
	}

	public float getNoisyTargetZ() {
		return this.targetZ;
	}
}
