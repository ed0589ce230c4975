package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.viewer5.Bounds;
import com.normerel.zalsalix.viewer5.ModelInstance;
import com.normerel.zalsalix.viewer5.Scene;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance of an MDX model: it plays one sequence at a time, poses its
 * nodes from the model's tracks at the current frame, shows the models of its
 * attachment points, and runs its ribbon emitters and event objects.
 */
public class MdxComplexInstance extends ModelInstance {
	private static final float[] vectorHeap = new float[3];
	private static final float[] quaternionHeap = new float[4];
	private static final float[] visibilityHeap = new float[1];

	public final MdxModel model;
	/**
	 * One node per generic object of the model, by object index.
	 */
	public MdxNode[] nodes = new MdxNode[0];
	/**
	 * The same nodes, parents before their children.
	 */
	public MdxNode[] sortedNodes = new MdxNode[0];
	public final List<AttachmentInstance> attachments = new ArrayList<>();
	public final List<MdxEmitter<MdxComplexInstance, ?, ?>> particleEmitters = new ArrayList<>();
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
	private float animationSpeed = 1;
	private double exactFrame;
	private double exactCounter;
	private boolean hidden;
	private boolean loaded;
	private FaceFxPlayback facePlayback;

	public MdxComplexInstance(final MdxModel model) {
		super(model);
		this.model = model;
	}

	@Override
	public void load() {
		final List<GenericObject> objects = this.model.genericObjects;
		this.nodes = new MdxNode[objects.size()];
		for (int i = 0; i < this.nodes.length; i++) {
			this.nodes[i] = new MdxNode(objects.get(i));
		}
		final List<GenericObject> sorted = this.model.sortedGenericObjects;
		this.sortedNodes = new MdxNode[sorted.size()];
		for (int i = 0; i < this.sortedNodes.length; i++) {
			final MdxNode node = this.nodes[sorted.get(i).index];
			final GenericObject parent = this.model.getObjectById(node.object.parentId);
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
		this.loaded = true;
		if ((this.sequence != -1) && (this.sequence < this.model.getSequences().size())) {
			setSequence(this.sequence);
		}
		updateNodes();
	}

	/**
	 * Plays the sequence from its start; an index out of the model's sequences
	 * plays none.
	 */
	public void setSequence(final int id) {
		this.sequence = id;
		this.sequenceEnded = false;
		if (!this.model.ok) {
			return;
		}
		if ((id < 0) || (id >= this.model.getSequences().size())) {
			this.sequence = -1;
			this.frame = 0;
			this.exactFrame = 0;
			return;
		}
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
		final double frameTime = dt * 1000.0 * this.animationSpeed;
		this.exactCounter += frameTime;
		this.counter = (int) this.exactCounter;
		updateAnimations(frameTime);
		if ((this.facePlayback != null) && this.facePlayback.advance(dt)) {
			this.facePlayback = null;
		}
		updateNodes();
		if (this.scene != null) {
			for (final AttachmentInstance attachment : this.attachments) {
				attachment.update(dt, !this.hidden);
			}
			for (final MdxEmitter<MdxComplexInstance, ?, ?> emitter : this.particleEmitters) {
				updateEmitter(emitter, dt);
			}
			for (final MdxEmitter<MdxComplexInstance, ?, ?> emitter : this.eventObjectEmitters) {
				updateEmitter(emitter, dt);
			}
		}
	}

	/**
	 * An emitter emits while the instance is shown and its object visible at
	 * the frame.
	 */
	private void updateEmitter(final MdxEmitter<MdxComplexInstance, ?, ?> emitter, final float dt) {
		emitter.emitterObject.getVisibility(visibilityHeap, this.sequence, this.frame, this.counter);
		emitter.update(dt, !this.hidden && (visibilityHeap[0] > 0));
	}

	private void updateAnimations(final double frameTime) {
		final List<Sequence> sequences = this.model.getSequences();
		if ((this.sequence < 0) || (this.sequence >= sequences.size())) {
			return;
		}
		final Sequence sequence = sequences.get(this.sequence);
		final long[] interval = sequence.getInterval();
		this.exactFrame += frameTime;
		if (this.exactFrame >= interval[1]) {
			final boolean loops = (this.sequenceLoopMode == SequenceLoopMode.ALWAYS_LOOP)
					|| ((this.sequenceLoopMode == SequenceLoopMode.MODEL_LOOP) && ((sequence.getFlags() & 1) == 0));
			final long length = interval[1] - interval[0];
			if (loops && (length > 0)) {
				this.exactFrame = interval[0] + ((this.exactFrame - interval[1]) % length);
			}
			else if (loops) {
				this.exactFrame = interval[0];
			}
			else {
				this.exactFrame = interval[1];
			}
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
			if ((this.facePlayback != null) && this.facePlayback.drives(i)) {
				this.facePlayback.apply(i, node);
			}
			node.recalculateTransformation();
		}
	}
}
