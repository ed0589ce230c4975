/*
 * Decodes a movie's video on the phone. An AVI codec tag is mapped to a MediaCodec MIME type, a
 * regular decoder is found for it, and that decoder is started with flexible YUV 4:2:0 output.
 * Video takes compressed frames through send, where null data marks the end of the stream. receive
 * polls without waiting for one decoded image, copies its cropped Y, U and V planes into the
 * MoviePicture and releases the buffer. After an end-of-stream buffer, receive keeps answering
 * END; close stops and releases the codec.
 */
package com.normerel.zalsalix.android;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.normerel.zalsalix.movie.MovieDecoders;
import com.normerel.zalsalix.movie.MoviePicture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The phone's movie decoders: a movie's video through {@link MediaCodec}, each decoded image copied
 * into the three planes of a {@link MoviePicture}. A codec that the phone cannot decode gives no
 * decoder. The sound track is played by {@link MovieActivity}'s MediaPlayer, so no sound decoder is
 * given out.
 */
final class AndroidMovieDecoders implements MovieDecoders {
	private static final String TAG = "Zalsalix";
	/** How long send waits for a free input buffer. */
	private static final long INPUT_WAIT_MICROS = 20_000;

	/** The MIME type of an AVI codec that MediaCodec may know, or null. */
	private static String mime(final String codec) {
		// The match ignores case in a locale-independent way, so "avc1" and "AVC1" both give AVC.
		switch (codec.toUpperCase(Locale.ROOT)) {
		case "H264":
		case "X264":
		case "AVC1":
			return MediaFormat.MIMETYPE_VIDEO_AVC;
		case "HEVC":
		case "H265":
		case "HVC1":
			return MediaFormat.MIMETYPE_VIDEO_HEVC;
		case "XVID":
		case "DIVX":
		case "DX50":
		case "FMP4":
		case "MP4V":
			return MediaFormat.MIMETYPE_VIDEO_MPEG4;
		case "VP80":
			return MediaFormat.MIMETYPE_VIDEO_VP8;
		case "VP90":
			return MediaFormat.MIMETYPE_VIDEO_VP9;
		case "AV01":
			return MediaFormat.MIMETYPE_VIDEO_AV1;
		default:
			return null;
		}
	}

	@Override
	public VideoDecoder openVideo(final String codec, final int width, final int height) {
		final String mime = mime(codec);
		// An unknown tag gives a null format and so a null name, which leads to the warning and no
		// decoder.
		final MediaFormat format = mime == null ? null : MediaFormat.createVideoFormat(mime, width, height);
		final String name = format == null ? null
				: new MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format);
		if (name == null) {
			Log.w(TAG, "No decoder for the movie codec " + codec + ": the movie plays without its pictures");
			return null;
		}
		MediaCodec decoder = null;
		try {
			decoder = MediaCodec.createByCodecName(name);
			// Flexible YUV 4:2:0, so that every output buffer can be read as an Image of three planes.
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
			decoder.configure(format, null, null, 0);
			decoder.start();
			return new Video(decoder);
		}
		catch (final IOException | RuntimeException e) {
			Log.w(TAG, "Unable to start the decoder " + name, e);
			if (decoder != null) {
				// A codec that was created but failed to configure or start is released here,
				// because no Video will own it.
				decoder.release();
			}
			return null;
		}
	}

	@Override
	public SoundDecoder openSound(final File audio) {
		// Always null, so the caller never gets a sound decoder from this class.
		return null;
	}

	/** Copies the visible part of an image plane into a tightly packed picture plane. */
	private static void copy(final Image.Plane plane, final int left, final int top, final int width, final int height,
			final ByteBuffer to) {
		final ByteBuffer from = plane.getBuffer();
		final int row = plane.getRowStride();
		final int step = plane.getPixelStride();
		for (int y = 0; y < height; y++) {
			// For example, a row stride of 1920, a pixel stride of 2, left 4 and top 2 give at =
			// 2*1920 + 4*2 = 3848 for y = 0, and x = 1 then reads byte 3850.
			final int at = ((top + y) * row) + (left * step);
			for (int x = 0; x < width; x++) {
				// Absolute puts leave the plane's position at 0, where the texture upload reads.
				to.put((y * width) + x, from.get(at + (x * step)));
			}
		}
	}

	private static final class Video implements VideoDecoder {
		private final MediaCodec codec;
		private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		private boolean ended;

		Video(final MediaCodec codec) {
			this.codec = codec;
		}

		@Override
		public void send(final ByteBuffer data, final long imageTime) {
			// Waits up to 20 ms. If no input buffer frees in that time, the frame is refused with
			// an exception rather than silently dropped.
			final int index = this.codec.dequeueInputBuffer(INPUT_WAIT_MICROS);
			if (index < 0) {
				throw new IllegalStateException("The movie decoder takes no more frames");
			}
			if (data == null) {
				// Null data queues an empty buffer that carries only the end-of-stream flag.
				this.codec.queueInputBuffer(index, 0, 0, imageTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return;
			}
			// The size is taken before the put, which moves data's position up to its limit.
			final int size = data.remaining();
			this.codec.getInputBuffer(index).put(data);
			this.codec.queueInputBuffer(index, 0, size, imageTime, 0);
		}

		@Override
		public int receive(final MoviePicture out) {
			if (this.ended) {
				return END;
			}
			int index;
			// A change of the output format comes before the buffers in the new format.
			do {
				index = this.codec.dequeueOutputBuffer(this.info, 0);
			}
			while ((index < 0) && (index != MediaCodec.INFO_TRY_AGAIN_LATER));
			if (index < 0) {
				return NOT_YET;
			}
			// The end flag is kept, so every later call returns END without touching the codec.
			this.ended = (this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
			// A zero-size buffer, such as a bare end-of-stream marker, has no image to copy.
			final Image image = this.info.size > 0 ? this.codec.getOutputImage(index) : null;
			if (image != null) {
				final MediaFormat format = this.codec.getOutputFormat(index);
				final Rect crop = image.getCropRect();
				out.setFormat(crop.width(), crop.height(),
						format.containsKey(MediaFormat.KEY_COLOR_RANGE)
								&& (format.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL),
						format.containsKey(MediaFormat.KEY_COLOR_STANDARD)
								&& (format.getInteger(MediaFormat.KEY_COLOR_STANDARD) == MediaFormat.COLOR_STANDARD_BT709),
						this.info.presentationTimeUs);
				final Image.Plane[] planes = image.getPlanes();
				copy(planes[0], crop.left, crop.top, out.getWidth(), out.getHeight(), out.getY());
				// The chroma planes are half width and half height in 4:2:0, so the crop offsets
				// are halved: crop left 6 and top 4 read from 3 and 2.
				copy(planes[1], crop.left / 2, crop.top / 2, out.getChromaWidth(), out.getChromaHeight(), out.getU());
				copy(planes[2], crop.left / 2, crop.top / 2, out.getChromaWidth(), out.getChromaHeight(), out.getV());
				image.close();
			}
			this.codec.releaseOutputBuffer(index, false);
			// PICTURE is returned even when this buffer also ended the stream, and the next call
			// then returns END.
			return image != null ? PICTURE : this.ended ? END : NOT_YET;
		}

		@Override
		public void close() {
			try {
				this.codec.stop();
			}
			catch (final RuntimeException e) {
				Log.w(TAG, "Unable to stop the movie decoder", e);
			}
			// Release runs even when stop threw, so the codec's resources are always given back.
			this.codec.release();
		}
	}
}
