/*
 * Wires an AudioBufferSource through a positional AudioPanner to a Placed listener. A proxy Sound
 * and a stub AudioExtension record every panned play and every stop that the context issues. A
 * placed listener must pan sounds itself, so the stub fails if positional play is ever used. Each
 * update of the context stops or restarts the loop according to where the listener now stands.
 */
package com.normerel.zalsalix.viewer5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.gl.AudioExtension;
import com.normerel.zalsalix.viewer5.gl.Extensions;

public class AudioContextTest {
	@Test
	public void loopFollowsAPlacedListenerAndIsReleasedOutOfRange() {
		final List<String> calls = new ArrayList<>();
		final Sound sound = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class<?>[] { Sound.class },
				(proxy, method, args) -> {
					calls.add(method.getName() + Arrays.toString(args));
					// Sound methods returning long get 0 and all others get null, so the proxy
					// also serves void methods. Each call is logged with its arguments, which is
					// how stop[7] appears in the list.
					return method.getReturnType() == long.class ? 0L : null;
				});
		Extensions.audio = new AudioExtension() {
			@Override
			public AudioContext createContext(final boolean threaded) {
				return null;
			}

			@Override
			public long play(final Sound s, final float volume, final float pitch, final float x, final float y,
					final float z, final boolean positional, final float rolloffFactor, final float maxDistance,
					final boolean loop) {
				throw new AssertionError("a placed listener pans by itself");
			}

			@Override
			public long playPanned(final Sound s, final float volume, final float pitch, final float pan,
					final boolean loop) {
				calls.add(String.format(Locale.ROOT, "panned %.2f %.2f %s", volume, pan, loop));
				// Every panned play returns id 7, which the later stop calls must receive.
				return 7;
			}
		};
		final AudioContext.Listener.Placed listener = new AudioContext.Listener.Placed();
		final AudioContext context = new AudioContext(listener, new AudioDestination() {
		});
		final AudioPanner panner = context.createPanner(true);
		panner.setPosition(300, 0, 0);
		panner.setDistances(500, 100);
		final AudioBufferSource source = context.createBufferSource();
		source.buffer = sound;
		source.connect(panner);
		// Before the panner reaches the destination nothing plays, and start returns -1 without
		// any call.
		assertEquals(-1, source.start(0, 1, 1, false));
		panner.connect(context.destination);
		assertEquals(7, source.start(0, 1, 1, false));
		final long loopId = source.startLoop(1, 0, 1, false);
		assertTrue(SoundLoops.isLoopId(loopId));
		// At x 1000 the listener is 700 units from the panner, beyond both distances given to it,
		// so this update stops the loop. Moving back to 200 units away restarts the loop at volume
		// 0.75 and pan 0, because the listener's offset from the panner is now along z only.
		listener.setPosition(1000, 0, 0);
		context.update();
		listener.setPosition(300, 0, 200);
		context.update();
		// The loop is stopped through its loop id, not the sound id 7, and the update after it
		// must issue no new play.
		SoundLoops.stop(sound, loopId);
		context.update();
		Extensions.audio = null;
		assertEquals(Arrays.asList("panned 0.50 1.00 false", "panned 0.50 1.00 true", "stop[7]",
				"panned 0.75 0.00 true", "stop[7]"), calls);
	}
}
