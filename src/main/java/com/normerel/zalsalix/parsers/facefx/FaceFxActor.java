package com.normerel.zalsalix.parsers.facefx;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FaceFX actor data (archives holding {@code FxBone}): the bones of a face rig,
 * each with a reference TRS and the poses that anim targets blend onto it.
 *
 * <pre>
 *   int32 boneCount, then boneCount records := {
 *       0   int32          -1
 *       4   int32          bone number, 1..boneCount, also the bone's name index
 *       8   float32[10]    reference: position[3], rotation[4] (w, x, y, z), scale[3]
 *      92   int32          pose count
 *      96   poses, 44 bytes each := {
 *                 0   int32         target index
 *                 4   float32[10]   pose values, same layout as the reference
 *           }
 *   }
 * </pre>
 *
 * The names after the bone names (from {@code boneCount + 1} on) are the
 * targets that a pose's target index refers to.
 */
public final class FaceFxActor {

	private static final int MAX_BONES = 512;
	private static final int MAX_POSES = 1024;
	private static final int POSE_FLOATS = 10;

	private final List<Bone> bones;
	private final List<String> targets;
	private final Map<String, Integer> targetIndices = new HashMap<>();

	private FaceFxActor(final List<Bone> bones, final List<String> targets) {
		this.bones = Collections.unmodifiableList(bones);
		this.targets = Collections.unmodifiableList(targets);
		for (int i = 0, l = targets.size(); i < l; i++) {
			// With duplicate names the first index wins. sampleTargets then never writes a later
			// duplicate's slot, so poses aimed at that slot keep weight 0.
			this.targetIndices.putIfAbsent(targets.get(i), i);
		}
	}

	/**
	 * Scans the data after the name table for a bone count followed by a first
	 * bone record, and returns the first bone table that parses completely:
	 * records numbered contiguously, finite values within range, and pose targets
	 * that exist in the name table. Returns {@code null} when none does.
	 */
	public static FaceFxActor read(final byte[] data) {
		final FaceFxArchive a = FaceFxArchive.read(data);
		if (a == null || !a.hasNames() || !a.hasClass("FxBone")) {
			return null;
		}
		final ByteBuffer b = a.data();
		final int nameCount = a.getNameCount();
		// The scan reads int32 words at p, p + 4 and p + 8, so p may go no further than 12 bytes
		// before the end.
		final int end = data.length - 12;

		for (int p = a.getNamesEnd(); p <= end; p++) {
			final int boneCount = b.getInt(p);
			// Names 1..boneCount are the bone names, so the name table must hold more than
			// boneCount entries. A -1 then bone number 1 must follow before a full parse is tried.
			if (boneCount < 1 || boneCount > MAX_BONES || boneCount >= nameCount || b.getInt(p + 4) != -1
					|| b.getInt(p + 8) != 1) {
				continue;
			}

			final FaceFxActor actor = readBones(a, b, p + 4, boneCount);
			if (actor != null) {
				return actor;
			}
		}
		return null;
	}

	private static FaceFxActor readBones(final FaceFxArchive a, final ByteBuffer b, int p, final int boneCount) {
		final int limit = b.limit();
		final int nameCount = a.getNameCount();
		// First target name index: name 0 and the bone names come before it. With boneCount 3,
		// pose target 0 is name 4 and target 2 is name 6.
		final int left = 1 + boneCount;
		final List<Bone> bones = new ArrayList<>();

		for (int i = 1; i <= boneCount; i++) {
			// Record-relative offsets from the layout above. Checking pose <= limit covers every
			// fixed header read.
			final int linkName = p + 8;
			final int count = p + 92;
			final int pose = p + 96;
			if (pose > limit || b.getInt(p) != -1) {
				return null;
			}
			p += 4;
			// Bone numbers must run 1, 2, 3, ... with no gap, or the whole candidate table is
			// rejected.
			if (b.getInt(p) != i) {
				return null;
			}

			final float[] ref = readFloats(b, linkName, POSE_FLOATS);
			if (ref == null) {
				return null;
			}
			final int poseCount = b.getInt(count);
			// The end of the poses is computed in long so a large count cannot wrap past the limit
			// check.
			if (poseCount < 0 || poseCount > MAX_POSES || (long) pose + poseCount * 44L > limit) {
				return null;
			}

			final List<Pose> poses = new ArrayList<>();
			int f = pose;
			for (int j = 0; j < poseCount; j++) {
				final int target = b.getInt(f);
				// The target must name an entry in the target part of the name table.
				if (target < 0 || left + target >= nameCount) {
					return null;
				}
				final float[] values = readFloats(b, f + 4, POSE_FLOATS);
				if (values == null) {
					return null;
				}
				poses.add(new Pose(target, values));
				// 44 bytes per pose: a 4-byte target plus ten float32 values.
				f += 44;
			}

			bones.add(new Bone(a.getName(i), ref, poses));
			// The next record starts right after this bone's last pose.
			p = f;
		}

		final List<String> targets = new ArrayList<>();
		// List position equals the pose target index, so a Pose.target indexes this list directly.
		for (int i = left; i < nameCount; i++) {
			targets.add(a.getName(i));
		}
		return new FaceFxActor(bones, targets);
	}

	private static float[] readFloats(final ByteBuffer b, final int p, final int count) {
		final float[] out = new float[count];
		for (int k = 0; k < count; k++) {
			final float f = b.getFloat(p + (k << 2));
			// Finite and within +-100000. Rejecting anything else is what turns away scan
			// positions that only look like a bone table.
			if (Float.isNaN(f) || Float.isInfinite(f) || Math.abs(f) > 100000f) {
				return null;
			}
			out[k] = f;
		}
		return out;
	}

	public Bone findBone(final String name) {
		for (final Bone b : bones) {
			if (b.name.equals(name)) {
				return b;
			}
		}
		return null;
	}

	public List<Bone> getBones() {
		return bones;
	}

	/** Index of an anim target, or -1 when this actor does not know the curve. */
	public int getTargetIndex(final String target) {
		final Integer i = targetIndices.get(target);
		return i == null ? -1 : i;
	}

	public List<String> getTargets() {
		return targets;
	}

	/**
	 * Evaluates every curve of an anim into a flat target-value array indexed by
	 * {@link #getTargetIndex}; targets without a curve are 0.
	 */
	public float[] sampleTargets(final FaceFxAnimSet.Anim anim, final float t, float[] out) {
		// A reused array is kept only when its length matches. Callers must use the returned
		// array.
		if (out == null || out.length != targets.size()) {
			out = new float[targets.size()];
		}
		// Cleared because curves only write the targets they drive.
		Arrays.fill(out, 0f);
		for (final FaceFxAnimSet.Curve c : anim.getCurves()) {
			final int idx = getTargetIndex(c.target);
			if (idx >= 0) {
				// If two curves drive the same target, the later curve's value wins.
				out[idx] = c.evaluate(t);
			}
		}
		return out;
	}

	/**
	 * One bone of the rig. Pose field order:
	 * {@code position[3], rotation[4] (w, x, y, z), scale[3]}.
	 */
	public static final class Bone {
		public final String name;
		private final float[] reference;
		private final List<Pose> poses;

		public Bone(final String name, final float[] reference, final List<Pose> poses) {
			this.name = name;
			this.reference = reference;
			this.poses = Collections.unmodifiableList(poses);
		}

		public List<Pose> getPoses() {
			return poses;
		}

		public float[] getReferencePosition() {
			return new float[] { reference[0], reference[1], reference[2] };
		}

		/** The reference rotation (w, x, y, z). */
		public float[] getReferenceRotation() {
			return new float[] { reference[3], reference[4], reference[5], reference[6] };
		}

		public float[] getReferenceScale() {
			return new float[] { reference[7], reference[8], reference[9] };
		}

		/**
		 * Evaluates the pose into a local TRS. {@code targets} is indexed by
		 * {@link FaceFxActor#getTargetIndex(String)}; the outputs are overwritten.
		 */
		public void solve(final float[] targets, final float[] outPos, final float[] outRot, final float[] outScale) {
			// Uses a fresh scratch array per call.
			final float[] s = new float[POSE_FLOATS];
			solveInto(targets, s);
			System.arraycopy(s, 0, outPos, 0, 3);
			System.arraycopy(s, 3, outRot, 0, 4);
			System.arraycopy(s, 7, outScale, 0, 3);
		}

		/**
		 * Solves the pose into {@code s} and writes its difference from the
		 * reference: the position offset and the per-axis scale ratio in (z, x, y)
		 * order, and the rotation as pose times the conjugate of the normalized
		 * reference, with w made non-negative, written as (z, x, y, w). Scale axes
		 * whose reference is ~0 are held at 1.
		 */
		public void solveModelDelta(final float[] targets, final float[] s, final float[] outPos, final float[] outRot,
				final float[] outScale) {
			solveInto(targets, s);
			// Axes are written in (z, x, y) order. Example: pose position (1, 2, 3) against
			// reference (0, 0, 0) gives (3, 1, 2).
			outPos[0] = s[2] - reference[2];
			outPos[1] = s[0] - reference[0];
			outPos[2] = s[1] - reference[1];

			// The conjugate of the reference. It is normalized only when its length exceeds 1e-6,
			// otherwise used as read.
			float rw = reference[3];
			float rx = -reference[4];
			float ry = -reference[5];
			float rz = -reference[6];
			final float rn = (float) Math.sqrt(rw * rw + rx * rx + ry * ry + rz * rz);
			if (rn > 1e-6f) {
				final float inv = 1f / rn;
				rw *= inv;
				rx *= inv;
				ry *= inv;
				rz *= inv;
			}
			final float pw = s[3];
			final float px = s[4];
			final float py = s[5];
			final float pz = s[6];
			// Quaternion product pose * conj(reference), with w first.
			float ow = pw * rw - px * rx - py * ry - pz * rz;
			float ox = pw * rx + px * rw + py * rz - pz * ry;
			float oy = pw * ry - px * rz + py * rw + pz * rx;
			float oz = pw * rz + px * ry - py * rx + pz * rw;
			// q and -q give the same rotation; w >= 0 picks one of the two.
			if (ow < 0) {
				ow = -ow;
				ox = -ox;
				oy = -oy;
				oz = -oz;
			}
			outRot[0] = oz;
			outRot[1] = ox;
			outRot[2] = oy;
			outRot[3] = ow;

			outScale[0] = ratio(s[9], reference[9]);
			outScale[1] = ratio(s[7], reference[7]);
			outScale[2] = ratio(s[8], reference[8]);
		}

		private static float ratio(final float value, final float ref) {
			return Math.abs(ref) > 1e-6f ? value / ref : 1f;
		}

		/**
		 * The reference TRS plus every pose's values scaled by its target weight;
		 * the rotation is then renormalized.
		 */
		private void solveInto(final float[] targets, final float[] s) {
			System.arraycopy(reference, 0, s, 0, POSE_FLOATS);
			for (final Pose p : poses) {
				// targets must be longer than every pose target, e.g. the array from
				// sampleTargets.
				final float wt = targets[p.target];
				if (wt == 0) {
					continue;
				}
				for (int i = 0; i < 3; i++) {
					// Position and scale deltas add linearly with the weight.
					s[i] += p.values[i] * wt;
					s[7 + i] += p.values[7 + i] * wt;
				}
				for (int i = 3; i < 7; i++) {
					// Rotation components also add linearly; the sum is renormalized below.
					s[i] += p.values[i] * wt;
				}
			}
			final float n = s[3] * s[3] + s[4] * s[4] + s[5] * s[5] + s[6] * s[6];
			// A near-zero quaternion is left as is rather than divided by ~0.
			if (n > 1e-12f) {
				final float inv = (float) (1d / Math.sqrt(n));
				for (int i = 3; i < 7; i++) {
					s[i] *= inv;
				}
			}
		}
	}

	public static final class Pose {
		public final int target;
		/** TRS layout: position[3], rotation[4] (w, x, y, z), scale[3]. */
		public final float[] values;

		public Pose(final int target, final float[] values) {
			this.target = target;
			this.values = values;
		}
	}
}
