/*
 * Draws a backdrop model per layer through the camera stored in that model. show stores a request
 * under a lock from any thread. On the GL thread, render applies that request; the first time a
 * layer is active it starts a daemon thread that loads the skin and menu fog. Once the data is
 * present, render builds the viewer, loads the model, advances its animation, aims the scene
 * camera and draws. The listener gets shown after the third frame drawn with a model, or failed at
 * most once per request. With no request, render clears the screen and turns continuous rendering
 * off.
 */
package com.normerel.zalsalix;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.normerel.zalsalix.datasources.BorrowedDataSource;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.units.DataTable;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.GraphicsContext;
import com.normerel.zalsalix.util.Log;
import com.normerel.zalsalix.util.StringBundle;
import com.normerel.zalsalix.util.ZalsalixConstants;
import com.normerel.zalsalix.viewer5.CanvasProvider;
import com.normerel.zalsalix.viewer5.FogSettings;
import com.normerel.zalsalix.viewer5.PathSolver;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.Camera;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxHandler;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxViewer;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

/**
 * Renders skin-defined backdrop models through their own model cameras into
 * layers. Continuous rendering stays on only while a layer has a request.
 */
public class GlueBackdropRenderer implements ApplicationListener, CanvasProvider {
	/**
	 * Only one layer exists, and takePending, render and the constructor use index 0 directly.
	 */
	public static final int LAYERS = 1;
	/**
	 * The number of frames drawn with a model before the listener is told it is shown.
	 */
	private static final int SHOWN_AFTER_FRAMES = 3;

	private final DataTable zalsalixIni;
	private final Listener listener;
	private final DataSource gameData;
	/**
	 * Written by the loader thread and read by render; a non-null value means the skin and fog are
	 * ready.
	 */
	private volatile DataSource dataSource;
	private volatile Element skin;
	private volatile Element menuFog;
	private volatile boolean dataFailed;
	/**
	 * Used only on the render thread, so the loader thread is started at most once.
	 */
	private boolean dataRequested;
	/**
	 * pending and changed are guarded by the pending array's lock.
	 */
	private final Request[] pending = new Request[LAYERS];
	private final boolean[] changed = new boolean[LAYERS];
	private final Layer[] layers = new Layer[LAYERS];
	/**
	 * Scratch space reused every frame so that aim allocates nothing.
	 */
	private final float[] positionTemp = new float[3];
	private final float[] targetTemp = new float[3];
	private final Vector3 position = new Vector3();
	private final Vector3 target = new Vector3();
	/**
	 * World up is +Z.
	 */
	private final Vector3 worldUp = new Vector3(0, 0, 1);
	private MdxViewer viewer;
	private int vertexArray;
	private GL30 vertexArrayGl;

	public interface Listener {
		/** Called when a layer's model has been rendered for a few frames and is visible. */
		void shown(int layer, long id);

		void failed(int layer, long id);
	}

	/** Which model a layer shows, with its fog, viewport and clip. */
	public static final class Request {
		final long id;
		final String skinField;
		final String fallbackField;
		final FogSettings fog;
		final int menuFogVersion;
		final Rectangle viewport;
		final Rectangle clip;

		public Request(final long id, final String skinField, final String fallbackField, final FogSettings fog,
				final int menuFogVersion, final Rectangle viewport, final Rectangle clip) {
			this.id = id;
			this.skinField = skinField;
			this.fallbackField = fallbackField;
			this.fog = fog;
			this.menuFogVersion = menuFogVersion;
			this.viewport = viewport;
			this.clip = clip;
		}

		public long id() {
			return this.id;
		}

		public boolean sameScene(final Request other) {
			// The scene is the same when the skin field matches, the fallback fields match through
			// String.valueOf so that two nulls match, the FogSettings object is identical and the
			// fog version matches; viewport and clip may differ.
			return other != null && this.skinField.equals(other.skinField)
					&& String.valueOf(this.fallbackField).equals(String.valueOf(other.fallbackField))
					&& this.fog == other.fog && this.menuFogVersion == other.menuFogVersion;
		}
	}

	private static final class Layer {
		MdxComplexInstance instance;
		MdxModel model;
		Scene scene;
		Camera camera;
		Request request;
		int frames;
		boolean playedStand;
		boolean failed;
	}

	public GlueBackdropRenderer(final DataTable zalsalixIni, final Listener listener) {
		this(zalsalixIni, listener, null);
	}

	public GlueBackdropRenderer(final DataTable zalsalixIni, final Listener listener, final DataSource gameData) {
		this.zalsalixIni = zalsalixIni;
		this.listener = listener;
		this.gameData = gameData;
		this.layers[0] = new Layer();
	}

	private static void advance(final Layer layer) {
		final MdxComplexInstance instance = layer.instance;
		final java.util.List<Sequence> sequences = layer.model.getSequences();
		// When the current sequence ends, a random stand sequence starts if no stand has played
		// yet or the ended sequence's lowest flag bit is clear; otherwise the ended sequence
		// stays.
		if (instance.sequenceEnded
				&& ((sequences.get(instance.sequence).getFlags() & 1) == 0 || !layer.playedStand)) {
			SequenceUtils.randomSequence(instance, AnimationTokens.PrimaryTag.STAND, SequenceUtils.EMPTY, true);
			layer.playedStand = true;
		}
	}

	private void aim(final Layer layer) {
		final MdxComplexInstance instance = layer.instance;
		final Camera camera = layer.camera;
		// The camera's animated offsets at the current frame are added to its base position and
		// target.
		camera.getPositionTranslation(this.positionTemp, instance.sequence, instance.frame, instance.counter);
		camera.getTargetTranslation(this.targetTemp, instance.sequence, instance.frame, instance.counter);
		this.position.set(camera.position).add(this.positionTemp[0], this.positionTemp[1], this.positionTemp[2]);
		this.target.set(camera.targetPosition).add(this.targetTemp[0], this.targetTemp[1], this.targetTemp[2]);

		final com.normerel.zalsalix.viewer5.Camera scene = layer.scene.camera;
		// The model's field of view is scaled by 0.6, and the height is clamped to at least 1 so
		// the aspect ratio never divides by zero.
		scene.perspective(camera.fieldOfView * 0.6f, scene.rect.width / Math.max(1f, scene.rect.height),
				camera.nearClippingPlane, camera.farClippingPlane);
		scene.moveToAndFace(this.position, this.target, this.worldUp);
	}

	/**
	 * The scene and request are kept, and the viewport collapses to zero so nothing is drawn until
	 * a new model is placed.
	 */
	private void clear(final Layer layer) {
		if (layer.instance != null) {
			layer.instance.detach();
		}
		layer.instance = null;
		layer.model = null;
		layer.camera = null;
		layer.frames = 0;
		layer.failed = false;
		if (layer.scene != null) {
			layer.scene.camera.viewport(new Rectangle(0.0f, 0.0f, 0.0f, 0.0f));
			layer.scene.clip = null;
		}
	}

	private void fail(final int layer) {
		final Layer l = this.layers[layer];
		// The listener is told at most once per request, because only clear or a context loss
		// resets failed.
		if (l.request != null && !l.failed) {
			l.failed = true;
			this.listener.failed(layer, l.request.id);
		}
	}

	// Runs on a background thread: loads the skin and the menu fog, and flags
	// failure instead of throwing.
	void loadData() {
		try {
			ZalsalixConstants.loadDataConstants(this.zalsalixIni.get("Emulator"), this.zalsalixIni);
			// Given game data is wrapped; otherwise the data sources are parsed from the ini.
			final DataSource dataSource = (this.gameData != null) ? new BorrowedDataSource(this.gameData)
					: ZalsalixGdxMapScreen.parseDataSources(this.zalsalixIni);
			this.skin = GameUI.loadSkin(dataSource, ZalsalixConstants.GAME_VERSION).getSkin();
			final DataTable miscData = new DataTable(StringBundle.EMPTY);
			try (InputStream misc = dataSource.getResourceAsStream("UI\\MiscData.txt")) {
				miscData.readTXT(misc, true);
			}
			this.menuFog = miscData.get("MenuZFog");
			// Assigned last, so when render sees a non-null dataSource, skin and menuFog are
			// already set.
			this.dataSource = dataSource;
		} catch (final Exception | LinkageError e) {
			Log.error(e);
			this.dataFailed = true;
		}
	}

	private void openData() {
		this.dataRequested = true;
		final Thread thread = new Thread(this::loadData, "GlueBackdropData");
		// As a daemon thread, the loader does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private void place(final Layer layer) {
		if (layer.scene != null) {
			layer.scene.camera.viewport(layer.request.viewport);
			layer.scene.clip = layer.request.clip;
		}
	}

	private void prepare(final int index) {
		final Layer layer = this.layers[index];
		// Nothing to do when there is no request, a model is already loaded, or the load already
		// failed.
		if (layer.request == null || layer.instance != null || layer.failed) {
			return;
		}
		try {
			String path = GameUI.trySkinField(this.skin, layer.request.skinField);
			// A null result, or the field name returned unchanged, is treated as not found and the
			// fallback field is tried; without a fallback the path stays as it was.
			if (path == null || path.equals(layer.request.skinField)) {
				path = layer.request.fallbackField == null ? path
						: GameUI.trySkinField(this.skin, layer.request.fallbackField);
			}
			final MdxModel model = War3MapViewer.loadModelMdx(this.dataSource, this.viewer, path,
					PathSolver.DEFAULT, null);
			// A model without a camera cannot be aimed, so it counts as a failure.
			if (model == null || model.cameras.isEmpty()) {
				fail(index);
				return;
			}
			final MdxComplexInstance instance = (MdxComplexInstance) model.addInstance(0);
			instance.setScene(layer.scene);
			int birthIndex = 0;
			// The first sequence whose name starts with "birth" plays once; without one, sequence
			// 0 plays.
			for (int i = 0; i < model.getSequences().size(); i++) {
				if (model.getSequences().get(i).getName().toLowerCase(Locale.ROOT).startsWith("birth")) {
					birthIndex = i;
					break;
				}
			}
			instance.setSequence(birthIndex);
			instance.setSequenceLoopMode(SequenceLoopMode.NEVER_LOOP);
			layer.model = model;
			layer.instance = instance;
			layer.camera = model.cameras.get(0);
			layer.playedStand = false;
			layer.frames = 0;

			// Request fog wins, then menu fog parsed with the request's version; with neither, the
			// scene's fog stays unchanged.
			final FogSettings fog = (layer.request.fog != null) ? layer.request.fog
					: (this.menuFog == null ? null
							: FogSettings.parse(this.menuFog, layer.request.menuFogVersion));
			if (fog != null) {
				// Copied field by field into the scene's own settings object.
				final FogSettings target = layer.scene.fogSettings;
				target.style = fog.style;
				target.color = fog.color;
				target.density = fog.density;
				target.start = fog.start;
				target.end = fog.end;
			}
			place(layer);
		} catch (final RuntimeException e) {
			Log.error(e);
			fail(index);
		}
	}

	private void takePending() {
		synchronized (this.pending) {
			// Acts only when show has run since the last call.
			if (!this.changed[0]) {
				return;
			}
			this.changed[0] = false;
			final Layer layer = this.layers[0];
			final Request request = this.pending[0];
			if (request != null && request.sameScene(layer.request) && !layer.failed) {
				// Same scene: keep the loaded model and only move it.
				final boolean alreadyVisible = layer.frames >= SHOWN_AFTER_FRAMES;
				layer.request = request;
				place(layer);
				if (alreadyVisible) {
					this.listener.shown(0, request.id);
				}
			} else {
				// A different scene, a null request or an earlier failure drops the model; prepare
				// then loads it again.
				clear(layer);
				layer.request = request;
			}
		}
	}

	public void contextLost() {
		// GL objects are gone, so the old viewer is handed to GraphicsContext.disposeLost and
		// every layer is reset while its request is kept. create then makes a new vertex array,
		// and the next render builds a new viewer and reloads the model.
		final MdxViewer old = this.viewer;
		this.viewer = null;
		if (old != null) {
			GraphicsContext.disposeLost(old::dispose);
		}
		for (final Layer layer : this.layers) {
			layer.scene = null;
			layer.instance = null;
			layer.model = null;
			layer.camera = null;
			layer.frames = 0;
			layer.failed = false;
		}
		create();
		Gdx.graphics.setContinuousRendering(true);
		Gdx.graphics.requestRendering();
	}

	@Override
	public void create() {
		// A direct little-endian buffer receives the generated vertex array name.
		final ByteBuffer buffer = ByteBuffer.allocateDirect(Integer.BYTES);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		final IntBuffer indices = buffer.asIntBuffer();
		this.vertexArrayGl = Gdx.gl30;
		this.vertexArrayGl.glGenVertexArrays(1, indices);
		this.vertexArray = indices.get(0);
		Gdx.gl30.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	}

	@Override
	public void dispose() {
		if (this.viewer != null) {
			this.viewer.dispose();
			this.viewer = null;
		}
		// A name of 0 means no vertex array is held.
		if (this.vertexArray != 0) {
			final IntBuffer indices = BufferUtils.newIntBuffer(1);
			indices.put(0, this.vertexArray);
			this.vertexArrayGl.glDeleteVertexArrays(1, indices);
			this.vertexArray = 0;
		}
		final DataSource source = this.dataSource;
		// Cleared before closing, so this call is the only one that closes the source.
		this.dataSource = null;
		if (source != null) {
			try {
				source.close();
			} catch (final Exception e) {
				Log.error(e);
			}
		}
	}

	@Override
	public float getHeight() {
		return Gdx.graphics.getHeight();
	}

	@Override
	public float getWidth() {
		return Gdx.graphics.getWidth();
	}

	@Override
	public void pause() {
	}

	@Override
	public void render() {
		// With no layer requested, clear and stop continuous rendering before
		// loading any data or creating the viewer.
		takePending();
		boolean active = false;
		for (final Layer layer : this.layers) {
			active |= (layer.request != null);
		}
		if (!active) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			Gdx.graphics.setContinuousRendering(false);
			return;
		}
		if (!this.dataRequested) {
			openData();
		}
		// fail reports once per request, so repeating this every frame does not repeat the
		// callback.
		if (this.dataFailed) {
			fail(0);
		}
		// While data is loading or after a failure, render only clears the screen; continuous
		// rendering stays on.
		if (this.dataSource == null) {
			Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			return;
		}
		if (this.viewer == null) {
			this.viewer = new MdxViewer(this.dataSource, this);
			this.viewer.addHandler(new MdxHandler());
			// Layer 0's scene keeps a zero viewport until a model is placed in it.
			this.layers[0].scene = this.viewer.addSimpleScene();
			final Layer layer = this.layers[0];
			if (layer.instance == null) {
				layer.scene.camera.viewport(new Rectangle(0.0f, 0.0f, 0.0f, 0.0f));
			}
		}
		prepare(0);

		Gdx.gl30.glBindVertexArray(this.vertexArray);
		// Scissor testing is on so that each layer's clip applies.
		Gdx.gl30.glEnable(GL20.GL_SCISSOR_TEST);
		for (final Layer layer : this.layers) {
			if (layer.instance != null) {
				advance(layer);
				aim(layer);
			}
		}
		this.viewer.updateAndRender();
		Gdx.gl30.glDisable(GL20.GL_SCISSOR_TEST);
		Gdx.gl30.glDisable(GL20.GL_CULL_FACE);
		// Unbinds the shader so later drawing starts clean.
		this.viewer.webGL.useShaderProgram(null);

		final Layer layer = this.layers[0];
		// The counter stops at the threshold, so shown fires once per loaded model.
		if (layer.instance != null && layer.frames < SHOWN_AFTER_FRAMES && ++layer.frames == SHOWN_AFTER_FRAMES) {
			this.listener.shown(0, layer.request.id);
		}
	}

	@Override
	public void resize(final int width, final int height) {
	}

	@Override
	public void resume() {
	}

	/** Sets a layer's request and wakes rendering. */
	public void show(final int layer, final Request request) {
		// Callable from any thread; only the pending slot and its flag are touched under the lock.
		synchronized (this.pending) {
			this.pending[layer] = request;
			this.changed[layer] = true;
		}
		// Gdx.graphics can be null before the application has started.
		if (Gdx.graphics != null) {
			Gdx.graphics.setContinuousRendering(true);
			Gdx.graphics.requestRendering();
		}
	}
}
