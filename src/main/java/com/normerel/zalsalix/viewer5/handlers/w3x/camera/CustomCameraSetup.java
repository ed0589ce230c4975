/*
 * Camera setup that holds a destination point, an integer camera type and a label beyond the
 * values passed to its parent, each read and written through plain accessors.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

public class CustomCameraSetup extends CameraSetup {
	private float destPositionX, destPositionY;
	private int cameraType;
	private String label;

	public CustomCameraSetup(final float aoa, final float fov, final float rotation, final float roll,
			final float distance, final float farZ, final float nearZ, final float height) {
		super(aoa, fov, rotation, roll, distance, farZ, nearZ, height);
		// The label starts as an empty string, so getLabel returns non-null until setLabel is
		// given null; the destination and type start at zero.
		this.label = "";
	}

	public float getDestPositionX() {
		return this.destPositionX;
	}

	public float getDestPositionY() {
		return this.destPositionY;
	}

	public int getCameraType() {
		return this.cameraType;
	}

	public String getLabel() {
		return this.label;
	}

	public void setDestPositionX(final float destPositionX) {
		this.destPositionX = destPositionX;
	}

	public void setDestPositionY(final float destPositionY) {
		this.destPositionY = destPositionY;
	}

	public void setCameraType(final int cameraType) {
		this.cameraType = cameraType;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

}
