package com.normerel.zalsalix.android;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.normerel.zalsalix.parsers.facefx.SpeechEnvelope;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads the loudness envelope out of a speech file by decoding it to 16-bit PCM.
 */
final class SpeechDecoder {
	/** The most decoded bytes read from one file. */
	private static final long MAX_BYTES = 24L << 20;
	/**
	 * Each dequeue waits up to 10 ms.
	 */
	private static final long TIMEOUT_US = 10_000;

	private SpeechDecoder() {
	}

	/**
	 * Decodes the first audio track of the file at the path with the platform's MediaCodec and builds its envelope.
	 * Returns null when the file has no audio track, does not decode to 16-bit PCM, or cannot be decoded.
	 */
	public static SpeechEnvelope envelope(String path) {
		MediaExtractor extractor = new MediaExtractor();
		MediaCodec codec = null;
		try {
			extractor.setDataSource(path);
			MediaFormat format = null;
			for (int i = 0; i < extractor.getTrackCount(); i++) {
				MediaFormat f = extractor.getTrackFormat(i);
				String mime = f.getString(MediaFormat.KEY_MIME);
				if (mime != null && mime.startsWith("audio/")) {
					format = f;
					extractor.selectTrack(i);
					break;
				}
			}
			if (format == null) {
				return null;
			}
			codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			codec.configure(format, null, null, 0);
			codec.start();
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// These are the container's values until the decoder reports its output format.
			int channels = format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
					? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1;
			int sampleRate = format.containsKey(MediaFormat.KEY_SAMPLE_RATE)
					? format.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 44100;
			boolean sawInputEos = false, sawOutputEos = false;
			int idleRounds = 0;
			// The loop stops at output end of stream, at 24 MB of PCM, or after 500 polls in a row
			// without output, which is at least 5 s of waiting.
			while (!sawOutputEos && pcm.size() < MAX_BYTES && idleRounds < 500) {
				if (!sawInputEos) {
					int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
					if (inIndex >= 0) {
						ByteBuffer input = codec.getInputBuffer(inIndex);
						int sampleSize = extractor.readSampleData(input, 0);
						if (sampleSize < 0) {
							codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							sawInputEos = true;
						} else {
							codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.getSampleTime(), 0);
							// The extractor advances only after its sample has been queued.
							extractor.advance();
						}
					}
				}
				int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outIndex >= 0) {
					ByteBuffer output = codec.getOutputBuffer(outIndex);
					if (output != null && info.size > 0) {
						byte[] chunk = new byte[info.size];
						// The data is copied out from info.offset before the buffer is handed
						// back.
						output.position(info.offset);
						output.get(chunk);
						pcm.write(chunk, 0, chunk.length);
					}
					// Every dequeued output buffer must be released, or the decoder stalls waiting
					// for free buffers.
					codec.releaseOutputBuffer(outIndex, false);
					sawOutputEos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
					idleRounds = 0;
				} else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat out = codec.getOutputFormat();
					channels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					sampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
					int pcmEncoding = out.containsKey(MediaFormat.KEY_PCM_ENCODING)
							? out.getInteger(MediaFormat.KEY_PCM_ENCODING) : AudioFormat.ENCODING_PCM_16BIT;
					if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) {
						return null; // only 16-bit PCM is read here
					}
				} else {
					idleRounds++;
				}
			}
			byte[] bytes = pcm.toByteArray();
			// Output cut off at the size cap still yields an envelope of what was decoded.
			return SpeechEnvelope.ofPcm16(bytes, bytes.length, channels, sampleRate);
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			// Runs on every return path, including the early nulls, so the codec and extractor are
			// always released.
			if (codec != null) {
				try {
					codec.stop();
				} catch (RuntimeException e) {
					// a codec that refused to start has nothing to stop
				}
				codec.release();
			}
			extractor.release();
		}
	}
}
