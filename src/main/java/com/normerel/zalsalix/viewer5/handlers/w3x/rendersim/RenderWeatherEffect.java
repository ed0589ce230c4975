/*
 * Renders one weather effect over a fixed map rectangle by driving one particle emitter of a model
 * instance. The constructor orders the rectangle corners, silences the emitter, tilts and loops
 * the instance and adds it to the world scene. Each update finds the ground point the camera looks
 * at, clips the rectangle to a square window around it, and sizes, rates and places the emitter to
 * cover that overlap. A looping ambient sound starts while the effect is visible and stops when it
 * is hidden, disabled or removed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.ParticleEmitter2Object;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentWeather;

public final class RenderWeatherEffect implements SimulationRenderComponentWeather {
	private static final float RATE_AREA_SIDE = 300.0f;
	/**
	 * Half the side of the square view window: 300 * 512 / 100 = 1536 world units.
	 */
	private static final float VIEW_HALF_SIZE = RATE_AREA_SIDE * 512.0f / 100.0f;
	/**
	 * Scratch objects shared by every instance, so their contents only hold within a single call.
	 */
	private static final Vector3 rayHeap = new Vector3();
	private static final Quaternion tiltHeap = new Quaternion();
	private static final Quaternion tiltHeap2 = new Quaternion();
	private final War3ID weatherId;
	private final WeatherType type;
	private final float minX;
	private final float minY;
	private final float maxX;
	private final float maxY;
	private final MdxComplexInstance instance;
	private final ParticleEmitter2Object emitter;
	private UnitSound ambientSound;
	/**
	 * -1 means no ambient sound is playing.
	 */
	private long ambientSoundId = -1L;
	/**
	 * Stops a failed sound lookup from repeating every frame; stopAmbientSound clears it so the
	 * next visible period tries again.
	 */
	private boolean ambientSoundTried;
	private boolean enabled;
	private boolean removed;
	private Object savedForm;

	public RenderWeatherEffect(final War3MapViewer viewer, final War3ID weatherId, final WeatherType type,
			final MdxModel model, final float x1, final float y1, final float x2, final float y2) {
		this.weatherId = weatherId;
		this.type = type;
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.emitter = model.particleEmitters2.get(0);
		// Nothing spawns until update finds a visible, enabled area.
		this.emitter.emissionRate = 0;
		this.instance = (MdxComplexInstance) model.addInstance();
		// combine the weather type's tilt around the X and Y axes (degrees to radians)
		tiltHeap.setFromAxisRad(1, 0, 0, type.getTiltX() * 0.017453292f);
		tiltHeap2.setFromAxisRad(0, 1, 0, type.getTiltY() * 0.017453292f);
		// The result is the X tilt multiplied by the Y tilt.
		tiltHeap.mul(tiltHeap2);
		this.instance.setLocalRotation(tiltHeap);
		this.instance.setSequenceLoopMode(SequenceLoopMode.ALWAYS_LOOP);
		this.instance.setSequence(0);
		this.instance.setScene(viewer.worldScene);
	}

	public float[] getRect() {
		return new float[] { this.minX, this.minY, this.maxX, this.maxY };
	}

	public Object getSavedForm() {
		return this.savedForm;
	}

	public War3ID getWeatherId() {
		return this.weatherId;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	@Override
	public boolean isRemoved() {
		return this.removed;
	}

	@Override
	public void remove() {
		// The guard makes repeated calls do nothing after the first.
		if (!this.removed) {
			this.removed = true;
			this.emitter.emissionRate = 0;
			stopAmbientSound();
			this.instance.detach();
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public void setSavedForm(final Object savedForm) {
		this.savedForm = savedForm;
	}

	public void update(final War3MapViewer viewer) {
		if (this.removed) {
			return;
		}
		final Camera camera = viewer.worldScene.camera;
		Vector3 location = camera.location;
		final float centerX = location.x;
		final float centerY = location.y;
		// Negating directionZ gives the direction the camera looks along.
		location = rayHeap.set(camera.directionZ);
		location.scl(-1f);
		float centerIntersectionX;
		float centerIntersectionY;
		// project the camera's view ray onto the ground to find the visible center
		if (location.z < -0.01f) {
			// The ground height is taken under the camera, not at the hit point; e.g. camera z
			// 1000, ground 0, ray z -0.5 gives a distance of 2000 along the ray.
			final float dist = (viewer.terrain.getGroundHeight(centerX, centerY) - camera.location.z) / location.z;
			centerIntersectionX = centerX + (location.x * dist);
			centerIntersectionY = centerY + (location.y * dist);
		}
		else {
			// A level or upward ray never meets the ground, so the camera position is used.
			centerIntersectionX = centerX;
			centerIntersectionY = centerY;
		}
		// Overlap of the weather rectangle and the window; e.g. rectangle x 0..1000 with center x
		// 2000 gives 464..1000.
		final float innerMinX = Math.max(this.minX, centerIntersectionX - VIEW_HALF_SIZE);
		final float innerMaxX = Math.min(this.maxX, centerIntersectionX + VIEW_HALF_SIZE);
		final float innerMinY = Math.max(this.minY, centerIntersectionY - VIEW_HALF_SIZE);
		final float innerMaxY = Math.min(this.maxY, centerIntersectionY + VIEW_HALF_SIZE);
		// Runs each frame while hidden or disabled, keeping emission at zero and the sound
		// stopped.
		if (!this.enabled || (innerMinX >= innerMaxX) || (innerMinY >= innerMaxY)) {
			this.emitter.emissionRate = 0;
			stopAmbientSound();
			return;
		}
		float groundHeight;
		if ((this.ambientSoundId == -1) && !this.ambientSoundTried && (type.getAmbientSound() != null)) {
			this.ambientSoundTried = true;
			this.ambientSound = viewer.getUiSounds().getSound(type.getAmbientSound());
			if (this.ambientSound != null) {
				// The UI audio context is preferred, with the scene's as fallback.
				final AudioContext audioContext = (viewer.getUiAudioContext() != null) ? viewer.getUiAudioContext()
						: viewer.worldScene.audioContext;
				groundHeight = viewer.terrain.getGroundHeight(centerIntersectionX, centerIntersectionY);
				// The sound is placed at the view center when it starts and is not moved
				// afterwards.
				this.ambientSoundId = this.ambientSound.play(audioContext, centerIntersectionX, centerIntersectionY,
						groundHeight, true);
			}
		}
		float fillWidth = innerMaxX - innerMinX;
		float fillHeight = innerMaxY - innerMinY;

		// the emitter covers the visible part of the weather rectangle
		this.emitter.width = fillWidth;
		this.emitter.length = fillHeight;

		// emission rate is given per RATE_AREA_SIDE x RATE_AREA_SIDE area
		float rate = (type.getEmissionRate() * fillWidth * fillHeight)
				/ (RATE_AREA_SIDE * RATE_AREA_SIDE);
		// E.g. base rate 10 over a 600 x 300 fill gives 10 * 180000 / 90000 = 20, then capped by
		// the type's maximum.
		this.emitter.emissionRate = Math.min(rate, type.getMaxEmissionRate());
		final float fillCenterX = (innerMinX + innerMaxX) / 2f;
		final float fillCenterY = (innerMinY + innerMaxY) / 2f;
		groundHeight = viewer.terrain.getGroundHeight(fillCenterX, fillCenterY);
		// The emitter sits the type's height above the ground at the fill center.
		this.instance.setLocation(fillCenterX, fillCenterY, type.getHeight() + groundHeight);
	}

	private void stopAmbientSound() {
		if (this.ambientSoundId != -1) {
			this.ambientSound.stop(this.ambientSoundId);
			this.ambientSoundId = -1;
		}
		this.ambientSoundTried = false;
	}
}
