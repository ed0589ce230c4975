/*
 * Each picture is uniform: its Y plane is filled with the frame's first byte and both chroma
 * planes with 128, so it shows as plain grey.
 */
package com.normerel.zalsalix.stubs;

import com.normerel.zalsalix.movie.MovieDecoders;
import com.normerel.zalsalix.movie.MoviePicture;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for the phone's movie decoder (MediaCodec), which decodes nothing under Robolectric:
 * each frame that it is sent becomes a picture of the movie's size, grey with the frame's first
 * byte and the frame's time, given out in the order that the frames came; an empty frame (a dropped
 * one) gives none. A null frame ends the video. It decodes no sound.
 */
public final class FrameDecoders implements MovieDecoders {
	@Override
	public VideoDecoder openVideo(final String codec, final int width, final int height) {
		final ArrayDeque<Byte> frames = new ArrayDeque<>();
		final ArrayDeque<Long> times = new ArrayDeque<>();
		return new VideoDecoder() {
			private boolean ended;

			@Override
			public void send(final ByteBuffer data, final long imageTime) {
				if (data == null) {
					this.ended = true;
				}
				else if (data.hasRemaining()) {
					frames.add(data.get(data.position()));
					times.add(imageTime);
				}
			}

			@Override
			public int receive(final MoviePicture out) {
				if (frames.isEmpty()) {
					return this.ended ? END : NOT_YET;
				}
				out.setFormat(width, height, true, false, times.poll());
				final byte grey = frames.poll();
				for (int i = 0; i < out.getY().limit(); i++) {
					out.getY().put(i, grey);
				}
				for (int i = 0; i < out.getU().limit(); i++) {
					out.getU().put(i, (byte) 128);
					out.getV().put(i, (byte) 128);
				}
				return PICTURE;
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public SoundDecoder openSound(final File audio) {
		return null;
	}
}
