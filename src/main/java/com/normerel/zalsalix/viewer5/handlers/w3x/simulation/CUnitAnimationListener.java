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

	CUnitAnimationListener DO_NOTHING = new CUnitAnimationListener() {
		@Override
		public void playAnimation(final boolean force, final PrimaryTag animationName,
				final EnumSet<SecondaryTag> secondaryAnimationTags, final float speedRatio,
				final boolean allowRarityVariations) {
		}

		@Override
		public void playStopAnimation() {
		}
	};
}
