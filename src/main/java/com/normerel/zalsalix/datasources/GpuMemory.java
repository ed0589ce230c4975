package com.normerel.zalsalix.datasources;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

/**
 * Reads the video memory size in megabytes through the NVX or ATI memory-info extensions; a GPU with neither
 * reports 0 and {@link GraphicsSettings} decides from the renderer name alone.
 */
public final class GpuMemory {

	private static final int GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047;

	private static final int TEXTURE_FREE_MEMORY_ATI = 0x87FC;

	private GpuMemory() {
	}

	private static long dedicatedMegabytes() {
		try {
			// Four ints of room, because the ATI query writes four values.
			final IntBuffer reply = BufferUtils.newIntBuffer(4);
			if (Gdx.graphics.supportsExtension("GL_NVX_gpu_memory_info")) {
				Gdx.gl.glGetIntegerv(GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX, reply);
				// The query reports kilobytes, so shifting by 10 divides by 1024, e.g. 8388608
				// becomes 8192.
				return (long) reply.get(0) >> 10;
			}
			if (Gdx.graphics.supportsExtension("GL_ATI_meminfo")) {
				Gdx.gl.glGetIntegerv(TEXTURE_FREE_MEMORY_ATI, reply);
				// This is free texture memory rather than the total dedicated amount.
				return (long) reply.get(0) >> 10;
			}
		}
		catch (final RuntimeException ignored) {
		}
		finally {
			// Clears any error the queries raised.
			Gdx.gl.glGetError();
		}
		return 0L;
	}

	public static int desktopDefaultTextureSize() {
		final GL20 gl = Gdx.gl;
		// With no GL context there is no renderer name or memory size to pass.
		if (gl == null) {
			return GraphicsSettings.desktopDefaultTextureSize(null, 0L);
		}
		return GraphicsSettings.desktopDefaultTextureSize(gl.glGetString(GL20.GL_RENDERER), dedicatedMegabytes());
	}
}
