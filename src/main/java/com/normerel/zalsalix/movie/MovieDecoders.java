package com.normerel.zalsalix.movie;

import java.io.Closeable;
import java.io.File;
import java.nio.ByteBuffer;

/**
 * Decodes the media in a cinematic.
 */
public interface MovieDecoders {
	interface SoundDecoder extends Closeable {
		int getSampleRate();

		int read(short[] out);
	}

	interface VideoDecoder extends Closeable {
		/**
		 * END alone is negative, so a sign test separates it from the other two.
		 */
		int END = -1;
		int NOT_YET = 0;
		int PICTURE = 1;

		/**
		 * Hands the decoder the next block of the encoded video, with its time in the
		 * video.
		 * A null block ends the video: the decoder gives out the pictures that it still
		 * holds, then END.
		 */
		void send(ByteBuffer data, long imageTime);

		int receive(MoviePicture out);
	}

	VideoDecoder openVideo(String codec, int width, int height);

	SoundDecoder openSound(File audio);
}
