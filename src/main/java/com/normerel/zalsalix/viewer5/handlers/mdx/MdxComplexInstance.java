/*
 * Holds the per-instance animation state of an MDX model and turns it each frame into what the
 * renderer reads. load builds a node for each model object with its parent link, creates the
 * attachments and emitters, and must run before update does anything. Each update advances the
 * exact frame and counter, and poses the nodes parents first with blending, face playback and
 * look-at. It then samples geoset colors, layer alphas and textures, and texture animations into
 * arrays, and in a scene it updates attachments and emitters. prepareRender or bindBones then put
 * the node matrices into a bone texture for the groups' shaders.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.math.collision.Ray;
import com.normerel.zalsalix.util.FixedIntersector;
import com.normerel.zalsalix.viewer5.Bounds;
import com.normerel.zalsalix.viewer5.Camera;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.Texture;
import com.normerel.zalsalix.viewer5.gl.BoneAtlas;
import com.normerel.zalsalix.viewer5.gl.DataTexture;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An instance of an MDX model: it plays one sequence at a time, poses its
 * nodes from the model's tracks at the current frame, shows the models of its
 * attachment points, and runs its particle and ribbon emitters and event
 * objects. It draws the model's groups with its bones, the colors and alphas of
 * the geosets and layers at its frame, its team color and its vertex color.
 */
public class MdxComplexInstance extends ModelInstance {
	/**
	 * Scratch values shared by all instances. Their contents last only within one call, so two
	 * instances must not use them at the same time.
	 */
	private static final float[] vectorHeap = new float[3];
	private static final float[] quaternionHeap = new float[4];
	private static final float[] visibilityHeap = new float[1];
	private static final long[] textureHeap = new long[1];
	private static final Vector3 centerHeap = new Vector3();
	private static final Matrix4 inverseHeap = new Matrix4();
	private static final Ray rayHeap = new Ray();
	private static final BoundingBox boxHeap = new BoundingBox();
	private static final Vector3[] triangleHeap = { new Vector3(), new Vector3(), new Vector3() };
	private static final Vector3 hitHeap = new Vector3();
	private static final Vector3 blendVectorHeap = new Vector3();
	private static final Quaternion blendRotationHeap = new Quaternion();
	/** The texture unit that bones are read from. */
	private static final int BONE_UNIT = 15;

	public final MdxModel model;
	/**
	 * One node per generic object of the model, by object index.
	 */
	public MdxNode[] nodes = new MdxNode[0];
	/**
	 * The same nodes, parents before their children.
	 */
	public MdxNode[] sortedNodes = new MdxNode[0];
	/**
	 * Instances of the model's attachments that have an internal model; each is updated with this
	 * instance.
	 */
	public final List<AttachmentInstance> attachments = new ArrayList<>();
	public final List<MdxEmitter<MdxComplexInstance, ?, ?>> particleEmitters = new ArrayList<>();
	/**
	 * Emitters of the event objects whose tables describe them; the other event objects get none.
	 */
	public final List<MdxEmitter<MdxComplexInstance, ?, ?>> eventObjectEmitters = new ArrayList<>();
	/** Emitters start objects only while this is set. */
	public boolean allowParticleSpawn = true;
	/** The index of the sequence played, -1 for none. */
	public int sequence = -1;
	/** The frame of the sequence, in milliseconds. */
	public int frame;
	/** Milliseconds played in all, which global sequences run on. */
	public int counter;
	/**
	 * Set by the update that reached the end of the sequence.
	 */
	public boolean sequenceEnded;
	public SequenceLoopMode sequenceLoopMode = SequenceLoopMode.NEVER_LOOP;
	/** The player color that the team color textures show. */
	public int teamColor;
	/** Red, green, blue and alpha that the model's colors are multiplied by. */
	public final float[] vertexColor = { 1, 1, 1, 1 };
	/** Whether the instance casts a unit's shadow on the ground, or the longer shadow of scenery. */
	public boolean groundShadow;
	public boolean sceneryShadow;
	/** Set for a still copy of an instance (a fog ghost), whose emitters emit nothing and which the fog lets show. */
	public boolean emittersSuppressed;
	/** Every layer draws added over what lies behind, as a dead hero's ghostly form. */
	public boolean additiveOverrideMeshMode;
	/**
	 * Scales how many milliseconds dt seconds advance: at 2, half a second advances the frame and
	 * the counter by 1000.
	 */
	private float animationSpeed = 1;
	/** Seconds over which the pose of a sequence turns into the next one's; 0 switches at once. */
	public float blendTime;
	/**
	 * blendLeft counts seconds down from blendLength, and the blend weight is 1 - blendLeft /
	 * blendLength.
	 */
	private float blendLeft;
	private float blendLength;
	/** The pose that a sequence blends from: location (3), rotation (4) and scale (3) of each node. */
	private float[] blendPose = new float[0];
	/** The node that turns to face {@link #lookAtTarget}, null for none. */
	private MdxNode lookAtNode;
	private final Vector3 lookAtTarget = new Vector3();
	/**
	 * Frame and counter are kept as doubles so that fractional milliseconds add up across updates;
	 * frame and counter are their truncations.
	 */
	private double exactFrame;
	private double exactCounter;
	private boolean hidden;
	/**
	 * Set once load has built the nodes and arrays; update and isVisible do nothing useful until
	 * then, and setSequence captures a blend pose only after it.
	 */
	private boolean loaded;
	private FaceFxPlayback facePlayback;
	/** Red, green, blue and alpha of each geoset at the frame. */
	public float[] geosetColors = new float[0];
	/**
	 * The alpha of each layer at the frame, indexed by the model's layer index.
	 */
	public float[] layerAlphas = new float[0];
	/** The texture index of each layer at the frame. */
	public int[] layerTextures = new int[0];
	/** Translation (3), rotation (4) and scale (3) of each texture animation at the frame. */
	public float[] textureAnimationValues = new float[0];
	/** Textures that stand for the model's replaceable ones, by replaceable id. */
	public final Map<Integer, Texture> replaceableTextures = new HashMap<>();

	/** The instance shows the textures that the other shows in place of the model's replaceable ones. */
	public void copyReplaceableTexturesFrom(final MdxComplexInstance other) {
		// Entries from the other instance replace this instance's own for the same id.
		this.replaceableTextures.putAll(other.replaceableTextures);
	}
	/**
	 * One slot per node, filled at an emitter's object index, and null where the object has no
	 * emitter.
	 */
	private final List<MdxEmitter<MdxComplexInstance, ?, ?>> emitters = new ArrayList<>();
	/** The world matrices of the nodes, then of the instance, 16 floats each. */
	private float[] boneData = new float[0];
	/**
	 * The scene's atlas, the atlas stamp at which this instance's bones were added, and their
	 * first texel; a changed stamp means the atlas no longer holds these bones.
	 */
	private BoneAtlas boneAtlas;
	private int boneStamp;
	private int boneBase;
	/**
	 * A texture and buffer owned by the instance, made on first need when the atlas does not hold
	 * the bones.
	 */
	private DataTexture boneTexture;
	private FloatBuffer boneUpload;

	public MdxComplexInstance(final MdxModel model) {
		super(model);
		this.model = model;
	}

	@Override
	public void load() {
		final List<GenericObject> objects = this.model.genericObjects;
		// nodes follow the model's object order, so an object's index finds its node.
		this.nodes = new MdxNode[objects.size()];
		for (int i = 0; i < this.nodes.length; i++) {
			this.nodes[i] = new MdxNode(objects.get(i));
		}
		final List<GenericObject> sorted = this.model.sortedGenericObjects;
		this.sortedNodes = new MdxNode[sorted.size()];
		for (int i = 0; i < this.sortedNodes.length; i++) {
			final MdxNode node = this.nodes[sorted.get(i).index];
			final GenericObject parent = this.model.getObjectById(node.object.parentId);
			// A node whose parent id names no object hangs from the instance itself and so follows
			// the instance's transformation.
			node.parent = parent != null ? this.nodes[parent.index] : this;
			this.sortedNodes[i] = node;
		}
		for (final Attachment attachment : this.model.attachments) {
			if (attachment.internalModel != null) {
				final AttachmentInstance attachmentInstance = new AttachmentInstance(this, attachment);
				attachmentInstance.initialize();
				this.attachments.add(attachmentInstance);
			}
		}
		for (final ParticleEmitter2Object particleEmitter : this.model.particleEmitters2) {
			this.particleEmitters.add(new ParticleEmitter2(this, particleEmitter));
		}
		for (final RibbonEmitterObject ribbonEmitter : this.model.ribbonEmitters) {
			this.particleEmitters.add(new RibbonEmitter(this, ribbonEmitter));
		}
		for (final EventObjectEmitterObject eventObject : this.model.eventObjects) {
			final MdxEmitter<MdxComplexInstance, EventObjectEmitterObject, ?> emitter = eventObject
					.createEmitter(this);
			if (emitter != null) {
				this.eventObjectEmitters.add(emitter);
			}
		}
		// The list is filled with nulls first so that set can place each emitter at its object's
		// index.
		this.emitters.addAll(Collections.nCopies(this.nodes.length, null));
		// Event object emitters come second, so one that shares an index with a particle emitter
		// takes the slot.
		for (final List<MdxEmitter<MdxComplexInstance, ?, ?>> list : List.of(this.particleEmitters, this.eventObjectEmitters)) {
			for (final MdxEmitter<MdxComplexInstance, ?, ?> emitter : list) {
				this.emitters.set(emitter.emitterObject.index, emitter);
			}
		}
		this.geosetColors = new float[this.model.geosets.size() * 4];
		this.layerAlphas = new float[this.model.layers.size()];
		this.layerTextures = new int[this.model.layers.size()];
		this.textureAnimationValues = new float[this.model.textureAnimations.size() * 10];
		// One more matrix than there are nodes, for the instance's own world matrix at the end.
		this.boneData = new float[(this.nodes.length + 1) * 16];
		this.loaded = true;
		// A sequence chosen before loading starts now. loaded is already set, so with a blend time
		// the pose the nodes hold as created is captured.
		if ((this.sequence != -1) && (this.sequence < this.model.getSequences().size())) {
			setSequence(this.sequence);
		}
		// The nodes are posed and the batch data sampled once here, so the instance can draw
		// before its first update.
		updateNodes();
		updateBatchData();
	}

	/**
	 * Plays the sequence from its start; an index out of the model's sequences
	 * plays none.
	 */
	public void setSequence(final int id) {
		// With a blend time, the pose that the nodes have now is where the new sequence starts from.
		if (this.loaded && (this.blendTime > 0)) {
			// Ten floats per node: location 3, rotation 4 and scale 3. The array is reused as long
			// as the node count stays the same.
			if (this.blendPose.length != (this.nodes.length * 10)) {
				this.blendPose = new float[this.nodes.length * 10];
			}
			final float[] pose = this.blendPose;
			for (int i = 0; i < this.nodes.length; i++) {
				final MdxNode node = this.nodes[i];
				final int at = i * 10;
				pose[at] = node.localLocation.x;
				pose[at + 1] = node.localLocation.y;
				pose[at + 2] = node.localLocation.z;
				pose[at + 3] = node.localRotation.x;
				pose[at + 4] = node.localRotation.y;
				pose[at + 5] = node.localRotation.z;
				pose[at + 6] = node.localRotation.w;
				pose[at + 7] = node.localScale.x;
				pose[at + 8] = node.localScale.y;
				pose[at + 9] = node.localScale.z;
			}
			// Changing sequence in the middle of a blend starts a full new blend from wherever the
			// nodes are now.
			this.blendLength = this.blendTime;
			this.blendLeft = this.blendTime;
		}
		// sequence is set before the model check, so a model that is not yet ok keeps the id
		// without moving the frame.
		this.sequence = id;
		this.sequenceEnded = false;
		if (!this.model.ok) {
			return;
		}
		// An id out of range plays no sequence and resets the frame to 0.
		if ((id < 0) || (id >= this.model.getSequences().size())) {
			this.sequence = -1;
			this.frame = 0;
			this.exactFrame = 0;
			return;
		}
		// The frame starts at the sequence's first frame: a sequence over 3000..4000 starts at
		// frame 3000.
		this.exactFrame = this.model.getSequences().get(id).getInterval()[0];
		this.frame = (int) this.exactFrame;
	}

	public void setSequenceLoopMode(final SequenceLoopMode sequenceLoopMode) {
		this.sequenceLoopMode = sequenceLoopMode;
	}

	/**
	 * The extent of the model.
	 */
	public Bounds getBounds() {
		return this.model.bounds;
	}

	public void setTeamColor(final int teamColor) {
		this.teamColor = teamColor;
	}

	public void setVertexColor(final float red, final float green, final float blue, final float alpha) {
		this.vertexColor[0] = red;
		this.vertexColor[1] = green;
		this.vertexColor[2] = blue;
		this.vertexColor[3] = alpha;
	}

	public void setVertexAlpha(final float alpha) {
		this.vertexColor[3] = alpha;
	}

	public void setFrame(final int frame) {
		this.frame = frame;
		this.exactFrame = frame;
	}

	public void setAnimationSpeed(final float animationSpeed) {
		this.animationSpeed = animationSpeed;
	}

	public float getAnimationSpeed() {
		return this.animationSpeed;
	}

	/**
	 * The node of the name (in any case) turns to face the point of the world from the next update
	 * on, whatever its tracks say; a name of no node ends that.
	 */
	public void lookAt(final String nodeName, final float x, final float y, final float z) {
		// If several nodes match, the last one wins; the target is stored even when no node
		// matches.
		this.lookAtNode = null;
		for (final MdxNode node : this.nodes) {
			if (node.object.name.equalsIgnoreCase(nodeName)) {
				this.lookAtNode = node;
			}
		}
		this.lookAtTarget.set(x, y, z);
	}

	public void setFacePlayback(final FaceFxPlayback facePlayback) {
		this.facePlayback = facePlayback;
	}

	public void hide() {
		this.hidden = true;
	}

	public void show() {
		this.hidden = false;
	}

	public boolean hidden() {
		return this.hidden;
	}

	public boolean shown() {
		return !this.hidden;
	}

	/**
	 * Moves the instance into the scene, or out of its scene for null.
	 */
	public void setScene(final Scene scene) {
		if (scene == null) {
			detach();
		}
		else {
			scene.addInstance(this);
		}
	}

	public void detach() {
		if (this.scene != null) {
			this.scene.removeInstance(this);
		}
	}

	/**
	 * Advances the sequence and the counter by dt seconds at the animation speed,
	 * then poses the nodes and, in a scene, updates the attachments and the
	 * emitters.
	 */
	public void update(final float dt) {
		if (!this.loaded) {
			return;
		}
		// dt in seconds becomes milliseconds at the animation speed: dt 0.016 at speed 1 adds 16
		// ms.
		final double frameTime = dt * 1000.0 * this.animationSpeed;
		this.exactCounter += frameTime;
		this.counter = (int) this.exactCounter;
		// The blend runs on real seconds and is not scaled by the animation speed.
		this.blendLeft = Math.max(0, this.blendLeft - dt);
		// The frame advances before the nodes are posed, so the pose and batch data read this
		// update's frame.
		updateAnimations(frameTime);
		// Face playback is dropped once its advance returns true.
		if ((this.facePlayback != null) && this.facePlayback.advance(dt)) {
			this.facePlayback = null;
		}
		updateNodes();
		updateBatchData();
		// Outside a scene only the pose and batch data are updated; attachments and emitters wait.
		if (this.scene != null) {
			for (final AttachmentInstance attachment : this.attachments) {
				attachment.update(dt, !this.hidden);
			}
			if (!this.emittersSuppressed) {
				for (final MdxEmitter<MdxComplexInstance, ?, ?> emitter : this.particleEmitters) {
					updateEmitter(emitter, dt);
				}
				for (final MdxEmitter<MdxComplexInstance, ?, ?> emitter : this.eventObjectEmitters) {
					updateEmitter(emitter, dt);
				}
			}
		}
	}

	/**
	 * An emitter emits while the instance is shown and its object visible at
	 * the frame.
	 */
	private void updateEmitter(final MdxEmitter<MdxComplexInstance, ?, ?> emitter, final float dt) {
		emitter.emitterObject.getVisibility(visibilityHeap, this.sequence, this.frame, this.counter);
		// The flag is false when the instance is hidden or the object's visibility is 0 or less;
		// the emitter is updated either way.
		emitter.update(dt, !this.hidden && (visibilityHeap[0] > 0));
	}

	private void updateAnimations(final double frameTime) {
		final List<Sequence> sequences = this.model.getSequences();
		// With no sequence the frame stays where it is.
		if ((this.sequence < 0) || (this.sequence >= sequences.size())) {
			return;
		}
		final Sequence sequence = sequences.get(this.sequence);
		final long[] interval = sequence.getInterval();
		this.exactFrame += frameTime;
		if (this.exactFrame >= interval[1]) {
			// Reaching the end loops with ALWAYS_LOOP, or with MODEL_LOOP when bit 1 of the
			// sequence's flags is clear; any other case holds the last frame.
			final boolean loops = (this.sequenceLoopMode == SequenceLoopMode.ALWAYS_LOOP)
					|| ((this.sequenceLoopMode == SequenceLoopMode.MODEL_LOOP) && ((sequence.getFlags() & 1) == 0));
			final long length = interval[1] - interval[0];
			if (loops && (length > 0)) {
				// The overshoot carries into the next pass: over an interval of 1000..2000, an
				// exactFrame of 2150 becomes 1150.
				this.exactFrame = interval[0] + ((this.exactFrame - interval[1]) % length);
			}
			else if (loops) {
				// A sequence of zero length loops in place at its start.
				this.exactFrame = interval[0];
			}
			else {
				this.exactFrame = interval[1];
			}
			// sequenceEnded is true on every update that reaches the end, including each wrap of a
			// loop. A sequence held at its end keeps reporting it, because its frame stays at the
			// end.
			this.sequenceEnded = true;
		}
		else {
			this.sequenceEnded = false;
		}
		this.frame = (int) this.exactFrame;
	}

	/**
	 * Poses each node from its object's tracks at the current frame, parents
	 * first, after the instance's own transformation.
	 */
	private void updateNodes() {
		// The instance's own transformation comes first, because nodes without a parent node hang
		// from it.
		recalculateTransformation();
		final MdxNode[] sortedNodes = this.sortedNodes;
		for (int i = 0; i < sortedNodes.length; i++) {
			final MdxNode node = sortedNodes[i];
			final GenericObject object = node.object;
			object.getTranslation(vectorHeap, this.sequence, this.frame, this.counter);
			node.localLocation.set(vectorHeap[0], vectorHeap[1], vectorHeap[2]);
			object.getRotation(quaternionHeap, this.sequence, this.frame, this.counter);
			node.localRotation.set(quaternionHeap[0], quaternionHeap[1], quaternionHeap[2], quaternionHeap[3]);
			object.getScale(vectorHeap, this.sequence, this.frame, this.counter);
			node.localScale.set(vectorHeap[0], vectorHeap[1], vectorHeap[2]);
			// Blending applies after the tracks are read, moving the pose from the captured one
			// toward the tracks': halfway through the blend time, part is 0.5.
			if (this.blendLeft > 0) {
				blend(node, 1 - (this.blendLeft / this.blendLength));
			}
			// i here is the node's position in sortedNodes, not its object index.
			if ((this.facePlayback != null) && this.facePlayback.drives(i)) {
				this.facePlayback.apply(i, node);
			}
			// The world transform must be up to date before look-at reads worldLocation.
			node.recalculateTransformation();
			// A target at the node's own world location is skipped, because a zero vector gives no
			// direction.
			if ((node == this.lookAtNode) && !blendVectorHeap.set(this.lookAtTarget).sub(node.worldLocation).isZero()) {
				// Its rotation in the world turns the model's forward (x) toward the point.
				blendRotationHeap.setFromCross(Vector3.X, blendVectorHeap.nor());
				if (node.dontInheritRotation) {
					node.localRotation.set(blendRotationHeap);
				}
				else {
					// For a node that inherits rotation, the parent's world rotation is undone so
					// that the node's world rotation comes out as the look rotation.
					node.localRotation.set(node.parent.worldRotation).conjugate().mul(blendRotationHeap);
				}
				// The transform is recalculated again so the new rotation reaches the world
				// matrix, and the children later in sortedNodes inherit it.
				node.recalculateTransformation();
			}
		}
	}

	/** The node's pose from its tracks, that part of the way from the pose that the blend started from. */
	private void blend(final MdxNode node, final float part) {
		final float[] from = this.blendPose;
		// The captured pose is indexed by object index, which matches the order setSequence
		// captured it in.
		final int at = node.object.index * 10;
		node.localLocation.set(blendVectorHeap.set(from[at], from[at + 1], from[at + 2]).lerp(node.localLocation, part));
		node.localRotation.set(blendRotationHeap.set(from[at + 3], from[at + 4], from[at + 5], from[at + 6])
				.slerp(node.localRotation, part));
		node.localScale.set(blendVectorHeap.set(from[at + 7], from[at + 8], from[at + 9]).lerp(node.localScale, part));
	}

	/**
	 * Reads the colors and alphas of the geosets, the alphas and textures of the layers and the
	 * texture animations at the frame.
	 */
	private void updateBatchData() {
		// getColor writes three floats, which are copied into four-float slots whose fourth value
		// is the geoset's alpha.
		final float[] color = new float[3];
		final List<Geoset> geosets = this.model.geosets;
		for (int i = 0; i < geosets.size(); i++) {
			final Geoset geoset = geosets.get(i);
			geoset.getColor(color, this);
			System.arraycopy(color, 0, this.geosetColors, i * 4, 3);
			this.geosetColors[(i * 4) + 3] = geoset.getAlpha(visibilityHeap, this);
		}
		final List<Layer> layers = this.model.layers;
		for (int i = 0; i < layers.size(); i++) {
			this.layerAlphas[i] = layers.get(i).getAlpha(visibilityHeap, this);
			this.layerTextures[i] = layers.get(i).getTextureId(textureHeap, this);
		}
		final List<TextureAnimation> animations = this.model.textureAnimations;
		for (int i = 0; i < animations.size(); i++) {
			// Four floats make room for the rotation; translation and scale use only the first
			// three.
			final float[] values = new float[4];
			animations.get(i).getTranslation(values, this);
			System.arraycopy(values, 0, this.textureAnimationValues, i * 10, 3);
			animations.get(i).getRotation(values, this);
			System.arraycopy(values, 0, this.textureAnimationValues, (i * 10) + 3, 4);
			animations.get(i).getScale(values, this);
			System.arraycopy(values, 0, this.textureAnimationValues, (i * 10) + 7, 3);
		}
	}

	/**
	 * The texture of the model's index as this instance shows it: a replaceable one stands for
	 * the instance's own texture of its id, or the team color or glow; null for none.
	 */
	public Texture getTexture(final int textureId) {
		final MdxModel model = this.model;
		if ((textureId < 0) || (textureId >= model.textures.size())) {
			return null;
		}
		final int replaceableId = model.replaceableIds.get(textureId);
		// A replaceable id of 0 marks an ordinary texture of the model.
		if (replaceableId != 0) {
			final Texture texture = this.replaceableTextures.get(replaceableId);
			if (texture != null) {
				return texture;
			}
			// Ids 1 and 2 fall back to the model's team textures for the instance's team color;
			// any other replaceable id without an override uses the model's own texture.
			if ((replaceableId == 1) || (replaceableId == 2)) {
				return model.getTeamTexture(replaceableId, this.teamColor);
			}
		}
		return model.textures.get(textureId);
	}

	/** The emitter of the model's object of that index, or null. */
	public MdxEmitter<MdxComplexInstance, ?, ?> getEmitter(final int objectIndex) {
		return (objectIndex >= 0) && (objectIndex < this.emitters.size()) ? this.emitters.get(objectIndex) : null;
	}

	/**
	 * Whether the instance is loaded and shown, and the model's extent, placed by the instance,
	 * reaches into the camera's view; a model without an extent always does.
	 */
	@Override
	public boolean isVisible(final Camera camera) {
		if (!this.loaded || this.hidden) {
			return false;
		}
		final Bounds bounds = this.model.bounds;
		// A radius of 0 or less means the model has no extent, and such a model always counts as
		// visible.
		if (bounds.r <= 0) {
			return true;
		}
		centerHeap.set(bounds.x, bounds.y, bounds.z).mul(this.worldMatrix);
		// The radius is scaled by the largest scale axis so the sphere still contains a stretched
		// model: radius 10 at scale (1, 3, 2) tests radius 30.
		final float scale = Math.max(Math.abs(this.worldScale.x), Math.max(Math.abs(this.worldScale.y), Math.abs(this.worldScale.z)));
		return camera.testSphere(centerHeap, bounds.r * scale);
	}

	/**
	 * Whether the ray meets the model's box, placed as the instance stands; where it enters goes
	 * to the intersection. A model without a box is never met.
	 */
	public boolean intersectRayBounds(final Ray ray, final Vector3 intersection) {
		final BoundingBox box = this.model.bounds.getBoundingBox();
		// The box is copied into boxHeap before it is transformed, so the model's own box stays
		// unchanged. The transformed box is axis-aligned again and may be larger than the model.
		return (box != null) && Intersector.intersectRayBounds(ray, boxHeap.set(box).mul(this.worldMatrix),
				intersection);
	}

	/**
	 * Whether the ray meets a triangle of the model's geosets in their rest pose, placed as the
	 * instance stands; the hit goes to the intersection. With visibleOnly, the geosets that the
	 * animation has faded out are passed over; with nearest, the hit nearest the ray's origin
	 * counts, else the first found.
	 */
	public boolean intersectRayWithCollision(final Ray ray, final Vector3 intersection, final boolean visibleOnly,
			final boolean nearest) {
		// The test runs in model space: the ray is moved by the inverse world matrix, so the
		// rest-pose vertices need no transform.
		rayHeap.set(ray).mul(inverseHeap.set(this.worldMatrix).inv());
		boolean hit = false;
		float nearestDistance = Float.MAX_VALUE;
		for (final Geoset geoset : this.model.geosets) {
			if (visibleOnly && (geoset.getAlpha(visibilityHeap, this) <= 0)) {
				continue;
			}
			final int[] faces = geoset.pickFaces;
			// Triangles are read three indices at a time, and one or two trailing indices are
			// ignored.
			for (int face = 0; (face + 2) < faces.length; face += 3) {
				for (int corner = 0; corner < 3; corner++) {
					final int vertex = faces[face + corner] * 3;
					triangleHeap[corner].set(geoset.pickVertices.get(vertex), geoset.pickVertices.get(vertex + 1),
							geoset.pickVertices.get(vertex + 2));
				}
				if (FixedIntersector.intersectRayTriangle(rayHeap, triangleHeap[0], triangleHeap[1], triangleHeap[2],
						hitHeap)) {
					// The hit is moved back into world space before it is measured, so distances
					// are taken from the caller's ray origin; the squared distance is enough for
					// ordering hits.
					final float distance = hitHeap.mul(this.worldMatrix).dst2(ray.origin);
					if (distance < nearestDistance) {
						nearestDistance = distance;
						intersection.set(hitHeap);
						hit = true;
					}
					// Without nearest, the first hit returns at once even when a later triangle is
					// closer.
					if (!nearest) {
						return true;
					}
				}
			}
		}
		return hit;
	}

	/**
	 * Adds the bones to the scene's bone texture, and notes the instance's distance from the
	 * camera.
	 */
	@Override
	public void prepareRender(final Scene scene) {
		// The bones are copied fresh and added to the scene's atlas, and the stamp taken now tells
		// later binds whether the atlas still holds them.
		fillBones();
		this.boneAtlas = scene.getBoneAtlas();
		this.boneBase = this.boneAtlas.add(this.boneData, this.boneData.length);
		this.boneStamp = this.boneAtlas.getStamp();
		this.depth = this.worldLocation.dst(scene.camera.location);
	}

	private void fillBones() {
		final MdxNode[] nodes = this.nodes;
		for (int i = 0; i < nodes.length; i++) {
			System.arraycopy(nodes[i].worldMatrix.val, 0, this.boneData, i * 16, 16);
		}
		// The instance's world matrix comes last, at index nodes.length, which is where vertices
		// without a bone point.
		System.arraycopy(this.worldMatrix.val, 0, this.boneData, nodes.length * 16, 16);
	}

	/** The scene's bone texture holding this frame's bones, or null when they are not in it. */
	public DataTexture packedBoneTexture() {
		// A stamp that differs from the one noted in prepareRender means the atlas has moved on
		// since then.
		return (this.boneAtlas != null) && (this.boneStamp == this.boneAtlas.getStamp()) ? this.boneAtlas.getTexture()
				: null;
	}

	/** The first texel of the bones in {@link #packedBoneTexture()}. */
	public float packedBoneBase() {
		return this.boneBase;
	}

	/**
	 * Binds the bones for the program: from the scene's bone texture, or else from a texture of
	 * the instance's own.
	 */
	public boolean bindBones(final ShaderProgram shader) {
		DataTexture texture = packedBoneTexture();
		float base = this.boneBase;
		// Without the atlas, the bones go to a one-row texture owned by the instance at four
		// floats a texel: 20 nodes plus the instance take 21*16/4 = 84 texels, starting at base 0.
		if (texture == null) {
			fillBones();
			final int width = this.boneData.length / 4;
			if (this.boneTexture == null) {
				this.boneTexture = new DataTexture(this.model.viewer.gl, 4, width, 1);
			}
			if (this.boneUpload == null) {
				this.boneUpload = BufferUtils.newFloatBuffer(this.boneData.length);
			}
			this.boneUpload.clear();
			// The buffer is cleared, filled and flipped on each bind, so the upload reads exactly
			// the bone data from position 0.
			this.boneUpload.put(this.boneData).flip();
			this.boneTexture.bindAndUpdate(this.boneUpload, width, 1);
			texture = this.boneTexture;
			base = 0;
		}
		texture.bind(BONE_UNIT);
		// Texture unit 0 is made active again after binding to unit 15, so later texture binds
		// land on unit 0.
		this.model.viewer.gl.glActiveTexture(GL20.GL_TEXTURE0);
		shader.setUniformi(shader.fetchUniformLocation("u_boneMap", false), BONE_UNIT);
		// The shader gets the reciprocals of the texture's width and height, so it can step
		// between texels.
		shader.setUniformf(shader.fetchUniformLocation("u_vectorSize", false), 1f / texture.getWidth());
		shader.setUniformf(shader.fetchUniformLocation("u_rowSize", false), 1f / texture.getHeight());
		shader.setUniformf(shader.fetchUniformLocation("u_boneBase", false), base);
		return true;
	}

	@Override
	public void renderOpaque() {
		// Reads the scene's camera, so this needs the instance to be in a scene.
		for (final GenericGroup group : this.model.opaqueGroups) {
			group.render(this, this.scene.camera.viewProjectionMatrix);
		}
	}

	@Override
	public void renderTranslucent() {
		for (final GenericGroup group : this.model.translucentGroups) {
			group.render(this, this.scene.camera.viewProjectionMatrix);
		}
	}
}
