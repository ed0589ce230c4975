package com.normerel.zalsalix.parsers.facefx;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a skeleton's node names onto a FaceFX actor's bones. Name matching is
 * case-insensitive and ignores any namespace prefix up to the last ':'.
 */
public final class FaceFxBoneMap {

	/** Minimum matched bones before a skeleton's mapping is usable at all. */
	public static final int MIN_MATCHED = 4;

	private FaceFxBoneMap() {
	}

	/**
	 * @return skeleton node index to actor bone index (-1 for unmatched nodes), or
	 *         null when fewer than {@code minMatched} nodes match.
	 */
	public static int[] map(final FaceFxActor actor, final List<String> skeletonNodeNames, final int minMatched) {
		final Map<String, Integer> byName = new HashMap<>();
		final List<FaceFxActor.Bone> actorBones = actor.getBones();
		for (int i = 0; i < actorBones.size(); i++) {
			// When two actor bones share a plain name, the lower index keeps it.
			byName.putIfAbsent(plainName(actorBones.get(i).name), i);
		}
		final int[] mapping = new int[skeletonNodeNames.size()];
		int matched = 0;
		for (int i = 0; i < mapping.length; i++) {
			final String name = skeletonNodeNames.get(i);
			// A null node name counts as unmatched.
			final Integer track = (name == null) ? null : byName.get(plainName(name));
			mapping[i] = (track == null) ? -1 : track;
			if (track != null) {
				matched++;
			}
		}
		// Matches are counted per node, so two nodes mapped to the same bone count twice.
		return (matched >= minMatched) ? mapping : null;
	}

	public static int[] map(final FaceFxActor actor, final List<String> skeletonNodeNames) {
		return map(actor, skeletonNodeNames, MIN_MATCHED);
	}

	public static String plainName(final String nodeName) {
		final int colon = nodeName.lastIndexOf(':');
		// For example, "Rig:Head" becomes "head". Locale.ROOT keeps the result independent of the
		// default locale.
		return ((colon < 0) ? nodeName : nodeName.substring(colon + 1)).toLowerCase(Locale.ROOT);
	}
}
