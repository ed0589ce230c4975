/*
 * Builds the 44-byte header of a PCM WAV file in memory and checks that SoundFileDuration reads
 * its length as 2 seconds.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class SoundFileDurationTest {
	@Test
	public void twoSecondWavLastsTwoSeconds() throws Exception {
		// data is 22050 samples × 2 bytes × 2 seconds = 88200 bytes.
		final int rate = 22050, data = rate * 2 * 2;
		final ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1, one channel, 22050 Hz, a byte rate of 44100 and 16-bit samples; 88200 / 44100
		// gives the expected 2 seconds.
		wav.putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
				.putShort((short) 16);
		wav.put("data".getBytes()).putInt(data);
		// Only the header is written; the sample bytes stay zero.
		assertEquals(2.0f, SoundFileDuration.read(new ByteArrayInputStream(wav.array())), 1e-4f);
	}
}
