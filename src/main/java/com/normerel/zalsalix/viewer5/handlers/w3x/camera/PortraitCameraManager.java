/*
 * Places a portrait camera on each update. The eye is first put on an orbit around the target at
 * the set distance. When a model camera was chosen by setModelInstance, that camera's position,
 * target, field of view and clip planes replace the orbit view.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.camera;

import com.badlogic.gdx.math.MathUtils;
import com.normerel.zalsalix.viewer5.handlers.mdx.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;

/**
 * Aims a portrait: through the model's first camera, with its animated translations at the
 * instance's frame, or else by the orbit.
 */
public final class PortraitCameraManager extends CameraManager {
	protected MdxComplexInstance modelInstance;
	public Camera modelCamera;

	public void setModelInstance(final MdxComplexInstance instance, final MdxModel model) {
		this.modelInstance = instance;
		if (instance == null) {
			this.modelCamera = null;
		}
		else {
			// A null model or one without cameras falls back to the orbit view.
			if ((model != null) && (model.getCameras().size() > 0)) {
				this.modelCamera = model.getCameras().get(0);
			}
			else {
				this.modelCamera = null;
			}
		}
	}

	@Override
	public void updateCamera() {
		this.quatHeap.idt();
		this.quatHeap.setFromAxisRad(0, 0, 1, this.horizontalAngle);
		this.quatHeap2.idt();
		this.quatHeap2.setFromAxisRad(1, 0, 0, this.verticalAngle);
		// The product applies the pitch about x before the yaw about z, so the unit z vector tilts
		// first and then swings around the vertical axis.
		this.quatHeap.mul(this.quatHeap2);

		this.position.set(0, 0, 1);
		this.quatHeap.transform(this.position);
		this.position.scl(this.distance);
		this.position.add(this.target);

		if (this.modelCamera != null) {
			// Translations are read at the instance's current sequence, frame and counter.
			this.modelCamera.getPositionTranslation(this.cameraPositionTemp, this.modelInstance.sequence,
					this.modelInstance.frame, this.modelInstance.counter);
			this.modelCamera.getTargetTranslation(this.cameraTargetTemp, this.modelInstance.sequence,
					this.modelInstance.frame, this.modelInstance.counter);
			// This overwrites the orbit position and target computed above.
			this.position.set(this.modelCamera.position);
			this.target.set(this.modelCamera.targetPosition);

			this.position.add(this.cameraPositionTemp[0], this.cameraPositionTemp[1], this.cameraPositionTemp[2]);
			this.target.add(this.cameraTargetTemp[0], this.cameraTargetTemp[1], this.cameraTargetTemp[2]);

			this.camera.perspective(this.modelCamera.fieldOfView * 0.75f, this.camera.getAspect(),
					this.modelCamera.nearClippingPlane, this.modelCamera.farClippingPlane);
		}
		else {
			// A field of view of 70 degrees, which the camera takes in radians.
			this.camera.perspective(70 * MathUtils.degRad, this.camera.getAspect(), 100, 5000);
		}

		this.camera.moveToAndFace(this.position, this.target, worldUp);
	}
}
