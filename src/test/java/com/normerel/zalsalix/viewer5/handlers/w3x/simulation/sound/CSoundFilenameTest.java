/*
 * Checks CSoundFilename against a fake audio backend that records every call. The Sound is a
 * dynamic proxy that logs each method with its arguments. placedSound installs a fake into the
 * static Extensions.audio that logs panned plays and fails on positional ones, so with a placed
 * listener the sound must be panned. Both fakes write to the same calls list, so the assertions
 * see play and stop in order. dropAudio clears the static after each test so the fake does not
 * carry over into other tests.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;

import com.badlogic.gdx.audio.Sound;
import com.normerel.zalsalix.viewer5.AudioContext;
import com.normerel.zalsalix.viewer5.AudioDestination;
import com.normerel.zalsalix.viewer5.gl.AudioExtension;
import com.normerel.zalsalix.viewer5.gl.Extensions;
import com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.RenderUnit;

public class CSoundFilenameTest {
	private final List<String> calls = new ArrayList<>();
	private final Sound sound = (Sound) Proxy.newProxyInstance(Sound.class.getClassLoader(),
			new Class<?>[] { Sound.class }, (proxy, method, args) -> {
				this.calls.add(method.getName() + Arrays.toString(args));
				// Methods that return long get 0L, because a null could not be unboxed; all other
				// methods get null.
				return method.getReturnType() == long.class ? 0L : null;
			});

	private CSoundFilename placedSound(final Sound bound) {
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
				CSoundFilenameTest.this.calls.add(String.format(Locale.ROOT, "panned %.2f %.2f %s", volume, pan, loop));
				// The id 7 returned here is the one stop must later pass, as the stop[7] entry
				// shows.
				return 7;
			}
		};
		final AudioContext context = new AudioContext(new AudioContext.Listener.Placed(), new AudioDestination() {
		});
		final CSoundFilename csound = new CSoundFilename(bound, 2, context, false, true, 0, 0, "");
		// With distances 100 and 500, a source at x 300 is expected to play at volume 0.50 and pan
		// 1.00 in both tests.
		csound.setDistances(100, 500);
		return csound;
	}

	@After
	public void dropAudio() {
		Extensions.audio = null;
	}

	@Test
	public void soundAttachedToAUnitPlaysWhereTheUnitIsAndStops() {
		final CSoundFilename csound = placedSound(this.sound);
		final RenderUnit unit = new RenderUnit();
		unit.location[0] = 300;
		csound.attachToUnit(unit);
		csound.start(0);
		csound.stop();
		// After stop, the sound no longer reports that it is playing.
		assertFalse(csound.isPlaying(1));
		assertEquals(Arrays.asList("panned 0.50 1.00 false", "stop[7]"), this.calls);
	}

	@Test
	public void playWhileLoadingWaitsForTheSoundAndAFailedLoadPlaysNothing() {
		final CSoundFilename failed = placedSound(null);
		// This sound waits for its data, is asked to start, then receives null, so nothing may
		// play.
		failed.awaitSound();
		failed.start(0);
		failed.bindSound(null, 1);
		final CSoundFilename loaded = placedSound(null);
		loaded.setPosition(300, 0, 0);
		loaded.awaitSound();
		// A start made while the sound is still pending is held rather than dropped; binding the
		// sound then plays it once, panned from the position set before.
		loaded.start(0);
		assertEquals(Arrays.asList(), this.calls);
		loaded.bindSound(this.sound, 1);
		assertEquals(Arrays.asList("panned 0.50 1.00 false"), this.calls);
	}
}
