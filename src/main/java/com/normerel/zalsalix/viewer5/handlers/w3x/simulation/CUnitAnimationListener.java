/*
 * Carries animation requests from the simulation to a drawn unit: playing one by tag with extra
 * words, speed and rarity choice, stopping, changing the words that later animations take, and
 * replaying the current one with those words. The tag methods report whether the set changed, so a
 * caller can skip work when nothing did.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation;

import java.util.EnumSet;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.PrimaryTag;
import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens.SecondaryTag;

/**
 * Through this the simulation tells the unit as drawn which animation to play. The renderer
 * implements it; until it does, a unit holds {@link #DO_NOTHING}.
 */
public interface CUnitAnimationListener {
	/**
	 * @param force
	 *            whether to restart the animation even when it already plays
	 * @param speedRatio
	 *            how fast to play it, 1 for its own speed
	 * @param allowRarityVariations
	 *            whether a rarer variation of the animation may play
	 */
	void playAnimation(boolean force, PrimaryTag animationName, EnumSet<SecondaryTag> secondaryAnimationTags,
			float speedRatio, boolean allowRarityVariations);

	/** The unit has stopped: it goes back to standing. */
	void playStopAnimation();

	/** The unit's animations take the word from now on (as an upgrade's); whether it was new. */
	boolean addSecondaryTag(SecondaryTag tag);

	/** The unit's animations no longer take the word; whether they did. */
	boolean removeSecondaryTag(SecondaryTag tag);

	/** Plays the current animation again, with the words the unit's animations take now. */
	void forceResetCurrentAnimation();

	/**
	 * One shared instance with no state, so any number of units can hold it at once; every call is
	 * dropped.
	 */
	CUnitAnimationListener DO_NOTHING = new CUnitAnimationListener() {
		@Override
		public void playAnimation(final boolean force, final PrimaryTag animationName,
				final EnumSet<SecondaryTag> secondaryAnimationTags, final float speedRatio,
				final boolean allowRarityVariations) {
		}

		@Override
		public void playStopAnimation() {
		}

		@Override
		public boolean addSecondaryTag(final SecondaryTag tag) {
			// False, as it holds no words: to a caller, adding never changes anything.
			return false;
		}

		@Override
		public boolean removeSecondaryTag(final SecondaryTag tag) {
			// Likewise false: there was never a word to take off.
			return false;
		}

		@Override
		public void forceResetCurrentAnimation() {
		}
	};
}
