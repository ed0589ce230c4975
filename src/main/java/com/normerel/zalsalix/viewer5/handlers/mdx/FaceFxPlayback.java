/*
 * Drives an MDX model's facial bones from either a sampled FaceFX animation or a speech level
 * envelope. The create factories check their inputs, map model nodes to actor bones and return
 * null when nothing can play. The speech variant also requires an open or wide pose target, and
 * unmaps nodes whose bones those targets do not move. advance moves time forward and recomputes
 * the target weights and a fade blend. Callers then use drives to pick nodes and apply to blend
 * each bone's solved transform into the node's local transform.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.normerel.zalsalix.parsers.facefx.FaceFxActor;
import com.normerel.zalsalix.parsers.facefx.FaceFxAnimSet;
import com.normerel.zalsalix.parsers.facefx.FaceFxBoneMap;
import com.normerel.zalsalix.parsers.facefx.SpeechEnvelope;
import com.normerel.zalsalix.viewer5.SkeletalNode;

import java.util.ArrayList;
import java.util.Arrays;

public final class FaceFxPlayback {
	private static final String OPEN_TARGET = "open";
	private static final String WIDE_TARGET = "wide";

	/**
	 * The speech level scales these, so a level of 1 sets the open target to 0.45 and the wide
	 * target to 0.20.
	 */
	private static final float OPEN_WEIGHT = 0.45f;
	private static final float WIDE_WEIGHT = 0.20f;

	/**
	 * blend ramps from 0 to 1 over FADE_IN, stays full until HOLD past duration, then falls to 0
	 * over FADE_OUT.
	 */
	private static final float FADE_IN = 0.12f;
	private static final float HOLD = 0.10f;
	private static final float FADE_OUT = 0.2f;

	private static final Quaternion targetHeap = new Quaternion();

	private final FaceFxActor actor;
	private final FaceFxAnimSet.Anim anim;
	private final SpeechEnvelope speech;
	private final float duration;
	private final int[] boneOfNode;
	/**
	 * Scratch arrays reused on every apply call; solveModelDelta writes its results into
	 * translation, rotation and scale.
	 */
	private final float[] work = new float[10];
	private final float[] weights;
	private final float[] translation = new float[3];
	private final float[] rotation = new float[4];
	private final float[] scale = new float[3];
	private float time;
	private float blend;

	public FaceFxPlayback(final FaceFxActor actor, final FaceFxAnimSet.Anim anim, final SpeechEnvelope speech,
			final int[] boneOfNode, final float time) {
		this.actor = actor;
		this.anim = anim;
		this.speech = speech;
		// The factories always pass exactly one of anim and speech, and the length is taken from
		// whichever one is present.
		this.duration = anim != null ? anim.duration : speech.duration();
		this.boneOfNode = boneOfNode;
		this.weights = new float[actor.getTargets().size()];
		this.time = time;
		// Computes weights and blend for the starting time, so apply works before the first
		// advance.
		update(time);
	}

	private static int[] boneMap(final FaceFxActor actor, final MdxModel model) {
		final ArrayList<String> names = new ArrayList<>(model.sortedGenericObjects.size());
		for (final GenericObject object : model.sortedGenericObjects) {
			names.add(object.name);
		}
		return FaceFxBoneMap.map(actor, names);
	}

	public static FaceFxPlayback create(final FaceFxActor actor, final FaceFxAnimSet.Anim anim, final MdxModel model,
			final float time) {
		if ((actor == null) || (anim == null) || (model == null) || !model.ok) {
			return null;
		}
		final int[] boneOfNode = boneMap(actor, model);
		if (boneOfNode == null) {
			return null;
		}
		// Negative start times are clamped to 0, which makes the initial fade-in blend 0.
		return new FaceFxPlayback(actor, anim, null, boneOfNode, Math.max(0, time));
	}

	public static FaceFxPlayback create(final FaceFxActor actor, final SpeechEnvelope speech, final MdxModel model,
			final float time) {
		if ((actor == null) || (speech == null) || (model == null) || !model.ok) {
			return null;
		}
		final int[] boneOfNode = boneMap(actor, model);
		if (boneOfNode == null) {
			return null;
		}
		final int openTarget = actor.getTargetIndex(OPEN_TARGET);
		final int wideTarget = actor.getTargetIndex(WIDE_TARGET);
		boolean shape = false;
		final boolean[] driven = new boolean[actor.getBones().size()];
		for (int i = 0; i < actor.getBones().size(); i++) {
			for (final FaceFxActor.Pose pose : actor.getBones().get(i).getPoses()) {
				// The pose.target >= 0 test keeps an unset pose target from matching a missing
				// open or wide target, which is reported as a negative index.
				if ((pose.target >= 0) && ((pose.target == openTarget) || (pose.target == wideTarget))) {
					shape = true;
					driven[i] = true;
				}
			}
		}
		if (!shape) {
			return null;
		}
		// Nodes mapped to bones that no speech target moves are set to -1, so drives returns false
		// for them.
		for (int i = 0; i < boneOfNode.length; i++) {
			if ((boneOfNode[i] >= 0) && !driven[boneOfNode[i]]) {
				boneOfNode[i] = -1;
			}
		}
		return new FaceFxPlayback(actor, null, speech, boneOfNode, Math.max(0, time));
	}

	private void update(final float time) {
		if (anim != null) {
			actor.sampleTargets(anim, time, weights);
		}
		else {
			Arrays.fill(weights, 0f);
			final float level = speech.level(time);
			final int open = actor.getTargetIndex(OPEN_TARGET);
			if (open >= 0) {
				weights[open] = OPEN_WEIGHT * level;
			}
			final int wide = actor.getTargetIndex(WIDE_TARGET);
			if (wide >= 0) {
				weights[wide] = WIDE_WEIGHT * level;
			}
		}
		// Example: with duration 1 at time 1.2, fadeOut is 1 - (1.2 - 1 - 0.1) / 0.2 = 0.5 and
		// fadeIn is 1, so blend is 0.5.
		final float fadeIn = Math.min(1f, time / FADE_IN);
		final float fadeOut = Math.min(1f, Math.max(0f, 1f - ((time - duration - HOLD) / FADE_OUT)));
		blend = Math.min(fadeIn, fadeOut);
	}

	public boolean advance(final float delta) {
		update(time += delta);
		// Returns true once the fade-out has ended, duration + 0.3 after the start, marking the
		// playback as finished.
		return time > (duration + HOLD + FADE_OUT);
	}

	public void apply(final int node, final SkeletalNode skeletal) {
		// Check drives(node) first, because an unmapped node's -1 index would fail in get.
		actor.getBones().get(boneOfNode[node]).solveModelDelta(this.weights, work, translation, rotation, scale);
		final float b = blend;
		final Vector3 location = skeletal.localLocation;
		// Each component moves a fraction b toward the solved value: b = 0 keeps the node's own
		// pose, and b = 1 replaces it.
		location.x += b * (translation[0] - location.x);
		location.y += b * (translation[1] - location.y);
		location.z += b * (translation[2] - location.z);
		final Vector3 skale = skeletal.localScale;
		skale.x += b * (scale[0] - skale.x);
		skale.y += b * (scale[1] - skale.y);
		skale.z += b * (scale[2] - skale.z);
		targetHeap.set(rotation[0], rotation[1], rotation[2], rotation[3]);
		skeletal.localRotation.slerp(targetHeap, b);
	}

	public boolean drives(final int node) {
		// Nodes beyond the map's length count as undriven instead of indexing out of range.
		return (node < boneOfNode.length) && (boneOfNode[node] >= 0);
	}
}
