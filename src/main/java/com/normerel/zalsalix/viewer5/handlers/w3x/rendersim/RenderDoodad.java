/*
 * Builds a model instance for a doodad row. It places the instance at its location, turns it about
 * the vertical axis, scales it, decides whether it casts a scene shadow, adds it to the world
 * scene when there is one, and plays a random stand. The public constructor and createLazy differ
 * only in whether the instance is set to lazy load. Subclasses such as RenderDestructable reuse
 * the protected constructor and the playAnimation overloads. Name-based playback keeps the current
 * sequence when the model has none of that name.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import java.util.Collections;

import com.badlogic.gdx.math.Quaternion;
import com.normerel.zalsalix.units.GameObject;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * A doodad of the map as the world shows it: an instance of its type's model at its place, turned
 * by its angle, scaled, playing its stand.
 */
public class RenderDoodad {
	/**
	 * One quaternion is shared by every doodad and set anew right before each use in the
	 * constructor.
	 */
	private static final Quaternion TURN = new Quaternion();
	public final MdxComplexInstance instance;
	protected final GameObject row;
	protected final float[] location;
	protected final float angle;
	protected final int variation;

	public RenderDoodad(final War3MapViewer viewer, final MdxModel model, final GameObject row,
			final float[] location, final float[] scale, final float angle, final float maxPitch, final float maxRoll,
			final float defScale, final int variation) {
		// The public path always loads eagerly. The pitch, roll and default scale arguments are
		// not passed on.
		this(viewer, model, row, location, scale, angle, variation, false);
	}

	protected RenderDoodad(final War3MapViewer viewer, final MdxModel model, final GameObject row,
			final float[] location, final float[] scale, final float angle, final int variation, final boolean lazy) {
		this.row = row;
		this.location = location;
		this.angle = angle;
		this.variation = variation;
		this.instance = (MdxComplexInstance) model.addInstance();
		// Lazy load is set before the instance is placed and added to a scene.
		if (lazy) {
			this.instance.setLazyLoad();
		}
		this.instance.setLocation(location[0], location[1], location[2]);
		// The rotation is about the z axis, which is the vertical here, by the angle in radians.
		this.instance.setLocalRotation(TURN.setFromAxisRad(0, 0, 1, angle));
		this.instance.setScale(scale);
		// Scenery tall enough casts a shadow of its model when scene shadows are on.
		this.instance.sceneryShadow = viewer.getDynamicShadowManager().castsSceneShadow(model, scale[2]);
		// Without a world scene, the instance is in no scene.
		if (viewer.worldScene != null) {
			this.instance.setScene(viewer.worldScene);
		}
		// Stand is played last, once the instance is fully placed. Subclasses may replace it right
		// after.
		playAnimation(PrimaryTag.STAND);
	}

	/**
	 * A doodad whose instance loads its model's parts only once its scene shows it, as a map of
	 * many doodads makes them.
	 */
	public static RenderDoodad createLazy(final War3MapViewer viewer, final MdxModel model, final GameObject row,
			final float[] location, final float[] scale, final float angle, final float maxPitch, final float maxRoll,
			final float defScale, final int variation) {
		return new RenderDoodad(viewer, model, row, location, scale, angle, variation, true);
	}

	/** The doodad's animation runs on only while its instance is loaded in its scene. */
	public void enableLazyClock() {
		this.instance.setLazyLoad();
	}

	/** Whether the doodad is of the type of the id. */
	public boolean isOfType(final String id) {
		return this.row.getId().equals(id);
	}

	public String getId() {
		return this.row.getId();
	}

	public float[] getLocation() {
		return this.location;
	}

	public float getX() {
		return this.location[0];
	}

	public float getY() {
		return this.location[1];
	}

	public float getZ() {
		return this.location[2];
	}

	public float getAngle() {
		return this.angle;
	}

	/** Plays the sequence of that name. */
	public void playAnimation(final String animationName) {
		// The sequence is chosen at random among those of that name, using Math::random. A null
		// result leaves the current sequence playing.
		final IndexedSequence sequence = SequenceUtils.selectSequenceByName(animationName,
				this.instance.model.getSequences(), true, Math::random);
		if (sequence != null) {
			this.instance.setSequence(sequence.index);
		}
	}

	/** Plays the sequence of that name: with random, any of those of the name, else the first. */
	public void playAnimation(final String animationName, final boolean random) {
		final IndexedSequence sequence = SequenceUtils.selectSequenceByName(animationName,
				this.instance.model.getSequences(), random, Math::random);
		if (sequence != null) {
			this.instance.setSequence(sequence.index);
		}
	}

	protected void playAnimation(final PrimaryTag tag) {
		// The result is ignored, so a model without a sequence for the tag keeps whatever it was
		// playing.
		SequenceUtils.randomSequence(this.instance, tag, Collections.emptySet(), true);
	}

	public void setPlayerColor(final int playerColor) {
		this.instance.setTeamColor(playerColor);
	}
}
