package com.normerel.zalsalix.viewer5.gl;

import com.badlogic.gdx.graphics.GL20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

/**
 * Redundant GL state filter. begin()/end() bracket a section; inside it,
 * calls that would set a value the section already set are skipped.
 * Outside a section, every call passes straight through to GL.
 *
 * Setting the system property zalsalix.drawstate.verify re-checks each
 * skipped call against the real GL state (slow, for diagnosis).
 */
public final class DrawState {
	private static final int UNKNOWN = -1;

	/**
	 * Read once, when the class loads.
	 */
	private static final boolean VERIFY = System.getProperty("zalsalix.drawstate.verify") != null;
	private static final IntBuffer verifyInts = VERIFY
			? ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asIntBuffer() : null;
	private static long verified;
	private static int mismatches;

	/**
	 * There is one static section for the whole process. A nested end() also ends filtering for
	 * the outer section.
	 */
	private static boolean tracking;

	// Cached state; UNKNOWN until set inside a section.
	private static int blend = UNKNOWN;
	private static int cullFace = UNKNOWN;
	private static int depthTest = UNKNOWN;
	private static int depthMask = UNKNOWN;
	private static int blendSrc = UNKNOWN;
	private static int blendDst = UNKNOWN;

	private DrawState() {
	}

	/** Start filtering. Forgets: the state is unknown on entry. */
	public static void begin() {
		// GL may have been changed outside the section, so no value cached before it is reused.
		forget();
		tracking = true;
	}

	/** Stop filtering and drop the cache. */
	public static void end() {
		tracking = false;
		forget();
	}

	public static void forget() {
		// While a section is open, any GL state change made without DrawState must be followed by
		// forget(). Otherwise later calls may be skipped even though GL holds a different value.
		blend = cullFace = depthTest = depthMask = UNKNOWN;
		blendSrc = blendDst = UNKNOWN;
	}

	public static boolean isTracking() {
		return tracking;
	}

	public static void blend(final GL20 gl, final boolean enable) {
		if (!tracking) {
			if (enable) {
				gl.glEnable(GL20.GL_BLEND);
			}
			else {
				gl.glDisable(GL20.GL_BLEND);
			}
			return;
		}
		final int value = enable ? 1 : 0;
		// UNKNOWN (-1) never equals 0 or 1, so the first call after forget always reaches GL.
		if (blend == value) {
			if (VERIFY) {
				verify("blend", enable, glInt(gl, GL20.GL_BLEND) != 0);
			}
			return;
		}
		blend = value;
		if (enable) {
			gl.glEnable(GL20.GL_BLEND);
		}
		else {
			gl.glDisable(GL20.GL_BLEND);
		}
	}

	public static void blendFunc(final GL20 gl, final int src, final int dst) {
		if (!tracking) {
			gl.glBlendFunc(src, dst);
			return;
		}
		// Blend factors are non-negative GL enums, so UNKNOWN never matches. Verification checks
		// only the RGB factors.
		if ((blendSrc == src) && (blendDst == dst)) {
			if (VERIFY) {
				verify("blend source " + src, true, glInt(gl, GL20.GL_BLEND_SRC_RGB) == src);
				verify("blend destination " + dst, true, glInt(gl, GL20.GL_BLEND_DST_RGB) == dst);
			}
			return;
		}
		blendSrc = src;
		blendDst = dst;
		gl.glBlendFunc(src, dst);
	}

	public static void cullFace(final GL20 gl, final boolean enable) {
		if (!tracking) {
			if (enable) {
				gl.glEnable(GL20.GL_CULL_FACE);
			}
			else {
				gl.glDisable(GL20.GL_CULL_FACE);
			}
			return;
		}
		final int value = enable ? 1 : 0;
		if (cullFace == value) {
			if (VERIFY) {
				verify("cull face", enable, gl.glIsEnabled(GL20.GL_CULL_FACE));
			}
			return;
		}
		cullFace = value;
		if (enable) {
			gl.glEnable(GL20.GL_CULL_FACE);
		}
		else {
			gl.glDisable(GL20.GL_CULL_FACE);
		}
	}

	public static void depthTest(final GL20 gl, final boolean enable) {
		if (!tracking) {
			if (enable) {
				gl.glEnable(GL20.GL_DEPTH_TEST);
			}
			else {
				gl.glDisable(GL20.GL_DEPTH_TEST);
			}
			return;
		}
		final int value = enable ? 1 : 0;
		if (depthTest == value) {
			if (VERIFY) {
				verify("depth test", enable, gl.glIsEnabled(GL20.GL_DEPTH_TEST));
			}
			return;
		}
		depthTest = value;
		if (enable) {
			gl.glEnable(GL20.GL_DEPTH_TEST);
		}
		else {
			gl.glDisable(GL20.GL_DEPTH_TEST);
		}
	}

	public static void depthMask(final GL20 gl, final boolean flag) {
		if (!tracking) {
			gl.glDepthMask(flag);
			return;
		}
		final int value = flag ? 1 : 0;
		if (depthMask == value) {
			if (VERIFY) {
				verify("depth mask", flag, glInt(gl, GL20.GL_DEPTH_WRITEMASK) != 0);
			}
			return;
		}
		depthMask = value;
		gl.glDepthMask(flag);
	}

	// Reads a single integer GL state value (only used when VERIFY is set).
	private static int glInt(final GL20 gl, final int param) {
		verifyInts.clear();
		gl.glGetIntegerv(param, verifyInts);
		return verifyInts.get(0);
	}

	private static void verify(final String state, final boolean cached, final boolean actual) {
		// Prints a tally every 200000 checks. Only the first 50 mismatches are printed, but all of
		// them are counted.
		if (++verified % 200000 == 0) {
			System.err.println("DrawState verified " + verified + " times, " + mismatches + " mismatches");
		}
		if (cached != actual) {
			if (mismatches++ < 50) {
				System.err.println("DrawState mismatch: " + state + " expected " + cached + " but GL has " + actual);
			}
		}
	}
}
