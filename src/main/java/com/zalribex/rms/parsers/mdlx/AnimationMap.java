/*
 * Lists each animated track tag with the size of its values, and builds a matching empty timeline
 * when a reader meets a tag. Each constant's tag comes from its own name. A static map from tag to
 * constant is filled once when the enum loads, so finding a tag takes one hash lookup.
 * MdlxAnimatedObject.readTimelines calls newTimeline for each tag it reads and then lets the
 * returned timeline read itself.
 */
package com.zalribex.rms.parsers.mdlx;

import java.util.HashMap;
import java.util.Map;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatArrayTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxFloatTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxTimeline;
import com.zalribex.rms.parsers.mdlx.timeline.MdlxUInt32Timeline;

/**
 * The animated tracks of the objects this library reads, by their MDX tag, with the size of their
 * values: 1 for floats, 3 or 4 for vectors, 0 for unsigned integers.
 */
public enum AnimationMap {
	// Layer: texture id, alpha, emissive gain, fresnel color, alpha and team color.
	KMTF(0), KMTA(1), KMTE(1), KFC3(3), KFCA(1), KFTC(1),
	// Geoset animation: alpha, color.
	KGAO(1), KGAC(3),
	// Texture animation: translation, rotation, scaling.
	KTAT(3), KTAR(4), KTAS(3),
	// Node: translation, rotation, scaling.
	KGTR(3), KGRT(4), KGSC(3),
	// Light: attenuation start and end, color, intensity, ambient intensity and color, visibility.
	KLAS(1), KLAE(1), KLAC(3), KLAI(1), KLBI(1), KLBC(3), KLAV(1),
	// Attachment: visibility.
	KATV(1),
	// Particle emitter: emission rate, gravity, longitude, latitude, life span, speed, visibility.
	KPEE(1), KPEG(1), KPLN(1), KPLT(1), KPEL(1), KPES(1), KPEV(1),
	// Particle emitter 2: speed, variation, latitude, gravity, emission rate, length, width,
	// visibility.
	KP2S(1), KP2R(1), KP2L(1), KP2G(1), KP2E(1), KP2N(1), KP2W(1), KP2V(1),
	// Ribbon emitter: height above and below, alpha, color, texture slot, visibility.
	KRHA(1), KRHB(1), KRAL(1), KRCO(3), KRTX(0), KRVS(1),
	// Popcorn emitter: alpha, color, emission rate, life span, speed, visibility.
	KPPA(1), KPPC(3), KPPE(1), KPPL(1), KPPS(1), KPPV(1),
	// Camera: translation, rotation (roll), target translation.
	KCTR(3), KCRL(1), KTTR(3);

	/**
	 * Filled in the static block once all constants exist, because an enum constructor cannot use
	 * the enum's static fields.
	 */
	private static final Map<War3ID, AnimationMap> BY_TAG = new HashMap<>();
	static {
		for (final AnimationMap field : values()) {
			BY_TAG.put(field.war3id, field);
		}
	}

	private final int size;
	private final War3ID war3id;

	AnimationMap(final int size) {
		this.size = size;
		// The tag comes from the constant's name, so renaming a constant changes which tag it
		// matches.
		this.war3id = War3ID.fromString(name());
	}

	public War3ID getWar3id() {
		return this.war3id;
	}

	/**
	 * An empty track of the tag's type.
	 *
	 * @throws IllegalStateException for a tag that no object read here carries
	 */
	public static MdlxTimeline<?> newTimeline(final War3ID tag) {
		final AnimationMap field = BY_TAG.get(tag);
		if (field == null) {
			throw new IllegalStateException("Unknown animation tag " + tag);
		}
		// Size 0 gives an unsigned integer track, size 1 a float track, and sizes 3 or 4 a float
		// array track of that length; KGRT, for example, gives arrays of 4.
		if (field.size == 0) {
			return new MdlxUInt32Timeline();
		}
		return field.size == 1 ? new MdlxFloatTimeline() : new MdlxFloatArrayTimeline(field.size);
	}
}
