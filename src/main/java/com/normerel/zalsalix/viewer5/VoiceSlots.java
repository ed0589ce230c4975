package com.normerel.zalsalix.viewer5;

import java.util.List;

/**
 * Decides whether a new sound may take a voice slot, and which existing voice may be
 * displaced to make room.
 *
 * Dialogue is never displaced. A looping voice is displaced only for a one-shot
 * request that allows it, and only when no voice that neither loops nor is dialogue
 * can be displaced instead.
 *
 * Generic over the voice, so the same policy serves different mixers without a shared
 * voice type. Pure; the caller picks the list of voices.
 */
public final class VoiceSlots {

	/** What a voice is, as far as the policy cares. */
	public interface Holder {
		boolean isLooping();

		boolean isDialogue();
	}

	/**
	 * The policy's answer. {@code victim} is the voice to displace, or null when a
	 * free slot exists; it is null whenever {@code granted} is false.
	 */
	public static final class Grant<T extends Holder> {
		public final boolean granted;
		public final T victim;

		private Grant(final boolean granted, final T victim) {
			this.granted = granted;
			this.victim = victim;
		}
	}

	private VoiceSlots() {
	}

	/**
	 * Grants a slot, or denies the request.
	 *
	 * @param voices              every live voice the policy may count or displace
	 * @param capacity            the mixer's voice count
	 * @param reserved            slots looping voices may not fill: a looping request
	 *                            is denied once {@code capacity - reserved} voices loop
	 * @param wantLooping         whether the new sound loops
	 * @param oneShotCanStealLoop whether a one-shot request may displace a looping
	 *                            voice when no other voice can be displaced
	 */
	public static <T extends Holder> Grant<T> request(final List<T> voices, final int capacity, final int reserved,
			final boolean wantLooping, final boolean oneShotCanStealLoop) {
		if (wantLooping) {
			int active = 0;
			for (final T voice : voices) {
				if (voice.isLooping()) {
					active++;
				}
			}
			// For example, with capacity 16 and reserved 4, a twelfth looping voice causes a
			// looping request to be denied even when slots are free. If reserved is at least
			// capacity, every looping request is denied.
			if (active >= (capacity - reserved)) {
				return new Grant<>(false, null);
			}
		}

		// A free slot is checked only after the loop cap, so the cap still applies when slots are
		// free.
		if (voices.size() < capacity) {
			return new Grant<>(true, null);
		}

		// Full: displace the first voice that neither loops nor is dialogue, then, if
		// allowed, a looping one.
		for (final T voice : voices) {
			// The first match in the caller's list order is the victim.
			if (!voice.isLooping() && !voice.isDialogue()) {
				return new Grant<>(true, voice);
			}
		}
		// A looping request never displaces another looping voice.
		if (oneShotCanStealLoop && !wantLooping) {
			for (final T voice : voices) {
				if (voice.isLooping()) {
					return new Grant<>(true, voice);
				}
			}
		}
		// Denied when every voice is dialogue, or when the remaining looping voices may not be
		// displaced.
		return new Grant<>(false, null);
	}
}
