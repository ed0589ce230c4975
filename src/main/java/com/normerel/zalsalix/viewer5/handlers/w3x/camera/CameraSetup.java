/*
 * Holds one camera setup's values as plain floats, read and written either by CCameraField through
 * the two switches or by the getters. The constructor sets eight of them, while local pitch, yaw
 * and roll start at 0 and change only through setField.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CCameraField;

/**
 * The fields of a camera, as a script's camera setup holds them: angle of attack, field of view,
 * rotation and roll, distance to the target, far and near clipping, height above the target
 * (the z offset), and the local pitch, yaw and roll.
 */
public class CameraSetup {
	/**
	 * Every value is stored exactly as given, with no range check or unit conversion.
	 */
	private float aoa;
	private float fov;
	private float rotation;
	private float roll;
	private float distance;
	private float farZ;
	private float nearZ;
	private float height;
	private float localPitch;
	private float localYaw;
	private float localRoll;

	public CameraSetup(final float aoa, final float fov, final float rotation, final float roll, final float distance,
			final float farZ, final float nearZ, final float height) {
		this.aoa = aoa;
		this.fov = fov;
		this.rotation = rotation;
		this.roll = roll;
		this.distance = distance;
		this.farZ = farZ;
		this.nearZ = nearZ;
		this.height = height;
	}

	/**
	 * Any constant without its own case, LOCAL_ROLL included, falls to the default and reads
	 * localRoll.
	 */
	public float getField(final CCameraField field) {
		switch (field) {
		case ANGLE_OF_ATTACK:
			return this.aoa;
		case FIELD_OF_VIEW:
			return this.fov;
		case ROTATION:
			return this.rotation;
		case ROLL:
			return this.roll;
		case TARGET_DISTANCE:
			return this.distance;
		case FARZ:
			return this.farZ;
		case NEARZ:
			return this.nearZ;
		case ZOFFSET:
			return this.height;
		case LOCAL_PITCH:
			return this.localPitch;
		case LOCAL_YAW:
			return this.localYaw;
		default:
			return this.localRoll;
		}
	}

	/**
	 * Mirrors getField case by case, so a value written under a field reads back under that same
	 * field; constants without a case write localRoll.
	 */
	public void setField(final CCameraField field, final float value) {
		switch (field) {
		case ANGLE_OF_ATTACK:
			this.aoa = value;
			break;
		case FIELD_OF_VIEW:
			this.fov = value;
			break;
		case ROTATION:
			this.rotation = value;
			break;
		case ROLL:
			this.roll = value;
			break;
		case TARGET_DISTANCE:
			this.distance = value;
			break;
		case FARZ:
			this.farZ = value;
			break;
		case NEARZ:
			this.nearZ = value;
			break;
		case ZOFFSET:
			this.height = value;
			break;
		case LOCAL_PITCH:
			this.localPitch = value;
			break;
		case LOCAL_YAW:
			this.localYaw = value;
			break;
		default:
			this.localRoll = value;
		}
	}

	public float getAoa() {
		return this.aoa;
	}

	public float getFov() {
		return this.fov;
	}

	public float getRotation() {
		return this.rotation;
	}

	public float getRoll() {
		return this.roll;
	}

	public float getDistance() {
		return this.distance;
	}

	public float getFarZ() {
		return this.farZ;
	}

	public float getNearZ() {
		return this.nearZ;
	}

	public float getHeight() {
		return this.height;
	}

	public float getLocalPitch() {
		return this.localPitch;
	}

	public float getLocalYaw() {
		return this.localYaw;
	}

	public float getLocalRoll() {
		return this.localRoll;
	}
}
