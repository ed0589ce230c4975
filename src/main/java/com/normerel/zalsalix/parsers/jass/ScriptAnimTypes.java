package com.normerel.zalsalix.parsers.jass;

import com.normerel.zalsalix.viewer5.handlers.w3x.AnimationTokens;

/**
 * Maps the numeric animation type codes a map script uses to animation names
 * and secondary tags.
 */
final class ScriptAnimTypes {
	private ScriptAnimTypes() {
	}

	/**
	 * ANIM_NAMES fills codes 0 to 10, so sub-animation codes start directly after them.
	 */
	private static final int FIRST_SUB_ANIM = 11;

	// indexed by primary animation type code, starting at 0
	private static final String[] ANIM_NAMES = new String[] { "birth", "death", "decay", "dissipate", "stand", "walk",
			"attack", "morph", "sleep", "spell", "portrait", };

	// indexed by type code minus FIRST_SUB_ANIM
	private static final AnimationTokens.SecondaryTag[] SUB_ANIMS = new AnimationTokens.SecondaryTag[] {
			null, AnimationTokens.SecondaryTag.ALTERNATEEX, AnimationTokens.SecondaryTag.LOOPING,
			AnimationTokens.SecondaryTag.SLAM, AnimationTokens.SecondaryTag.THROW, AnimationTokens.SecondaryTag.SPIKED,
			AnimationTokens.SecondaryTag.FAST, AnimationTokens.SecondaryTag.SPIN, AnimationTokens.SecondaryTag.READY,
			AnimationTokens.SecondaryTag.CHANNEL, AnimationTokens.SecondaryTag.DEFEND,
			AnimationTokens.SecondaryTag.VICTORY, AnimationTokens.SecondaryTag.TURN, AnimationTokens.SecondaryTag.LEFT,
			AnimationTokens.SecondaryTag.RIGHT, AnimationTokens.SecondaryTag.FIRE, AnimationTokens.SecondaryTag.FLESH,
			AnimationTokens.SecondaryTag.HIT, AnimationTokens.SecondaryTag.WOUNDED, AnimationTokens.SecondaryTag.LIGHT,
			AnimationTokens.SecondaryTag.MODERATE, AnimationTokens.SecondaryTag.SEVERE,
			AnimationTokens.SecondaryTag.CRITICAL, AnimationTokens.SecondaryTag.COMPLETE,
			AnimationTokens.SecondaryTag.GOLD, AnimationTokens.SecondaryTag.LUMBER, AnimationTokens.SecondaryTag.WORK,
			AnimationTokens.SecondaryTag.TALK, AnimationTokens.SecondaryTag.FIRST, AnimationTokens.SecondaryTag.SECOND,
			AnimationTokens.SecondaryTag.THIRD, AnimationTokens.SecondaryTag.FOURTH,
			AnimationTokens.SecondaryTag.FIFTH, AnimationTokens.SecondaryTag.ONE, AnimationTokens.SecondaryTag.TWO,
			AnimationTokens.SecondaryTag.THREE, AnimationTokens.SecondaryTag.FOUR, AnimationTokens.SecondaryTag.FIVE,
			AnimationTokens.SecondaryTag.SMALL, AnimationTokens.SecondaryTag.MEDIUM, AnimationTokens.SecondaryTag.LARGE,
			AnimationTokens.SecondaryTag.UPGRADE, AnimationTokens.SecondaryTag.DRAIN, AnimationTokens.SecondaryTag.FILL,
			AnimationTokens.SecondaryTag.CHAIN, AnimationTokens.SecondaryTag.EATTREE, AnimationTokens.SecondaryTag.PUKE,
			AnimationTokens.SecondaryTag.FLAIL, AnimationTokens.SecondaryTag.OFF, AnimationTokens.SecondaryTag.SWIM,
			null, null,
	};

	// primary animation name for a type code, or null when out of range
	public static String animName(final int type) {
		return type >= 0 && type < ANIM_NAMES.length ? ANIM_NAMES[type] : null;
	}

	// secondary tag for a sub-animation type code, or null when out of range or unmapped
	public static AnimationTokens.SecondaryTag subAnim(final int userData) {
		// SUB_ANIMS has 52 entries, so codes 11 to 62 are in range. Codes 11, 61 and 62 still give
		// null, and 12 gives ALTERNATEEX. With Integer.MIN_VALUE the subtraction wraps to a large
		// positive index, which fails the length check and returns null.
		final int index = userData - FIRST_SUB_ANIM;
		return index >= 0 && index < SUB_ANIMS.length ? SUB_ANIMS[index] : null;
	}
}
