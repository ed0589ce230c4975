/*
 * Base for objects that aim a scene's camera: setupCamera takes the scene's camera, and each frame
 * the subclass's updateCamera fills position and target and aims that camera. The position,
 * target, angles and distance are public, so other code reads or sets them directly.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.Scene;

/**
 * Aims the camera of a scene: by default it orbits its target at a distance, turned by the
 * horizontal angle about the up axis and tilted by the vertical one (0 looks straight down).
 */
public abstract class CameraManager {
	/**
	 * Z is up; being static, this one vector is shared by every manager and passed as the up
	 * direction when a camera is faced, so it must not be changed.
	 */
	protected static final Vector3 worldUp = new Vector3(0, 0, 1);
	protected final Quaternion quatHeap = new Quaternion();
	protected final Quaternion quatHeap2 = new Quaternion();
	protected final float[] cameraPositionTemp = new float[3];
	protected final float[] cameraTargetTemp = new float[3];
	public final Vector3 position = new Vector3();
	public final Vector3 target = new Vector3();
	public float horizontalAngle;
	public float verticalAngle;
	public float distance;
	public Camera camera;

	/** Takes the camera of the scene to aim. */
	public void setupCamera(final Scene scene) {
		this.camera = scene.camera;
	}

	/** Aims the camera for the frame. */
	public abstract void updateCamera();
}
