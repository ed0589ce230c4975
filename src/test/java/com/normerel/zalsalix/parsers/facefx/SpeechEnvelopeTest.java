/*
 * Builds WAV files in memory and checks that WavPcm.toPcm16 turns float and 8-bit samples into
 * 16-bit PCM while passing 16-bit data through unchanged. SpeechEnvelope.ofWav must give a low
 * level over silence and a high one over a tone. For formats that toPcm16 refuses with an
 * IOException, ofWav returns null instead.
 */
package com.normerel.zalsalix.parsers.facefx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.sound.WavPcm;

public class SpeechEnvelopeTest {
	private static final int RATE = 22050;

	/** A WAV with a 16-byte fmt chunk; samples are written by the caller. */
	private static ByteBuffer wav(final int encoding, final int channels, final int bytesPerSample,
			final int frames) {
		// Writes the 44-byte header. The RIFF size is 36 plus the data, since the 8-byte RIFF id
		// and size are not counted; byte rate and block align follow from channels and sample
		// width. The buffer is left positioned at the first sample.
		final int data = frames * channels * bytesPerSample;
		final ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16);
		wav.putShort((short) encoding).putShort((short) channels).putInt(RATE)
				.putInt(RATE * channels * bytesPerSample).putShort((short) (channels * bytesPerSample))
				.putShort((short) (8 * bytesPerSample));
		return wav.put("data".getBytes()).putInt(data);
	}

	@Test
	public void floatSpeechIsLowOverSilenceAndHighOverTone() throws IOException {
		// Half a second of silence, then half a second of a 440 Hz tone, stereo 32-bit float.
		final ByteBuffer wav = wav(3, 2, 4, RATE);
		for (int frame = 0; frame < RATE; frame++) {
			final float sample = frame < (RATE / 2) ? 0 : 0.5f * (float) Math.sin((2 * Math.PI * 440 * frame) / RATE);
			wav.putFloat(sample).putFloat(sample);
		}
		// The converted header must give encoding 1, two channels, the same rate and 16 bits; the
		// data size is 22050 frames × 2 channels × 2 bytes = 88200.
		final ByteBuffer pcm = ByteBuffer.wrap(WavPcm.toPcm16(wav.array())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, pcm.getShort(20));
		assertEquals(2, pcm.getShort(22));
		assertEquals(RATE, pcm.getInt(24));
		assertEquals(16, pcm.getShort(34));
		assertEquals(RATE * 2 * 2, pcm.getInt(40));
		final int frame = RATE / 2 + 10;
		// Frame 11035 lies in the tone half. Its left sample sits at 44 + 4 × frame and must equal
		// the 0.5 sine scaled by 32767, within 1.
		assertEquals(Math.round(0.5 * Math.sin((2 * Math.PI * 440 * frame) / RATE) * 32767), pcm.getShort(44 + 4 * frame), 1);

		final SpeechEnvelope envelope = SpeechEnvelope.ofWav(wav.array());
		assertEquals(1.0f, envelope.duration(), 1e-4f);
		// Levels are asked by time in seconds: 0.3 falls in the silence, so the level is exactly
		// 0, and 0.8 falls in the tone.
		assertEquals(0f, envelope.level(0.3f), 1e-6f);
		assertTrue(envelope.level(0.8f) > 0.9f);
	}

	@Test
	public void wavPcmConvertsIntegerSamplesAndRefusesTheRest() throws IOException {
		// Unsigned 8-bit 0x80, 0xFF and 0x00 become 0, 32512 and -32768, that is (b - 128) × 256;
		// for example (255 - 128) × 256 = 32512.
		final ByteBuffer eightBit = wav(1, 1, 1, 3).put((byte) 0x80).put((byte) 0xFF).put((byte) 0x00);
		final ByteBuffer pcm = ByteBuffer.wrap(WavPcm.toPcm16(eightBit.array())).order(ByteOrder.LITTLE_ENDIAN);
		// Three one-byte samples become 6 bytes of 16-bit data.
		assertEquals(6, pcm.getInt(40));
		assertEquals(0, pcm.getShort(44));
		assertEquals(32512, pcm.getShort(46));
		assertEquals(-32768, pcm.getShort(48));
		final byte[] sixteenBit = wav(1, 1, 2, 2).putShort((short) 1234).putShort((short) -5).array();
		assertArrayEquals(sixteenBit, WavPcm.toPcm16(sixteenBit));

		// The first input is a RIFF file whose type is not WAVE; the second declares encoding
		// 0x11, which toPcm16 refuses.
		final byte[] notWave = "RIFF\0\0\0\0AVI LIST".getBytes();
		final byte[] adpcm = wav(0x11, 1, 1, 4).array();
		for (final byte[] refused : new byte[][] { notWave, adpcm }) {
			try {
				WavPcm.toPcm16(refused);
				fail();
			}
			catch (final IOException expected) {
				assertNull(SpeechEnvelope.ofWav(refused));
			}
		}
	}
}
