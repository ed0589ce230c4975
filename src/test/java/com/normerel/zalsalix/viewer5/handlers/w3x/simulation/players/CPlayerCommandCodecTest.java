/*
 * Checks that CPlayerCommandCodec round-trips every CPlayerUnitOrderListener call. The Encoder is
 * driven as a listener, its bytes are taken and decoded into a recording proxy, and the recorded
 * call must match the one made. sample gives each parameter type a distinct seeded value, so a
 * swapped or dropped argument changes the recorded text. A second test cuts the last byte off a
 * two-command stream. It expects the whole first command to be delivered before decode throws.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CPlayerCommandCodecTest {
	/**
	 * Ints start at 0x100010, beyond 16 bits, and floats are negative with a half. Any narrowing
	 * or rounding in the codec would therefore change the compared text. Every other type gets a
	 * String with a non-ASCII character.
	 */
	private static Object sample(final Class<?> type, final int seed) {
		if (type == int.class) {
			return 0x100010 + seed;
		}
		if (type == float.class) {
			return -64.5f + seed;
		}
		if (type == boolean.class) {
			return seed % 2 == 0;
		}
		if (type == int[].class) {
			return new int[] { seed, -seed };
		}
		if (type == float[].class) {
			return new float[] { seed * 0.5f, 128f };
		}
		return "text\u00e9" + seed;
	}

	/** A listener that notes each call as its name and arguments. */
	private static CPlayerUnitOrderListener recorder(final List<String> calls) {
		return (CPlayerUnitOrderListener) Proxy.newProxyInstance(CPlayerUnitOrderListener.class.getClassLoader(),
				new Class<?>[] { CPlayerUnitOrderListener.class }, (proxy, method, args) -> {
					// deepToString prints arrays by their contents, so int[] and float[] arguments
					// compare by value. A call with no arguments records as just its name followed
					// by [].
					calls.add(method.getName() + Arrays.deepToString(args == null ? new Object[0] : args));
					return null;
				});
	}

	@Test
	public void everyCommandArrivesAsTheSameCall() throws Exception {
		final Method[] methods = CPlayerUnitOrderListener.class.getMethods();
		// The loop covers whatever methods the interface has; this count fails as soon as that set
		// grows or shrinks.
		assertEquals(24, methods.length);
		final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
		for (final Method method : methods) {
			final Object[] args = new Object[method.getParameterCount()];
			for (int i = 0; i < args.length; i++) {
				// Seeds run from 1 by position, so arguments of the same type within one call get
				// different values.
				args[i] = sample(method.getParameterTypes()[i], i + 1);
			}
			method.invoke(encoder, args);
			final List<String> calls = new ArrayList<>();
			// The single-call expectation relies on take handing over only the bytes encoded since
			// the previous take.
			CPlayerCommandCodec.decode(encoder.take(), recorder(calls));
			assertEquals(List.of(method.getName() + Arrays.deepToString(args)), calls);
		}
	}

	@Test
	public void truncatedCommandIsRefusedAfterTheWholeOnes() {
		final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
		encoder.leaveGame();
		encoder.issuePointOrder(851986, 0x100010, 0, 128f, -64f, false);
		final byte[] bytes = encoder.take();
		// POINT_ORDER at index 1 shows that leaveGame encodes to a single byte, so the point order
		// starts right after it.
		assertEquals(CPlayerCommandCodec.POINT_ORDER, bytes[1]);
		final List<String> calls = new ArrayList<>();
		try {
			// Dropping one byte leaves leaveGame whole and truncates only the point order.
			CPlayerCommandCodec.decode(Arrays.copyOf(bytes, bytes.length - 1), recorder(calls));
			fail();
		}
		catch (final IllegalArgumentException e) {
			assertTrue(e.getMessage().startsWith("Truncated"));
		}
		// The complete leaveGame was delivered before the truncated command raised the exception.
		assertEquals(List.of("leaveGame[]"), calls);
	}
}
