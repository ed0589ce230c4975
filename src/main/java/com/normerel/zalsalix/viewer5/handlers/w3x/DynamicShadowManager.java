package com.normerel.zalsalix.viewer5.handlers.w3x;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.normerel.zalsalix.util.PerfStats;
import com.normerel.zalsalix.util.RenderMathUtils;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.RenderScaler;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.gl.WebGL;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxShadowCaster;
import com.normerel.zalsalix.viewer5.handlers.w3x.environment.Terrain;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.GameOptions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DynamicShadowManager {

	public static final String fragmentShader = "#version 330 core\r\n" //
			+ "\r\n" //
			+ "// Ouput data\r\n" //
			+ "layout(location = 0) out float fragmentdepth;\r\n" //
			+ "\r\n" //
			+ "void main(){\r\n" //
			+ "    // Not really needed, OpenGL does it anyway\r\n" //
			+ "    fragmentdepth = gl_FragCoord.z;\r\n" //
			+ "}";

	public static final String vertexShader = "#version 330 core\r\n" //
			+ "\r\n" //
			+ "// Input vertex data, different for all executions of this shader.\r\n" //
			+ "layout(location = 0) in vec3 vertexPosition_modelspace;\r\n" //
			+ "\r\n" //
			+ "// Values that stay constant for the whole mesh.\r\n" //
			+ "uniform mat4 depthMVP;\r\n" //
			+ "\r\n" //
			+ "void main(){\r\n" //
			+ " gl_Position =  depthMVP * vec4(vertexPosition_modelspace,1);\r\n" //
			+ "}";

	private GL30 gl;

	private int framebufferName;
	private int depthTexture;

	public static boolean IS_SHADOW_MAPPING = false;

	private final Vector3 shadowVector = new Vector3();

	private final Matrix4 depthProjectionMatrix = new Matrix4();
	private final Matrix4 depthViewMatrix = new Matrix4();
	private final Matrix4 depthModelMatrix = new Matrix4();
	private final Matrix4 depthMVP = new Matrix4();
	private final Matrix4 biasMatrix = new Matrix4();
	private final Matrix4 depthBiasMVP = new Matrix4();

	// --- unit ground shadows -------------------------------------------------
	// Each casting unit is drawn into a red-channel mask along the light
	// direction (MdxShadowCaster); one full-screen pass then converts the mask
	// into a soft dark layer over the current target.

	// Max blob shadows per frame by kind.
	private static final int MAX_CASTERS = 160;
	private static final int MAX_SCENERY = 96;
	// Minimum scaled model height for static scenery to cast a shadow.
	private static final float SCENERY_MIN_HEIGHT = 96.0f;
	// Shadow darkness by day and by night.
	private static final float DAY_STRENGTH = 0.6f;
	private static final float NIGHT_STRENGTH = 0.5f;
	// How much longer shadows get at night; tunable through a system property.
	private static final float NIGHT_LENGTH = Float.parseFloat(System.getProperty("zalsalix.shadowNightLength", "2.5"));
	// Scenery shadows are shortened by this factor when no own scenery direction is given.
	private static final float SCENERY_LENGTH = 0.6f;
	private static final float MASK_SCALE = 1.0f;
	// Feature flag: scene pass renders the mask, render pass draws the composite.
	private boolean modelShadows;

	private int maskFramebuffer;
	private int maskTexture;
	private int maskWidth;
	private int maskHeight;

	private boolean sceneShadows;
	private float night;
	private float strength = DAY_STRENGTH;
	private ShaderProgram compositeShader;
	private int quadBuffer;

	private final MdxShadowCaster caster = new MdxShadowCaster();
	/** Blob-shadow candidates of the current frame, split by kind. */
	private final List<MdxComplexInstance> casters = new ArrayList<>();
	private final List<MdxComplexInstance> sceneryCasters = new ArrayList<>();
	/** Per-frame selection buffer for the cap-and-sort step. */
	private final List<MdxComplexInstance> selected = new ArrayList<>();
	/** Direction toward the sun. */
	private final Vector3 sunDirection = new Vector3(-1.05f, -0.45f, 1.0f).nor();
	/** Light direction the scenery casters use when {@link #setSunLight} was
	 * given one; otherwise the sun's direction flattened by SCENERY_LENGTH is
	 * used. */
	private final Vector3 sceneryDirection = new Vector3();
	private boolean ownSceneryDirection;
	/** Per-frame shadow light, prepared from the sun direction and the night phase. */
	private final Vector3 shadowLight = new Vector3();
	private final Vector3 sceneryLight = new Vector3();
	private final Vector3 straightDown = new Vector3(0, 0, 1);
	private final Vector3 viewHeap = new Vector3();
	private final Vector3 viewHeap2 = new Vector3();

	// Casters higher than this over the ground cast straight down.
	private static final float AIRBORNE_HEIGHT = 48.0f;
	// Height used to find the far end of a shadow for the view cull.
	private static final float CULL_HEIGHT = 192.0f;
	// Clip-space bound beyond which a shadow counts as off screen.
	private static final float CULL_EDGE = 1.15f;

	/**
	 * Updates the shadow lighting: the direction toward the light (null keeps
	 * the current one), an optional separate direction for scenery casters,
	 * and the day ratio, from which the night phase eases in over 17-19h and
	 * out over 5-7h.
	 */
	public void setSunLight(final Vector3 towardLight, final Vector3 towardScenery, float dayRatio) {
		if (towardLight != null) {
			this.sunDirection.set(towardLight);
		}
		this.ownSceneryDirection = towardScenery != null;
		if (this.ownSceneryDirection) {
			this.sceneryDirection.set(towardScenery);
		}
		// Only the fractional part counts, so any dayRatio, including values above 1 or below 0,
		// maps into [0, 24). For example, 1.25 gives 6h.
		float hour = (dayRatio - (float) Math.floor(dayRatio)) * 24.0f;
		// Night ramps from 0 to 1 over 17-19h and back to 0 over 5-7h, with a smooth S-curve
		// between. For example, dayRatio 0.75 gives hour 18 and night 0.5, so strength is 0.6 +
		// 0.5 * (0.5 - 0.6) = 0.55.
		this.night = hour < 12.0f ? 1.0f - smoothStep(5.0f, 7.0f, hour) : smoothStep(17.0f, 19.0f, hour);
		this.strength = DAY_STRENGTH + (night * (NIGHT_STRENGTH - DAY_STRENGTH));
	}

	float getNight() {
		return night;
	}

	/**
	 * Callers must pass distinct edges; the result is clamped to [0, 1].
	 */
	private static float smoothStep(float edge0, float edge1, float v) {
		float t = Math.max(0.0f, Math.min(1.0f, (v - edge0) / (edge1 - edge0)));
		return t * t * (3.0f - (2.0f * t));
	}

	private void prepareShadowLight() {
		// Shadow length factor runs from 1 by day to NIGHT_LENGTH at full night. Dividing the
		// light's z by it lengthens shadows.
		float length = 1.0f + ((NIGHT_LENGTH - 1.0f) * night);
		float x = sunDirection.x;
		float y = sunDirection.y;
		float horizontal = (float) Math.sqrt((x * x) + (y * y));
		// Flooring z at 0.01 keeps later divisions by shadowLight.z finite and positive, even for
		// a sun at or below the horizon.
		float zFloor = Math.max(0.01f, sunDirection.z);
		float sunZ = zFloor / length;
		// limit the shadow length to 3.5 times the caster height
		sunZ = Math.max(sunZ, horizontal / 3.5f);
		this.shadowLight.set(x, y, sunZ);
		if (ownSceneryDirection) {
			float sx = sceneryDirection.x;
			float sy = sceneryDirection.y;
			float sHorizontal = (float) Math.sqrt((sx * sx) + (sy * sy));
			float scZ = Math.max(0.01f, sceneryDirection.z) / length;
			this.sceneryLight.set(sx, sy, Math.max(scZ, sHorizontal / 3.5f));
		}
		else {
			// no own scenery direction: shorten the unit shadow light
			this.sceneryLight.set(x, y, Math.max(sunZ / SCENERY_LENGTH, horizontal / 3.5f));
		}

	}

	/**
	 * Per-caster cull: a shadow whose foot and far end (at CULL_HEIGHT) both
	 * lie beyond the same screen edge can never touch the view. Casters behind
	 * the camera are kept.
	 */
	private boolean shadowInView(final Matrix4 viewProjection, float footX, float footY, float footZ) {
		// The far end is where a point CULL_HEIGHT above the foot lands along the light. The light
		// points toward the sun, so the offset is subtracted. The cull always uses the unit shadow
		// light, even for scenery and airborne casters.
		float gx = footX - ((this.shadowLight.x / this.shadowLight.z) * CULL_HEIGHT);
		float gy = footY - ((this.shadowLight.y / this.shadowLight.z) * CULL_HEIGHT);
		float[] val = viewProjection.val;
		float fW = (val[Matrix4.M30] * footX) + (val[Matrix4.M31] * footY) + (val[Matrix4.M32] * footZ)
				+ val[Matrix4.M33];
		float gW = (val[Matrix4.M30] * gx) + (val[Matrix4.M31] * gy) + (val[Matrix4.M32] * footZ) + val[Matrix4.M33];
		// prj divides by w, so any point with w <= 0 would flip or blow up. Such casters are kept
		// instead of tested.
		if (fW <= 0 || gW <= 0) {
			return true; // behind the camera: keep the projection math safe
		}
		Vector3 foot = this.viewHeap.set(footX, footY, footZ).prj(viewProjection);
		Vector3 ground = this.viewHeap2.set(gx, gy, footZ).prj(viewProjection);
		// A shadow is dropped only when both ends lie past the same edge. One that crosses the
		// view, or spans two edges, is kept.
		return !(((foot.x < -CULL_EDGE) && (ground.x < -CULL_EDGE))
				|| ((foot.x > CULL_EDGE) && (ground.x > CULL_EDGE))
				|| ((foot.y < -CULL_EDGE) && (ground.y < -CULL_EDGE))
				|| ((foot.y > CULL_EDGE) && (ground.y > CULL_EDGE)));
	}

	public boolean isModelShadows() {
		return modelShadows;
	}

	public void setModelShadows(boolean modelShadows) {
		this.modelShadows = modelShadows;
	}

	public boolean isSceneShadows() {
		// Scene shadows also require model shadows.
		return modelShadows && sceneShadows;
	}

	public void setSceneShadows(boolean sceneShadows) {
		this.sceneShadows = sceneShadows;
	}

	/**
	 * Static scenery casts only when scene shadows are enabled and the scaled
	 * model is tall enough.
	 */
	public boolean castsSceneShadow(MdxModel model, float heightMultiplier) {
		if (!isSceneShadows()) {
			return false;
		}
		// Models below SCENERY_MIN_HEIGHT after scaling cast nothing, and a model without bounds
		// always casts.
		BoundingBox bounds = model.bounds.getBoundingBox();
		// a model without bounds always casts
		return bounds == null || (bounds.max.z * heightMultiplier) >= SCENERY_MIN_HEIGHT;
	}

	/**
	 * Scene pass: draws the shadows of every rendered casting instance of the
	 * scene into the off-screen mask. Returns whether the mask was drawn.
	 */
	public boolean renderUnitShadowMask(final WebGL webGL, final Scene scene, final Terrain terrain) {
		this.casters.clear();
		this.sceneryCasters.clear();
		// The lists are cleared before the early return so that compositeUnitShadows sees no
		// casters and skips this frame.
		if (!modelShadows || !scene.show || !GameOptions.get().isUnitShadows()) {
			return false;
		}
		for (ModelInstance instance : scene.instances) {
			if (instance.rendered && (instance instanceof MdxComplexInstance)) {
				MdxComplexInstance mdx = (MdxComplexInstance) instance;
				if (mdx.groundShadow) {
					this.casters.add(mdx);
				}
				else if (mdx.sceneryShadow) {
					this.sceneryCasters.add(mdx);
				}
			}
		}
		if (this.casters.isEmpty() && this.sceneryCasters.isEmpty()) {
			return false;
		}

		final GL30 gl = Gdx.gl30;
		final Rectangle viewport = scene.camera.rect;
		// The mask matches the viewport at MASK_SCALE 1 and is at least 1x1. Any size change
		// recreates it.
		final int width = Math.max(1, (int) Math.ceil(viewport.width * MASK_SCALE));
		final int height = Math.max(1, (int) Math.ceil(viewport.height * MASK_SCALE));
		if (this.maskFramebuffer == 0 || width != this.maskWidth || height != this.maskHeight) {
			if (!createMask(gl, width, height)) {
				// If neither texture format gives a complete framebuffer, model shadows stay off
				// until setModelShadows turns them back on.
				this.modelShadows = false;
				return false;
			}
		}

		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.maskFramebuffer);
		gl.glViewport(0, 0, width, height);
		// Scissor is disabled so the clear covers the whole mask, and it is re-enabled
		// unconditionally below.
		gl.glDisable(GL30.GL_SCISSOR_TEST);
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL30.GL_COLOR_BUFFER_BIT);
		MdxShadowCaster.prepareState(gl);

		Matrix4 viewProjection = scene.camera.viewProjectionMatrix;
		// This must run before drawCasters, since both the view cull and the light choice read
		// shadowLight and sceneryLight.
		prepareShadowLight();
		terrain.bindShadowHeights(this.caster, MdxShadowCaster.heightUnit());
		this.caster.beginFrame();
		// Units are drawn before scenery, and each kind has its own cap.
		drawCasters(webGL, this.casters, MAX_CASTERS, viewProjection, terrain, false);
		drawCasters(webGL, this.sceneryCasters, MAX_SCENERY, viewProjection, terrain, true);

		// restore the caller's texture selection and framebuffer.
		gl.glActiveTexture(GL30.GL_TEXTURE0);
		// The mask is left unbound so later passes draw into the current scaled target.
		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, RenderScaler.currentTarget());
		gl.glEnable(GL30.GL_SCISSOR_TEST);
		return true;
	}

	private void drawCasters(final WebGL webGL, final List<MdxComplexInstance> list, int limit,
			Matrix4 viewProjection, final Terrain terrain, boolean scenery) {
		// keep at most limit casters whose shadow may be on screen, in list order
		this.selected.clear();
		// Scanning stops at the cap, so which casters survive depends on list order. Later ones
		// are dropped even if they are on screen.
		for (int i = 0, l = list.size(); (i < l) && (this.selected.size() < limit); i++) {
			MdxComplexInstance instance = list.get(i);
			float x = instance.worldLocation.x;
			float y = instance.worldLocation.y;
			if (shadowInView(viewProjection, x, y, terrain.getGroundHeight(x, y))) {
				this.selected.add(instance);
			}
		}
		// order by model so instances of the same model are drawn together
		this.selected.sort(BY_MODEL);
		for (int i = 0, l = this.selected.size(); i < l; i++) {
			MdxComplexInstance instance = this.selected.get(i);
			float groundZ = terrain.getGroundHeight(instance.worldLocation.x, instance.worldLocation.y);
			Vector3 light;
			// A caster more than AIRBORNE_HEIGHT above the ground casts straight down, whatever
			// the sun direction.
			if ((instance.worldLocation.z - groundZ) > AIRBORNE_HEIGHT) {
				light = this.straightDown;
			}
			else {
				light = scenery ? this.sceneryLight : this.shadowLight;
			}
			// whether the ground under the shadow's reach is level
			boolean flatGround = levelUnder(terrain, instance.worldLocation.x, instance.worldLocation.y, groundZ,
					light);
			this.caster.draw(webGL, instance, viewProjection, light, groundZ, flatGround, scenery);
		}
	}

	private static final Comparator<MdxComplexInstance> BY_MODEL = new Comparator<MdxComplexInstance>() {
		@Override
		public int compare(MdxComplexInstance a, MdxComplexInstance b) {
			// Identity hashes only group equal models, and the resulting order between models has
			// no meaning.
			return Integer.compare(System.identityHashCode(a.model), System.identityHashCode(b.model));
		}
	};

	private static final float FLAT_REACH = 160.0f;
	/** Sideways offset of the terrain-flatness probes. */
	private static final float FLAT_SIDE = 48.0f;
	private static final float FLAT_TOLERANCE = 1.5f;
	/** Probe pairs (along the shadow, sideways): middle, far end, the two
	 * flanks at the foot and the two flanks at the middle. */
	private static final float[] FLAT_PROBES = { //
			0.5f, 0, 1, 0, 0, 1, 0, -1, 0.5f, 1, 0.5f, -1 };

	/**
	 * Whether the terrain heights at all probe points along and beside the
	 * shadow's reach stay within the tolerance of the ground height at the
	 * caster.
	 */
	private boolean levelUnder(final Terrain terrain, float x, float y, float groundZ, Vector3 light) {
		// The offset to the shadow's end for a caster FLAT_REACH tall; lx, ly below is a
		// perpendicular of length FLAT_SIDE.
		float dx = -(light.x / light.z) * FLAT_REACH;
		float dy = -(light.y / light.z) * FLAT_REACH;
		float len = (float) Math.sqrt((dx * dx) + (dy * dy));
		// With no horizontal offset, as with straightDown, the side probes fall back to the x
		// axis. The middle and far-end probes then sit on the foot itself.
		float lx = len > 0.001f ? (-dy / len) * FLAT_SIDE : FLAT_SIDE;
		float ly = len > 0.001f ? (dx / len) * FLAT_SIDE : 0;
		for (int i = 0; i < FLAT_PROBES.length; i += 2) {
			float along = FLAT_PROBES[i];
			float side = FLAT_PROBES[i + 1];
			float probeZ = terrain.getGroundHeight(x + (dx * along) + (lx * side), y + (dy * along) + (ly * side));
			if (Math.abs(probeZ - groundZ) > FLAT_TOLERANCE) {
				return false;
			}
		}
		return true;
	}

	private boolean createMask(final GL30 gl, int width, int height) {
		// R8 is tried first. RGBA8 is the fallback when the framebuffer is not complete with a
		// single-channel texture.
		return createMask(gl, width, height, GL30.GL_R8, GL30.GL_RED) //
				|| createMask(gl, width, height, GL30.GL_RGBA8, GL30.GL_RGBA);
	}

	private boolean createMask(final GL30 gl, int width, int height, int internalFormat, int format) {
		// Any earlier mask is released first, so only one mask exists at a time.
		disposeMask();
		this.maskTexture = gl.glGenTexture();
		gl.glBindTexture(GL30.GL_TEXTURE_2D, this.maskTexture);
		gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GL30.GL_UNSIGNED_BYTE,
				null);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_LINEAR);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
		this.maskFramebuffer = gl.glGenFramebuffer();
		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.maskFramebuffer);
		gl.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D,
				this.maskTexture, 0);
		int status = gl.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
		// Rebinding the current target before the status check means the caller's framebuffer is
		// restored on both outcomes.
		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, RenderScaler.currentTarget());
		if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
			// On failure, maskFramebuffer goes back to 0, which compositeUnitShadows treats as no
			// mask.
			disposeMask();
			return false;
		}
		this.maskWidth = width;
		this.maskHeight = height;
		return true;
	}

	/** Four-tap blur + darken quad - no explicit precision. */
	private static final String COMPOSITE_VERTEX = "" //
			+ "    attribute vec2 a_position;\r\n" //
			+ "    varying vec2 v_uv;\r\n" //
			+ "    void main() {\r\n" //
			+ "      v_uv = a_position * 0.5 + 0.5;\r\n" //
			+ "      gl_Position = vec4(a_position, 0.0, 1.0);\r\n" //
			+ "    }";

	private static final String COMPOSITE_FRAGMENT = "" //
			+ "    uniform sampler2D u_mask;\r\n" //
			+ "    uniform vec2 u_texel;\r\n" //
			+ "    uniform float u_strength;\r\n" //
			+ "    varying vec2 v_uv;\r\n" //
			+ "    void main() {\r\n" //
			+ "      float m = texture2D(u_mask, v_uv + u_texel).r + texture2D(u_mask, v_uv - u_texel).r\r\n"
			+ "          + texture2D(u_mask, v_uv + vec2(u_texel.x, -u_texel.y)).r\r\n"
			+ "          + texture2D(u_mask, v_uv + vec2(-u_texel.x, u_texel.y)).r;\r\n"
			+ "      gl_FragColor = vec4(0.0, 0.0, 0.0, m * 0.25 * u_strength);\r\n" + "    }";

	/**
	 * Creates the composite shader and its full-screen quad buffer once.
	 */
	private void prepareComposite(final WebGL webGL) {
		if (this.compositeShader == null) {
			GL30 gl = Gdx.gl30;
			this.compositeShader = webGL.createShaderProgram(COMPOSITE_VERTEX, COMPOSITE_FRAGMENT);
			this.quadBuffer = gl.glGenBuffer();
			// 32 bytes is 8 floats, that is 4 corners of two components each, ordered for a
			// triangle strip covering clip space.
			FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
			quad.put(new float[] { -1, -1, 1, -1, -1, 1, 1, 1 }).flip();
			gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, this.quadBuffer);
			gl.glBufferData(GL30.GL_ARRAY_BUFFER, 32, quad, GL30.GL_STATIC_DRAW);
		}
	}

	/**
	 * Prepares the caster and composite shaders ahead of use when unit
	 * shadows are enabled.
	 */
	public void prepare(final WebGL webGL) {
		if (this.modelShadows && GameOptions.get().isUnitShadows()) {
			this.caster.prepare(webGL);
			prepareComposite(webGL);
		}
	}

	/**
	 * Render pass: darkens the current target wherever the mask holds a shadow.
	 */
	public void compositeUnitShadows(final WebGL webGL) {
		// Nothing is drawn unless renderUnitShadowMask found casters this frame and a mask exists.
		if ((this.maskFramebuffer == 0) || (this.casters.isEmpty() && this.sceneryCasters.isEmpty())) {
			return;
		}
		final GL30 gl = Gdx.gl30;
		prepareComposite(webGL);

		webGL.useShaderProgram(this.compositeShader);
		gl.glActiveTexture(GL30.GL_TEXTURE0);
		gl.glBindTexture(GL30.GL_TEXTURE_2D, this.maskTexture);
		this.compositeShader.setUniformi("u_mask", 0);
		// half-texel offsets for the four diagonal blur taps
		this.compositeShader.setUniformf("u_texel", 0.5f / this.maskWidth, 0.5f / this.maskHeight);
		this.compositeShader.setUniformf("u_strength", this.strength);

		gl.glDisable(GL30.GL_DEPTH_TEST);
		gl.glDepthMask(false);
		gl.glDisable(GL30.GL_CULL_FACE);
		gl.glEnable(GL30.GL_BLEND);
		gl.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);

		gl.glBindBuffer(GL30.GL_ARRAY_BUFFER, this.quadBuffer);
		this.compositeShader.setVertexAttribute("a_position", 2, GL30.GL_FLOAT, false, 0, 0);
		PerfStats.draw();
		gl.glDrawArrays(GL30.GL_TRIANGLE_STRIP, 0, 4);

		// Only depth state is restored; blending stays enabled and face culling stays disabled.
		gl.glEnable(GL30.GL_DEPTH_TEST);
		gl.glDepthMask(true);
	}

	private void disposeMask() {
		GL30 gl = Gdx.gl30;
		// The guard handles a missing context and the case where no mask was ever created, so
		// repeated calls are harmless.
		if ((gl == null) || (this.maskFramebuffer == 0)) {
			return;
		}
		gl.glDeleteFramebuffer(this.maskFramebuffer);
		gl.glDeleteTexture(this.maskTexture);
		this.maskFramebuffer = 0;
		this.maskTexture = 0;
		this.maskWidth = 0;
		this.maskHeight = 0;
	}

	public void dispose() {
		if (this.gl != null) {
			this.gl.glDeleteFramebuffer(this.framebufferName);
			this.gl.glDeleteTexture(this.depthTexture);
		}
		disposeMask();
	}

	public boolean setup(final WebGL webGL) {
		prepareShadowMatrix();
		return true;
	}

	public Matrix4 prepareShadowMatrix() {
		// Compute the MVP matrix from the light's point of view
		Vector3 lightInvDir = this.shadowVector;
		lightInvDir.set(500, 2000, 2000);
		this.depthProjectionMatrix.setToOrtho(-10, 10, -10, 10, -10, 20);
		this.depthViewMatrix.set(this.depthProjectionMatrix);
		this.depthViewMatrix.setToLookAt(lightInvDir, Vector3.Zero, RenderMathUtils.VEC3_UNIT_Y);
		this.depthModelMatrix.idt();
		this.depthMVP.set(this.depthProjectionMatrix).mul(this.depthViewMatrix).mul(this.depthModelMatrix);

		this.biasMatrix.val[0] = 0.5f;
		this.biasMatrix.val[1] = 0f;
		this.biasMatrix.val[2] = 0f;
		this.biasMatrix.val[3] = 0f;

		this.biasMatrix.val[4] = 0f;
		this.biasMatrix.val[5] = 0.5f;
		this.biasMatrix.val[6] = 0f;
		this.biasMatrix.val[7] = 0f;

		this.biasMatrix.val[8] = 0f;
		this.biasMatrix.val[9] = 0f;
		this.biasMatrix.val[10] = 0.5f;
		this.biasMatrix.val[11] = 0f;

		this.biasMatrix.val[12] = 0.5f;
		this.biasMatrix.val[13] = 0.5f;
		this.biasMatrix.val[14] = 0.5f;
		this.biasMatrix.val[15] = 1f;
		this.depthBiasMVP.set(this.biasMatrix).mul(this.depthMVP);
		return this.depthMVP;
	}

	public void beginShadowMap(WebGL webGL) {
		// The static flag stays true between beginShadowMap and endShadowMap and is shared by all
		// instances.
		IS_SHADOW_MAPPING = true;
		Gdx.gl30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebufferName);

		// attach the depth texture to the currently bound frame buffer
		Extensions.dynamicShadowExtension.glFramebufferTexture(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
				this.depthTexture, 0);

		Extensions.dynamicShadowExtension.glDrawBuffer(GL30.GL_NONE);
		Gdx.gl30.glViewport(0, 0, 1024, 1024);
	}

	public Matrix4 getDepthBiasMVP() {
		return this.depthBiasMVP;
	}

	public void endShadowMap() {
		IS_SHADOW_MAPPING = false;
		Gdx.gl30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, RenderScaler.currentTarget());
	}

	public int getDepthTexture() {
		return this.depthTexture;
	}

}
