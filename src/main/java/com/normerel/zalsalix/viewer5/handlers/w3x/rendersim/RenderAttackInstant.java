/*
 * Places a model instance turned about the vertical axis and plays one non-looping sequence. Death
 * is preferred, and birth is the fallback. The viewer calls updateAnimations each frame, and the
 * effect detaches once that sequence has ended or when none could be chosen.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.badlogic.gdx.math.Quaternion;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;

/**
 * Art that plays once where it stands, turned to an angle: an instant attack's impact or a unit's
 * death explosion. It plays its death (or birth) and leaves when that ends.
 */
public class RenderAttackInstant implements RenderEffect {
	private final MdxComplexInstance instance;

	public RenderAttackInstant(final MdxComplexInstance instance, final War3MapViewer viewer, final float angle) {
		this.instance = instance;
		// The rotation is about the z axis, which is the vertical here, by the angle in radians.
		instance.setLocalRotation(new Quaternion().setFromAxisRad(0, 0, 1, angle));
		// With no looping, sequenceEnded turns true after one play, and updateAnimations waits for
		// exactly that.
		instance.setSequenceLoopMode(SequenceLoopMode.NEVER_LOOP);
		// randomSequence returns null when the model has no death sequence, so birth is tried in
		// its place.
		if (SequenceUtils.randomSequence(instance, PrimaryTag.DEATH, SequenceUtils.EMPTY, true) == null) {
			SequenceUtils.randomBirthSequence(instance);
		}
	}

	@Override
	public boolean updateAnimations(final War3MapViewer viewer, final float deltaTime) {
		// A sequence of -1 means neither death nor birth was found, so the effect leaves on its
		// first update instead of lingering with nothing to play.
		if (this.instance.sequenceEnded || (this.instance.sequence == -1)) {
			this.instance.detach();
			return true;
		}
		return false;
	}
}
