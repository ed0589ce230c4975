package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.RenderMathUtils;
import com.normerel.zalsalix.viewer5.ModelViewer;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;

import java.util.Iterator;
import java.util.List;

/**
 * Plays the cinematic sequences of a standalone model (.mdx / .mdl).
 *
 * <p>Each sequence of the model is a shot, played in order. Each shot is paired
 * with a camera of the model: the camera whose name ends in the same number as
 * the sequence's name, otherwise the camera at the shot's index when there is
 * one camera per sequence, otherwise the first camera.
 *
 * <p>Where the model has no camera, in game the scene's camera is left where it
 * is; outside the game the shot is framed on the model itself.
 */
public final class ModelCinematic {
	/**
	 * The near, far and field-of-view values used to frame the model when no model camera applies.
	 */
	private static final float DEFAULT_FAR = 20000.0f;
	private static final float DEFAULT_FOV = 70.0f;
	private static final float DEFAULT_NEAR = 16.0f;
	/**
	 * Scale applied to a model camera's field of view before it is given to the
	 * scene's camera.
	 */
	private static final float MODEL_FOV_SCALE = 0.75f;
	/**
	 * Milliseconds per simulation tick.
	 */
	private static final float STEP_MILLISECONDS = 50.0f;

	/**
	 * Plays the model's sequences with NEVER_LOOP, so that each shot can end and the next can
	 * start.
	 */
	private final MdxComplexInstance instance;
	/** The camera to play for each shot, by shot index, or null for no camera. */
	private final Camera[] shotCameras;
	private final Scene scene;
	private final MdxModel model;
	private final Timeline timeline;
	private final boolean inGame;

	/**
	 * Set by skip. Either this flag or finished ends the cinematic.
	 */
	private boolean skipped;
	private boolean finished;
	private boolean started;
	/**
	 * The index of the sequence playing. It stays at the last shot after finished is set, so the
	 * last camera is held.
	 */
	private int shot;

	// scratch state for placing the camera
	private final float[] positionOffset = new float[3];
	private final float[] targetOffset = new float[3];
	private final float[] roll = new float[3];
	private final Vector3 eye = new Vector3();
	private final Vector3 target = new Vector3();
	private final Vector3 up = new Vector3();
	private final Vector3 right = new Vector3();
	private final Vector3 forward = new Vector3();
	private final Vector3 worldUp = new Vector3(0, 0, 1);
	private final Vector3 origin = new Vector3();
	private final Quaternion facing = new Quaternion();

	private ModelCinematic(final Scene scene, final MdxModel model, final int startTick, final boolean inGame,
			final float x, final float y, final float z, final float facingDegrees) {
		this.scene = scene;
		this.model = model;
		this.inGame = inGame;
		// The model must have at least one sequence, because Timeline reads the interval of the
		// first one.
		this.timeline = new Timeline(model, startTick);
		this.instance = (MdxComplexInstance) model.addInstance();
		// A looping shot would never set sequenceEnded, and advance would never move past it.
		this.instance.setSequenceLoopMode(SequenceLoopMode.NEVER_LOOP);
		this.instance.setSequence(0);
		this.origin.set(x, y, z);
		// Turns about world Z. For example, 90 degrees turns the model a quarter turn, and
		// placeCamera turns the model camera by the same amount.
		this.facing.setFromAxisRad(RenderMathUtils.VEC3_UNIT_Z, (float) Math.toRadians(facingDegrees));
		this.instance.setLocation(this.origin.x, this.origin.y, this.origin.z);
		this.instance.rotate(this.facing);
		this.instance.setScene(scene);
		this.shotCameras = shotCameras(model);
	}

	/**
	 * Starts the first shot on the first call, then moves to the next shot each
	 * time the current sequence has ended, and marks the cinematic finished after
	 * the last one.
	 */
	private void advance() {
		// The first call only starts shot 0, without waiting for any sequence to end.
		if (!this.started) {
			this.started = true;
			this.instance.setSequence(0);
			return;
		}
		if (!this.instance.sequenceEnded) {
			return;
		}
		if (this.shot + 1 < this.model.getSequences().size()) {
			this.shot++;
			this.instance.setSequence(this.shot);
		} else {
			this.finished = true;
		}
	}

	/**
	 * Loads the cinematic model from the data source. Returns null when the path is
	 * empty, the model is not in the data, or it has no sequences to play.
	 */
	public static MdxModel load(final DataSource dataSource, final ModelViewer modelViewer,
			final PathSolver pathSolver, final Object solverParams, final String path) {
		if ((path == null) || path.isEmpty()) {
			return null;
		}
		final String mdx = War3MapViewer.mdx(path);
		// Either form of the path is enough to try. The model is still loaded from the path as
		// given.
		if (dataSource.has(mdx) || dataSource.has(War3MapViewer.mdl(mdx))) {
			final MdxModel model = War3MapViewer.loadModelMdx(dataSource, modelViewer, path, pathSolver, solverParams);
			// A model without sequences has no shot to play or to time.
			if ((model != null) && !model.getSequences().isEmpty()) {
				return model;
			}
			Log.warn("The cinematic model " + path + " cannot play");
		} else {
			Log.warn("The cinematic model " + path + " is not in the game data");
		}
		return null;
	}

	/**
	 * Finds the point the camera is aimed at, where its forward ray meets the
	 * ground.
	 */
	private static void lookedAtGround(final War3MapViewer mapViewer, final Vector3 origin) {
		final com.normerel.zalsalix.viewer5.Camera camera = mapViewer.worldScene.camera;
		// The camera looks along the negative of directionZ.
		final Vector3 forward = new Vector3(camera.directionZ);
		forward.scl(-1.0f);
		final Vector3 eye = camera.location;
		float x = eye.x;
		float y = eye.y;
		float z = mapViewer.terrain.getGroundHeight(x, y);
		// Only a ray that points clearly downward can meet the ground. Near zero, the division
		// below would blow up.
		if (forward.z < -0.01f) {
			// the camera looks down, so refine where its ray meets the ground
			for (int step = 0; step < 3; step++) {
				final float distance = (eye.z - z) / -forward.z;
				x = eye.x + (forward.x * distance);
				y = eye.y + (forward.y * distance);
				z = mapViewer.terrain.getGroundHeight(x, y);
			}
		}
		// otherwise the ground below the camera is used
		origin.set(x, y, z);
	}

	/**
	 * Places the camera for the shot being played.
	 */
	private void placeCamera(final com.normerel.zalsalix.viewer5.Camera camera) {
		// Always in range, because advance never moves shot past the last sequence.
		final Camera shotCamera = this.shotCameras[this.shot];
		if (shotCamera == null) {
			// in game, the scene's camera is left where it is
			if (this.inGame) {
				return;
			}
			// Frames the model from behind and above, never closer than 500. For example, a radius
			// of 100 gives size 500 and an eye at origin + (0, -500, 250).
			final float size = Math.max(500, this.model.bounds.r * 2);
			camera.perspective((float) Math.toRadians(DEFAULT_FOV), camera.getAspect(), DEFAULT_NEAR, DEFAULT_FAR);
			this.eye.set(0, -size, size * 0.5f);
			this.eye.add(this.origin);
			this.target.set(this.origin);
			camera.moveToAndFace(this.eye, this.target, this.worldUp);
			return;
		}
		final MdxComplexInstance instance = this.instance;
		// The animated offsets are added to the camera's base position and target for the current
		// frame of the playing sequence.
		shotCamera.getPositionTranslation(this.positionOffset, instance.sequence, instance.frame, instance.counter);
		shotCamera.getTargetTranslation(this.targetOffset, instance.sequence, instance.frame, instance.counter);
		shotCamera.getRotation(this.roll, instance.sequence, instance.frame, instance.counter);

		this.eye.set(shotCamera.position[0] + this.positionOffset[0], shotCamera.position[1] + this.positionOffset[1],
				shotCamera.position[2] + this.positionOffset[2]);
		this.target.set(shotCamera.targetPosition[0] + this.targetOffset[0],
				shotCamera.targetPosition[1] + this.targetOffset[1], shotCamera.targetPosition[2] + this.targetOffset[2]);

		// the camera is stored relative to the model, so apply the instance's facing and location
		this.eye.mul(this.facing).add(this.origin);
		this.target.mul(this.facing).add(this.origin);

		// Keeps near at least 1 and far at least one past near, so the projection never gets an
		// empty or inverted depth range.
		camera.perspective(shotCamera.fieldOfView * MODEL_FOV_SCALE, camera.getAspect(),
				Math.max(1, shotCamera.nearClippingPlane), Math.max(shotCamera.nearClippingPlane + 1, shotCamera.farClippingPlane));

		// a roll of zero keeps the world up
		if (this.roll[0] == 0) {
			camera.moveToAndFace(this.eye, this.target, this.worldUp);
			return;
		}

		// rotate the camera's up vector about its viewing axis by the roll
		this.forward.set(this.target).sub(this.eye).nor();
		// When looking straight up or down, forward × worldUp is zero, so a fixed X axis is used
		// instead.
		this.right.set(this.forward).crs(this.worldUp);
		if (this.right.len2() < 1e-8f) {
			this.right.set(1, 0, 0);
		}
		this.right.nor();
		this.up.set(this.right).crs(this.forward).nor();
		final float cos = (float) Math.cos(this.roll[0]);
		final float sin = (float) Math.sin(this.roll[0]);
		// up' = up·cos + right·sin. For example, a roll of π/2 turns up into right.
		this.up.scl(cos).add(this.right.x * sin, this.right.y * sin, this.right.z * sin);
		camera.moveToAndFace(this.eye, this.target, this.up);
	}

	/**
	 * Plays the cinematic of a model on the map viewer's world scene. Returns null
	 * when the model cannot be loaded.
	 */
	public static ModelCinematic play(final War3MapViewer mapViewer, final String path, final boolean inGame,
			final float x, final float y, final float z, final float facingDegrees) {
		final MdxModel model = load(mapViewer, path);
		if (model == null) {
			return null;
		}
		// outside the game the model is placed where the camera looks at the ground
		final Vector3 origin = new Vector3(x, y, z);
		if (!inGame) {
			lookedAtGround(mapViewer, origin);
		}
		// The timeline counts from the current game turn tick.
		return new ModelCinematic(mapViewer.worldScene, model, mapViewer.simulation.getGameTurnTick(), inGame,
				origin.x, origin.y, origin.z, facingDegrees);
	}

	/**
	 * Plays a model on a scene of its own, at the origin, outside the game.
	 */
	public static ModelCinematic playOnScene(final Scene scene, final MdxModel model) {
		// Starts the timeline at tick 0 and uses no in-game fallback, so shots without a camera
		// are framed on the model.
		return new ModelCinematic(scene, model, 0, false, 0, 0, 0, 0);
	}

	/**
	 * Pairs each shot of the model with the camera to play while it does: the
	 * camera whose name ends in the same number as the sequence, otherwise the
	 * camera at the same index when there is one per sequence, otherwise the first.
	 */
	private static Camera[] shotCameras(final MdxModel model) {
		final List<Sequence> sequences = model.getSequences();
		final List<Camera> cameras = model.getCameras();
		final Camera[] shotCameras = new Camera[sequences.size()];
		if (!cameras.isEmpty()) {
			for (int shot = 0; shot < shotCameras.length; shot++) {
				final String number = trailingNumber(sequences.get(shot).getName());
				Camera matched = null;
				for (final Camera camera : cameras) {
					// An empty number never matches, so sequences without a trailing number fall
					// back. The first camera in list order wins when numbers repeat.
					if (!number.isEmpty() && number.equals(trailingNumber(camera.name))) {
						matched = camera;
						break;
					}
				}
				// For example, 3 sequences with 3 cameras pair by index, but 3 sequences with 2
				// cameras all get cameras.get(0).
				if (matched == null) {
					matched = (cameras.size() == shotCameras.length) ? cameras.get(shot) : cameras.get(0);
				}
				shotCameras[shot] = matched;
			}
		}
		return shotCameras;
	}

	/**
	 * Returns the trailing run of digits, compared as text: "Shot12" gives "12", so "012" and "12"
	 * differ. Returns "" for null or for no digits.
	 */
	private static String trailingNumber(final String name) {
		int end = (name == null) ? 0 : name.length();
		int start = end;
		while ((start > 0) && Character.isDigit(name.charAt(start - 1))) {
			start--;
		}
		return (name == null) ? "" : name.substring(start);
	}

	public void dispose() {
		this.instance.detach();
	}

	public MdxModel getModel() {
		return this.model;
	}

	public Timeline getTimeline() {
		return this.timeline;
	}

	public boolean isDone() {
		return this.skipped || this.finished;
	}

	public boolean isInGame() {
		return this.inGame;
	}

	/**
	 * Advances the shot and places the scene's camera for it.
	 */
	public void placeWorldCamera() {
		this.advance();
		final com.normerel.zalsalix.viewer5.Camera camera = this.scene.camera;
		placeCamera(camera);
		camera.update();
	}

	public void skip() {
		this.skipped = true;
	}

	public static MdxModel load(final War3MapViewer mapViewer, final String path) {
		return load(mapViewer.dataSource, mapViewer, mapViewer.mapPathSolver, mapViewer.solverParams, path);
	}

	/**
	 * Maps game turn ticks to the shots of the model, by the end of each sequence
	 * relative to the start of the first one.
	 */
	public static final class Timeline {
		private final long[] shotEnds;
		private final int startTick;

		private Timeline(final MdxModel model, final int startTick) {
			final List<Sequence> sequences = model.getSequences();
			// The ends are relative to the first sequence's start, so any gap between sequences
			// counts as playing time. For example, intervals [1000, 3000] and [3000, 5000] give
			// ends {2000, 4000}.
			final long start0 = sequences.get(0).getInterval()[0];
			this.shotEnds = new long[sequences.size()];
			for (int i = 0; i < this.shotEnds.length; i++) {
				this.shotEnds[i] = sequences.get(i).getInterval()[1] - start0;
			}
			this.startTick = startTick;
		}

		/**
		 * The third argument is not used.
		 */
		public Timeline(final MdxModel model, final int startTick, final int ignored) {
			this(model, startTick);
		}

		private float elapsed(final int gameTurnTick) {
			// Ticks before the start count as zero. For example, 20 ticks after the start is 20 ×
			// 50 = 1000 ms.
			return Math.max(0, gameTurnTick - this.startTick) * STEP_MILLISECONDS;
		}

		/**
		 * @return the 1-based number of the shot playing at this tick, or 0 once all
		 *         shots have ended.
		 */
		public int getCurrentShot(final int gameTurnTick) {
			final float time = elapsed(gameTurnTick);
			for (int shot = 0; shot < this.shotEnds.length; shot++) {
				// The end is exclusive. With ends {2000, 4000}, time 2000 is already shot 2.
				if (time < this.shotEnds[shot]) {
					return shot + 1;
				}
			}
			return 0;
		}

		public float getRemainingSeconds(final int gameTurnTick) {
			// Counts down to the last shot's end and never goes below zero.
			return Math.max(0, (this.shotEnds[this.shotEnds.length - 1] - elapsed(gameTurnTick)) / 1000.0f);
		}

		public int getShotCount() {
			return this.shotEnds.length;
		}
	}
}
