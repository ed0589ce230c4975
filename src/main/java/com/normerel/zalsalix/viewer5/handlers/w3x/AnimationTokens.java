/*
 * Holds the two enums whose constant names are the upper-case words that Sequence.populateTags
 * compares name words against, so adding a constant makes that word recognised. The class itself
 * cannot be instantiated.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x;

/**
 * The words that sequence names are made of: one primary word saying what the
 * animation is (stand, walk, attack...), and secondary words saying which
 * variant it is (alternate, ready, gold, first...).
 */
public final class AnimationTokens {
	private AnimationTokens() {
	}

	public enum PrimaryTag {
		/**
		 * Constants must be upper-case letters only, since names are split at non-letters and
		 * upper-cased before the exact comparison.
		 */
		ATTACK, BIRTH, DEATH, DECAY, DISSIPATE, MORPH, PORTRAIT, SLEEP, SPELL, STAND, WALK;
	}

	public enum SecondaryTag {
		ALTERNATE, ALTERNATEEX, CHAIN, CHANNEL, COMPLETE, CRITICAL, DEFEND, DRAIN, EATTREE, FAST, FIFTH, FILL, FIRE,
		FIRST, FIVE, FLAIL, FLESH, FOUR, FOURTH, GOLD, HIT, LARGE, LEFT, LIGHT, LOOPING, LUMBER, MEDIUM, MODERATE,
		OFF, ONE, PUKE, READY, RIGHT, SECOND, SEVERE, SLAM, SMALL, SPIKED, SPIN, SWIM, TALK, THIRD, THREE, THROW,
		TURN, TWO, UPGRADE, VICTORY, WORK, WOUNDED;
	}
}
