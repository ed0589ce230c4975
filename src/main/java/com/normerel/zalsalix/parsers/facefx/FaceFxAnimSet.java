package com.normerel.zalsalix.parsers.facefx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * FaceFX AnimSet data (archives holding {@code FxAnim}).
 *
 * <p>
 * Anims are found by scanning the data after the name table for the marker
 * words {@code 3, 336}:
 *
 * <pre>
 *   anim := { int32 3, int32 336,     // marker
 *             int32 nameIndex,        // name-table index of the anim name
 *             int32 N,                // curve count, then N curves back to back
 *             curve* }
 *   curve := { int32 nameIndex,       // name-table index of the anim target
 *              int32 K,               // key count (0 = flat curve at 0.0)
 *              key*K }                // each key 16 bytes: float32 time, value, slopeIn, slopeOut
 * </pre>
 *
 * Evaluation is cubic Hermite using the written slopes.
 */
public final class FaceFxAnimSet {

	private static final int ANIM_MARKER_A = 3;
	private static final int ANIM_MARKER_B = 0x150;
	private static final int MAX_CURVES = 128;
	private static final int MAX_KEYS = 65536;

	private final List<Anim> anims;
	private final Map<String, Anim> byName = new HashMap<>();

	private FaceFxAnimSet(final List<Anim> anims) {
		this.anims = Collections.unmodifiableList(anims);
		for (final Anim anim : anims) {
			// Lower-cased for case-insensitive find; the first anim with a name wins.
			byName.putIfAbsent(anim.name.toLowerCase(java.util.Locale.ROOT), anim);
		}
	}

	/** The anim name a sound path carries - its file stem. */
	public static String animNameForSound(final String soundPath) {
		if (soundPath == null) {
			return null;
		}
		// Either separator ends the folder part; with none the whole string is the file.
		final int slash = Math.max(soundPath.lastIndexOf('/'), soundPath.lastIndexOf('\\'));
		final String file = soundPath.substring(slash + 1);
		final int dot = file.lastIndexOf('.');
		// dot > 0 keeps a name like ".wav" whole; "a.b.wav" gives "a.b".
		return dot > 0 ? file.substring(0, dot) : file;
	}

	private static boolean isFinite(final float f) {
		return !Float.isNaN(f) && !Float.isInfinite(f);
	}

	/**
	 * Parses an AnimSet blob. Returns null if the data is not a recognizable
	 * AnimSet.
	 */
	public static FaceFxAnimSet read(final byte[] data) {
		final FaceFxArchive a = FaceFxArchive.read(data);
		if (a == null || !a.hasNames() || !a.hasClass("FxAnim")) {
			return null;
		}
		final ByteBuffer b = a.data();
		final int nameCount = a.getNameCount();

		final List<Anim> anims = new ArrayList<>();
		int p = a.getNamesEnd();
		// The marker, name index and curve count are 16 bytes, all read before bounds are checked.
		final int end = data.length - 16;
		while (p <= end) {
			if (b.getInt(p) != ANIM_MARKER_A || b.getInt(p + 4) != ANIM_MARKER_B) {
				p++;
				continue;
			}
			final Anim anim = readAnim(a, b, p + 8, nameCount);
			if (anim != null) {
				anims.add(anim);
				// Jumping past a parsed anim keeps its key bytes from being rescanned as markers.
				// A failed candidate advances one byte.
				p = anim.endOffset;
			} else {
				p++;
			}
		}

		// Null rather than an empty set when no anim parsed.
		if (anims.isEmpty()) {
			return null;
		}
		return new FaceFxAnimSet(anims);
	}

	private static Anim readAnim(final FaceFxArchive a, final ByteBuffer b, int p, final int nameCount) {
		final int limit = b.limit();
		final int animName = b.getInt(p);
		final int curveCount = b.getInt(p + 4);
		p += 8;
		if (animName < 0 || animName >= nameCount || curveCount < 0 || curveCount > MAX_CURVES) {
			return null;
		}

		final List<Curve> curves = new ArrayList<>();
		float duration = 0f;
		for (int i = 0; i < curveCount; i++) {
			if (p + 8 > limit) {
				return null;
			}
			final int nameIndex = b.getInt(p);
			final int keyCount = b.getInt(p + 4);
			p += 8;
			if (nameIndex < 0 || nameIndex >= nameCount || keyCount < 0 || keyCount > MAX_KEYS
					|| p + (long) keyCount * 16 > limit) {
				return null;
			}

			final float[] t = new float[keyCount];
			final float[] v = new float[keyCount];
			final float[] si = new float[keyCount];
			final float[] so = new float[keyCount];
			for (int k = 0; k < keyCount; k++) {
				t[k] = b.getFloat(p);
				v[k] = b.getFloat(p + 4);
				si[k] = b.getFloat(p + 8);
				so[k] = b.getFloat(p + 12);
				p += 16;
				if (!isFinite(t[k]) || !isFinite(v[k]) || !isFinite(si[k]) || !isFinite(so[k])
						|| (k > 0 && t[k] < t[k - 1] - 0.01f)) {
					return null;
				}
			}
			if (keyCount > 0) {
				// Duration is the latest last-key time over all curves; 0 when no curve has keys.
				duration = Math.max(duration, t[keyCount - 1]);
			}
			curves.add(new Curve(a.getName(nameIndex), t, v, si, so));
		}

		// p now sits just past the last key; read() resumes scanning there.
		return new Anim(a.getName(animName), duration, curves, p);
	}

	/** Case-insensitive anim lookup. */
	public Anim find(final String name) {
		return name == null ? null : byName.get(name.toLowerCase(java.util.Locale.ROOT));
	}

	public List<Anim> getAnims() {
		return anims;
	}

	public static final class Anim {
		public final String name;
		public final float duration;
		private final List<Curve> curves;
		/** Offset just past this anim's keyframes - where the next scan starts. */
		private final int endOffset;

		public Anim(final String name, final float duration, final List<Curve> curves, final int endOffset) {
			this.name = name;
			this.duration = duration;
			this.curves = Collections.unmodifiableList(curves);
			this.endOffset = endOffset;
		}

		public List<Curve> getCurves() {
			return curves;
		}

		/** Curve for the given target name, or null if this anim does not drive it. */
		public Curve findCurve(final String target) {
			for (final Curve c : curves) {
				if (c.target.equals(target)) {
					return c;
				}
			}
			return null;
		}
	}

	public static final class Curve {
		public final String target;
		public final float[] time;
		public final float[] value;
		public final float[] slopeIn;
		public final float[] slopeOut;

		public Curve(final String target, final float[] time, final float[] value, final float[] slopeIn,
				final float[] slopeOut) {
			this.target = target;
			this.time = time;
			this.value = value;
			this.slopeIn = slopeIn;
			this.slopeOut = slopeOut;
		}

		/** Number of keys stored on this curve. */
		public int getKeyCount() {
			return time.length;
		}

		/**
		 * Evaluates the curve at time t using cubic Hermite interpolation with the
		 * written slopes. Clamps to the first/last key flat value outside the keyed
		 * range.
		 */
		public float evaluate(final float t) {
			final int n = time.length;
			if (n == 0) {
				return 0f;
			}
			if (t <= time[0]) {
				return value[0];
			}
			if (t >= time[n - 1]) {
				return value[n - 1];
			}

			// Ends before n - 1 because t < time[n - 1] here.
			int hi = 1;
			while (time[hi] < t) {
				hi++;
			}
			final int lo = hi - 1;
			final float dt = time[hi] - time[lo];
			// A zero or backward interval steps to the later key's value.
			if (dt <= 1e-6f) {
				return value[hi];
			}
			final float u = (t - time[lo]) / dt;
			final float u2 = u * u;
			final float u3 = u2 * u;
			// Slopes are per unit of time, so they are scaled by dt for u in 0..1. At u = 0.5 the
			// weights are 0.5, 0.125, 0.5 and -0.125.
			return (2f * u3 - 3f * u2 + 1f) * value[lo] + (u3 - 2f * u2 + u) * (slopeOut[lo] * dt)
					+ (-2f * u3 + 3f * u2) * value[hi] + (u3 - u2) * (slopeIn[hi] * dt);
		}
	}
}
