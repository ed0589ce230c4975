/*
 * Wraps a model instance with a plan of primary animation tags, a set of secondary tags, and a
 * queue of named animations from scripts. playNextAnimation is the one step that advances. It
 * drains the script queue first, then walks the tag list, skipping entries the model has no
 * sequence for. The viewer calls updateAnimations every frame. That call moves an effect that
 * follows a widget, decides whether the current sequence has ended, and hands on to
 * playNextAnimation. When nothing is left and killWhenDone is set, the effect detaches and reports
 * true. Script calls change the tags, position, time, rotation and scale; the scale is kept as a
 * uniform script scale times a per-axis matrix scale. holdUntilDestroyed, release and isLasting
 * decide which effects stay in the world and which a save keeps.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.badlogic.gdx.math.Quaternion;
import com.normerel.interpreter.ast.util.AllocatedHandle;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.Sequence;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CWidget;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.SimulationRenderComponentModel;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.List;

/**
 * A spell or special effect model in the world, at a point or following a widget. It plays its
 * queue of animations one after another; once the queue is done it leaves the world if it is to be
 * killed when done, else it rests on its last animation. A script's effect is held until the script
 * destroys it, and only such an effect is kept by a save.
 */
public class RenderSpellEffect extends AllocatedHandle
		implements RenderEffect, ScriptEffect, SimulationRenderComponentModel {
	/**
	 * These are ready-made tag lists for setAnimations. Entries that the model has no sequence for
	 * are skipped.
	 */
	public static final PrimaryTag[] BIRTH_STAND_DEATH = { PrimaryTag.BIRTH, PrimaryTag.STAND, PrimaryTag.DEATH };
	public static final PrimaryTag[] STAND_ONLY = { PrimaryTag.STAND };
	public static final PrimaryTag[] DEATH_ONLY = { PrimaryTag.DEATH };
	public static final PrimaryTag[] STAND_THEN_DEATH = { PrimaryTag.STAND, PrimaryTag.DEATH };
	/**
	 * libGDX's setEulerAngles takes degrees, so the radians stored here are multiplied by this.
	 */
	private static final float DEGREES_PER_RADIAN = 57.29578f;
	private final MdxComplexInstance modelInstance;
	private final War3MapViewer viewer;
	private final EnumSet<SecondaryTag> tags;
	private final String modelName;
	private final CWidget widget;
	private final List<String> attachPoints;
	/**
	 * The place where the effect was made, fixed at construction, unlike the getPlaced getters.
	 */
	private final float pointX;
	private final float pointY;
	private PrimaryTag[] animations;
	/**
	 * This is the index into animations of the one playing, or -1 before the first.
	 */
	private int animationIndex;
	/**
	 * true until holdUntilDestroyed or setKillWhenDone clears it. setAnimations sets it again on
	 * every call.
	 */
	private boolean killWhenDone = true;
	/**
	 * Once held, release refuses to take the effect out.
	 */
	private boolean held;
	private boolean removed;
	/** The height of the effect: absolute at a point, above the widget's place when it follows one. */
	private float localZ;
	/**
	 * These angles are in radians and turned into the instance's rotation by applyRotation.
	 */
	private float yaw;
	private float pitch;
	private float roll;
	/**
	 * The product of every setScriptMatrixScale factor on each axis since the last reset.
	 */
	private final float[] matrixScale = { 1, 1, 1 };
	/** The uniform scale that a script set, under the matrix scale. */
	private float scriptScale;
	/** The animations that a script queued after the one that plays, by name. */
	private final ArrayDeque<String> scriptQueue = new ArrayDeque<>();
	private Object savedForm;

	/**
	 * An effect of an instance that its creator placed; it is not kept by a save, since it has no
	 * model name to be made again from.
	 */
	public RenderSpellEffect(final MdxComplexInstance modelInstance, final War3MapViewer viewer, final float yaw,
			final PrimaryTag[] animations, final EnumSet<SecondaryTag> tags) {
		this(modelInstance, viewer, yaw, animations, tags, null, null, null);
	}

	/**
	 * An effect of the model named, at the instance's place, or following the widget when there is
	 * one (then on its attachment points).
	 */
	public RenderSpellEffect(final MdxComplexInstance modelInstance, final War3MapViewer viewer, final float yaw,
			final PrimaryTag[] animations, final EnumSet<SecondaryTag> tags, final String modelName,
			final CWidget widget, final List<String> attachPoints) {
		this.modelInstance = modelInstance;
		this.viewer = viewer;
		// The effect's own words: a script adds and takes sub-animations of it.
		this.tags = EnumSet.copyOf(tags);
		this.modelName = modelName;
		this.scriptScale = modelInstance.localScale.x;
		this.widget = widget;
		this.attachPoints = attachPoints;
		this.pointX = modelInstance.localLocation.x;
		this.pointY = modelInstance.localLocation.y;
		// At a point, the height is the instance's absolute z. On a widget, it starts at 0, so the
		// effect sits at the widget's own height.
		this.localZ = widget == null ? modelInstance.localLocation.z : 0;
		if (widget != null) {
			// The effect is placed on the widget before rotation and animation are applied.
			followWidget();
		}
		this.yaw = yaw;
		applyRotation();
		modelInstance.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
		// New effects start set to leave when done; holdUntilDestroyed, called after construction,
		// turns that off.
		setAnimations(animations, true);
	}

	public MdxComplexInstance getModelInstance() {
		return this.modelInstance;
	}

	public String getModelName() {
		return this.modelName;
	}

	/** The widget the effect follows, or null for an effect at a point. */
	public CWidget getWidget() {
		return this.widget;
	}

	/** The attachment point words of an effect on a widget, or null. */
	public List<String> getAttachPoints() {
		return this.attachPoints;
	}

	/** Where the effect was made. */
	public float getPointX() {
		return this.pointX;
	}

	public float getPointY() {
		return this.pointY;
	}

	/** Where the effect stands now, after the moves of scripts. */
	public float getPlacedX() {
		return this.modelInstance.localLocation.x;
	}

	public float getPlacedY() {
		return this.modelInstance.localLocation.y;
	}

	/** The height of the effect: absolute at a point, above the widget's place when it follows one. */
	public float getLocalZ() {
		return this.localZ;
	}

	/** Facing, in radians. */
	public float getYaw() {
		return this.yaw;
	}

	public float getScriptPitch() {
		return this.pitch;
	}

	public float getScriptRoll() {
		return this.roll;
	}

	public float getSavedScaleX() {
		return this.matrixScale[0];
	}

	public float getSavedScaleY() {
		return this.matrixScale[1];
	}

	public float getSavedScaleZ() {
		return this.matrixScale[2];
	}

	public Object getSavedForm() {
		return this.savedForm;
	}

	public void setSavedForm(final Object savedForm) {
		this.savedForm = savedForm;
	}

	/** Keeps the effect in the world until it is destroyed: a script's effect. */
	public RenderSpellEffect holdUntilDestroyed() {
		this.held = true;
		// Clearing killWhenDone keeps the effect when its animations run out. A later remove call
		// sets it again, since remove goes through setAnimations.
		this.killWhenDone = false;
		return this;
	}

	/** Held by a script and not yet destroyed: the effects that a save keeps. */
	public boolean isLasting() {
		// For example, after remove on a held effect, killWhenDone is true again. isLasting is
		// then false even while the death animation still plays.
		return this.held && !this.killWhenDone && !this.removed;
	}

	/**
	 * Plays the animations from the first; the effect leaves the world after the last one when it is
	 * to be killed when done.
	 */
	public void setAnimations(final PrimaryTag[] animations, final boolean killWhenDone) {
		this.animations = animations;
		this.killWhenDone = killWhenDone;
		// Starting at -1 makes the first playNextAnimation begin at index 0.
		this.animationIndex = -1;
		playNextAnimation();
	}

	/**
	 * Plays the next animation of the queue that the model has, a script's first; false once the
	 * queue is done.
	 */
	private boolean playNextAnimation() {
		// Queued names are tried first, in order. A name the model has no sequence for is dropped
		// and the next one is tried.
		while (!this.scriptQueue.isEmpty()) {
			if (playNamed(this.scriptQueue.poll())) {
				return true;
			}
		}
		final List<Sequence> sequences = this.modelInstance.model.getSequences();
		// Tags without a sequence are skipped. For example, BIRTH_STAND_DEATH on a model without
		// birth starts straight on stand.
		while ((this.animationIndex + 1) < this.animations.length) {
			this.animationIndex++;
			final IndexedSequence sequence = SequenceUtils.selectSequence(this.animations[this.animationIndex],
					this.tags, sequences, true);
			if (sequence != null) {
				this.modelInstance.setSequence(sequence.index);
				return true;
			}
		}
		// Both sources are exhausted. The index stays at the end, so later calls keep returning
		// false until setAnimations resets it.
		return false;
	}

	@Override
	public boolean updateAnimations(final War3MapViewer viewer, final float deltaTime) {
		if (this.removed) {
			return true;
		}
		if (this.widget != null) {
			followWidget();
		}
		final int sequenceIndex = this.modelInstance.sequence;
		final List<Sequence> sequences = this.modelInstance.model.getSequences();
		// A looping sequence plays on while the effect is to stay, until the end of a round when a
		// script queued another; one that ran out, or none, hands on to the next animation.
		final boolean ended = (sequenceIndex < 0) || (sequenceIndex >= sequences.size())
				|| (this.modelInstance.sequenceEnded && (this.killWhenDone || !this.scriptQueue.isEmpty()
						|| ((sequences.get(sequenceIndex).getFlags() & 1) != 0)));
		// With nothing left and killWhenDone off, the effect stays on its last sequence. The check
		// repeats harmlessly on later frames.
		if (ended && !playNextAnimation() && this.killWhenDone) {
			removeWithoutDeath();
			return true;
		}
		return false;
	}

	/**
	 * Plays the animation that a script names ("stand", "attack slam"), with the effect's
	 * sub-animations; what the script queued before is dropped, and the effect stays on it after.
	 */
	public void playScriptAnimation(final String name) {
		// The script queue and the tag list are both emptied, so nothing follows the named
		// animation. Whether the effect then stays depends on killWhenDone, which this leaves
		// unchanged.
		this.scriptQueue.clear();
		this.animations = new PrimaryTag[0];
		this.animationIndex = -1;
		// For a name the model lacks, the current sequence keeps playing.
		playNamed(name);
	}

	/** Plays the animation that a script names after those that play and were queued before it. */
	public void queueScriptAnimation(final String name) {
		final int sequence = this.modelInstance.sequence;
		// Playing means a valid sequence index that has not yet ended.
		final boolean playing = (sequence >= 0) && (sequence < this.modelInstance.model.getSequences().size())
				&& !this.modelInstance.sequenceEnded;
		// Once anything is queued, new names are appended even if nothing plays now, which keeps
		// them in order.
		if (playing || !this.scriptQueue.isEmpty()) {
			this.scriptQueue.add(name);
		}
		else {
			playScriptAnimation(name);
		}
	}

	/** The sequence of the name's words, or of the name itself; whether the model has one. */
	private boolean playNamed(final String name) {
		final List<Sequence> sequences = this.modelInstance.model.getSequences();
		final EnumSet<PrimaryTag> primary = EnumSet.noneOf(PrimaryTag.class);
		// The effect's own tags are copied, so the name's secondary words add to them only for
		// this choice.
		final EnumSet<SecondaryTag> secondary = EnumSet.copyOf(this.tags);
		Sequence.populateTags(primary, secondary, name);
		IndexedSequence sequence = SequenceUtils.selectSequence(Sequence.any(primary), secondary, sequences, true);
		if (sequence == null) {
			// When the tag-based choice finds nothing, the full name is matched against sequence
			// names, picking at random among matches.
			sequence = SequenceUtils.selectSequenceByName(name, sequences, true, Math::random);
		}
		if (sequence == null) {
			return false;
		}
		this.modelInstance.setSequence(sequence.index);
		return true;
	}

	/** A sub-animation word that the effect's animations are chosen with from now on. */
	public void addScriptSubAnimation(final SecondaryTag tag) {
		this.tags.add(tag);
	}

	public void removeScriptSubAnimation(final SecondaryTag tag) {
		this.tags.remove(tag);
	}

	public void clearScriptSubAnimations() {
		this.tags.clear();
	}

	private void followWidget() {
		// The render peer's drawn position is preferred. Without a peer, the simulation widget's x
		// and y are used with the ground height there, or 0 when there is no terrain.
		final RenderWidget peer = this.viewer.getRenderPeer(this.widget);
		if (peer != null) {
			this.modelInstance.setLocation(peer.getX(), peer.getY(), peer.getZ() + this.localZ);
		}
		else {
			final float x = this.widget.getX();
			final float y = this.widget.getY();
			final float ground = this.viewer.terrain == null ? 0 : this.viewer.terrain.getGroundHeight(x, y);
			this.modelInstance.setLocation(x, y, ground + this.localZ);
		}
	}

	@Override
	public RenderSpellEffect getLiveEffect() {
		// Once removed, the effect is no longer handed out as live.
		return this.removed ? null : this;
	}

	@Override
	public void removeWithoutDeath() {
		this.removed = true;
		// The instance is detached at once, with no death animation. The next updateAnimations
		// then returns true.
		this.modelInstance.detach();
	}

	/**
	 * Takes the effect out of the world at once, unless a script holds it; whether it left.
	 */
	public boolean release() {
		if (this.held) {
			return false;
		}
		removeWithoutDeath();
		return true;
	}

	@Override
	public void setKillWhenDone(final boolean killWhenDone) {
		this.killWhenDone = killWhenDone;
	}

	/** Plays the death animation and leaves the world after it. */
	@Override
	public void remove() {
		// Death plays, and killWhenDone is set even for a held effect. If the model has no death
		// sequence, the effect leaves once its current sequence ends.
		setAnimations(DEATH_ONLY, true);
	}

	@Override
	public void setHeight(final float height) {
		// On a widget, the height is an offset above the widget. At a point, it is the absolute z.
		this.localZ = height;
		if (this.widget != null) {
			followWidget();
		}
		else {
			this.modelInstance.setLocation(this.modelInstance.localLocation.x, this.modelInstance.localLocation.y,
					height);
		}
	}

	/** Where the effect stands now: its place and its absolute height. */
	public float getX() {
		return this.modelInstance.localLocation.x;
	}

	public float getY() {
		return this.modelInstance.localLocation.y;
	}

	public float getZ() {
		return this.modelInstance.localLocation.z;
	}

	/**
	 * Moves the effect as a script asks: a null coordinate stays as it is; with aboveGround the
	 * height counts from the ground at the effect's new place.
	 */
	public void setScriptPosition(final Float x, final Float y, final Float z, final boolean aboveGround) {
		final float newX = x == null ? getX() : x;
		final float newY = y == null ? getY() : y;
		float newZ = z == null ? getZ() : z;
		// The ground is added only when a new z is given. For example, a z of 50 with aboveGround,
		// over ground at 120, gives 170.
		if ((z != null) && aboveGround && (this.viewer.terrain != null)) {
			newZ += this.viewer.terrain.getGroundHeight(newX, newY);
		}
		// localZ takes the absolute height. For an effect on a widget, the next update adds this
		// to the widget's own height.
		this.localZ = newZ;
		this.modelInstance.setLocation(newX, newY, newZ);
	}

	/** Sets the time in seconds within the animation that plays. */
	public void setScriptTime(final float seconds) {
		final int sequence = this.modelInstance.sequence;
		if ((sequence >= 0) && (sequence < this.modelInstance.model.getSequences().size())) {
			// Frames are in milliseconds from the sequence's interval start. For example, an
			// interval starting at 3000 and 1.5 seconds give frame 4500; the cast drops any
			// fraction.
			this.modelInstance.setFrame(
					(int) (this.modelInstance.model.getSequences().get(sequence).getInterval()[0] + (seconds * 1000)));
		}
	}

	/** Turns the effect: yaw about the vertical, then pitch and roll, in radians. */
	public void setScriptOrientation(final float yaw, final float pitch, final float roll) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		applyRotation();
	}

	/** The uniform scale that a script gives the effect, under its matrix scale. */
	public void setScriptScale(final float scale) {
		this.scriptScale = scale;
		// The local scale is the script scale times the matrix scale on each axis. For example, a
		// script scale of 2 with a matrix scale of (1, 1, 3) gives (2, 2, 6).
		this.modelInstance.localScale.set(scale * this.matrixScale[0], scale * this.matrixScale[1],
				scale * this.matrixScale[2]);
		// localScale is written directly, so the transformation must be recomputed for the change
		// to show.
		this.modelInstance.recalculateTransformation();
	}

	public float getScriptScale() {
		return this.scriptScale;
	}

	/** Undoes what the script's matrix did: its scale on each axis and its turns. */
	public void resetScriptMatrix() {
		this.matrixScale[0] = this.matrixScale[1] = this.matrixScale[2] = 1;
		// The facing given at construction is zeroed too.
		this.yaw = this.pitch = this.roll = 0;
		applyRotation();
		setScriptScale(this.scriptScale);
	}

	/** Scales the effect on each axis, on top of the scale it has. */
	public void setScriptMatrixScale(final float x, final float y, final float z) {
		// The factors multiply, so two calls with 2 leave the axis at 4. The instance's scale is
		// multiplied the same way to stay equal to the script scale times the matrix scale.
		this.matrixScale[0] *= x;
		this.matrixScale[1] *= y;
		this.matrixScale[2] *= z;
		this.modelInstance.localScale.scl(x, y, z);
		this.modelInstance.recalculateTransformation();
	}

	private void applyRotation() {
		// libGDX takes rotations about y, then x, then z. Passing pitch, roll and yaw puts the
		// effect's yaw on z, which is the vertical here.
		this.modelInstance.setLocalRotation(new Quaternion().setEulerAngles(this.pitch * DEGREES_PER_RADIAN,
				this.roll * DEGREES_PER_RADIAN, this.yaw * DEGREES_PER_RADIAN));
	}
}
