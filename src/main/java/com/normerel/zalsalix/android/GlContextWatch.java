package com.normerel.zalsalix.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.android.AndroidGL30;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.IntSet;
import com.normerel.zalsalix.util.GlMemory;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * Watches for the loss of the GL context.
 *
 * <p>A managed marker texture is uploaded a second time only when libGDX reloads its managed resources after the
 * context was lost. When that happens, the GPU memory ledger is reset, the old GL wrapper stops passing deletions
 * on to a context that is gone, and a fresh wrapper is installed before the listener is told.</p>
 */
final class GlContextWatch implements ApplicationListener {
	private static final String DROP_CONTEXT_FILE = "drop-gl-context";
	private static final String TAG = "Zalsalix";

	private final ApplicationListener listener;
	private final Runnable lost;

	/** Custom data of the marker texture, which notices the reload. */
	private final LossMarker marker = new LossMarker(this);

	/** The wrapped GL30, or {@code null} where there is none */
	private ContextGL30 gl;

	private Texture markerTexture;

	private GlContextWatch(final ApplicationListener listener, final Runnable lost) {
		super();

		this.listener = listener;
		this.lost = lost;
	}

	/** Handles a context loss noticed by the marker. */
	private void checkLost() {
		// Checked before every render, resize and resume, so the listener hears of the loss before
		// it draws again.
		if (this.marker.lost) {
			this.marker.lost = false;

			Log.w(TAG, "The GL context was lost; the screens are made again");

			final ContextGL30 previous = this.gl;
			// With no GL30 there is no wrapper to replace, and only the callback runs.
			if (previous != null) {
				// The old wrapper no longer passes deletions on to the lost context
				previous.lost = true;

				// The new wrapper starts with none of the old names. Because it deletes only names
				// in its own set, a name left from the lost context can never reach the new one,
				// even where it equals a name the new context has handed out.
				this.gl = new ContextGL30();
				if (previous.reloaded != null) {
					// Textures made during the reload belong to the new context, so they become
					// the names the new wrapper may delete.
					this.gl.textures.addAll(previous.reloaded);
				}

				Gdx.graphics.setGL30(this.gl);
			}

			// Runs after the new wrapper is installed, so whatever the callback sets off goes
			// through it.
			this.lost.run();
		}
	}

	/**
	 * In a debuggable build with the marker file in the files folder, makes the view drop its GL context at every
	 * pause, to test context loss.
	 */
	public static void dropContextOnPauseIfAsked(final Context context, final View view) {
		// All three must hold: a debuggable build, the marker file present, and a GLSurfaceView.
		if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				&& new File(context.getFilesDir(), GlContextWatch.DROP_CONTEXT_FILE).isFile()
				&& (view instanceof GLSurfaceView)) {
			Log.w(TAG, "Test mode: the GL context is dropped at every pause");

			((GLSurfaceView) view).setPreserveEGLContextOnPause(false);
		}
	}

	/** Called when the managed textures start being reloaded: what was held is gone. */
	private void reloading() {
		// GPU memory counted under the lost context no longer exists.
		GlMemory.reset();

		if (this.gl != null) {
			// Textures made during the reload are collected apart, starting with the marker itself
			this.gl.reloaded = new IntSet();
			// The marker's new name was generated before this set existed, so it went into the old
			// set and is added here by hand.
			this.gl.reloaded.add(this.markerTexture.getTextureObjectHandle());
		}
	}

	public static ApplicationListener watch(final ApplicationListener listener, final Runnable lost) {
		return new GlContextWatch(listener, lost);
	}

	@Override
	public void create() {
		final Graphics graphics = Gdx.graphics;
		GlMemory.configure();

		// Without GL30 the plain GL stays in place and gl stays null, so nothing is tracked for
		// deletion.
		if (graphics.getGL30() != null) {
			this.gl = new ContextGL30();
			graphics.setGL30(this.gl);
		}

		// Made before the listener's resources
		this.markerTexture = new Texture(this.marker);

		this.listener.create();
	}

	@Override
	public void dispose() {
		// The listener is disposed before the marker, the reverse of create.
		this.listener.dispose();

		if (this.markerTexture != null) {
			this.markerTexture.dispose();
			this.markerTexture = null;
		}
	}

	@Override
	public void pause() {
		this.listener.pause();
	}

	@Override
	public void render() {
		checkLost();
		this.listener.render();
	}

	@Override
	public void resize(final int width, final int height) {
		checkLost();
		this.listener.resize(width, height);
	}

	@Override
	public void resume() {
		checkLost();
		this.listener.resume();
	}

	/** A one pixel managed texture whose second upload shows that the context was lost. */
	private static final class LossMarker implements TextureData {
		private final GlContextWatch watch;

		/** Whether it has been uploaded once. */
		private boolean made;

		private boolean lost;

		public LossMarker(final GlContextWatch watch) {
			super();

			this.watch = watch;
		}

		@Override
		public void consumeCustomData(final int target) {
			// The first call is the upload made by the constructor; only later calls mean a
			// reload.
			if (this.made) {
				// A second upload means the managed textures are being reloaded
				this.lost = true;
				this.watch.reloading();
			}

			this.made = true;

			// Four bytes is one RGBA8888 pixel, matching getFormat, getWidth and getHeight.
			Gdx.gl.glTexImage2D(target, 0, GL20.GL_RGBA, 1, 1, 0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE,
					BufferUtils.newByteBuffer(4));
		}

		@Override
		public Pixmap consumePixmap() {
			// Custom data is uploaded through consumeCustomData, so a pixmap is never needed.
			throw new GdxRuntimeException("Custom texture data");
		}

		@Override
		public boolean disposePixmap() {
			return false;
		}

		@Override
		public Pixmap.Format getFormat() {
			return Pixmap.Format.RGBA8888;
		}

		@Override
		public int getHeight() {
			return 1;
		}

		@Override
		public TextureDataType getType() {
			return TextureDataType.Custom;
		}

		@Override
		public int getWidth() {
			return 1;
		}

		@Override
		public boolean isManaged() {
			// Managed, so libGDX uploads it again after a context loss, which is what the watch
			// relies on.
			return true;
		}

		@Override
		public boolean isPrepared() {
			return true;
		}

		@Override
		public void prepare() {
			// The data is made in consumeCustomData, and there is nothing else here
		}

		@Override
		public boolean useMipMaps() {
			return false;
		}
	}

	/** GL30 that reports to the memory ledger and skips deletions once its context is lost. */
	private static final class ContextGL30 extends AndroidGL30 {
		/** Texture names made under this context; only these are deleted. */
		private final IntSet textures = new IntSet();

		/** Texture names made during a reload, or {@code null} outside one. */
		private IntSet reloaded;

		/** Set once the context is lost. */
		private volatile boolean lost;

		/** Records a texture name, in the reload set while a reload is under way. */
		private void made(final int t) {
			(this.reloaded == null ? this.textures : this.reloaded).add(t);
		}

		/** Whether deletions are skipped, because the context is lost. */
		private boolean quiet() {
			return this.lost;
		}

		private ContextGL30() {
			super();
		}

		@Override
		public void glActiveTexture(final int texture) {
			if (GlMemory.ON) {
				GlMemory.activeTexture(texture);
			}
			super.glActiveTexture(texture);
		}

		@Override
		public void glBindBuffer(final int target, final int buffer) {
			if (GlMemory.ON) {
				GlMemory.bindBuffer(target, buffer);
			}
			super.glBindBuffer(target, buffer);
		}

		@Override
		public void glBindBufferBase(final int target, final int index, final int buffer) {
			if (GlMemory.ON) {
				GlMemory.bindBuffer(target, buffer);
			}
			super.glBindBufferBase(target, index, buffer);
		}

		@Override
		public void glBindBufferRange(final int target, final int index, final int buffer, final int offset,
				final int size) {
			if (GlMemory.ON) {
				GlMemory.bindBuffer(target, buffer);
			}
			super.glBindBufferRange(target, index, buffer, offset, size);
		}

		@Override
		public void glBindRenderbuffer(final int target, final int renderbuffer) {
			if (GlMemory.ON) {
				GlMemory.bindRenderbuffer(renderbuffer);
			}
			super.glBindRenderbuffer(target, renderbuffer);
		}

		@Override
		public void glBindTexture(final int target, final int texture) {
			if (GlMemory.ON) {
				GlMemory.bindTexture(target, texture);
			}
			super.glBindTexture(target, texture);
		}

		@Override
		public void glBindVertexArray(final int vertexArray) {
			if (GlMemory.ON) {
				GlMemory.bindVertexArray(vertexArray);
			}
			super.glBindVertexArray(vertexArray);
		}

		@Override
		public void glBufferData(final int target, final int size, final Buffer data, final int usage) {
			if (GlMemory.ON) {
				GlMemory.bufferData(target, size);
			}
			super.glBufferData(target, size, data, usage);
		}

		@Override
		public void glCompressedTexImage2D(final int target, final int level, final int internalformat, final int width,
				final int height, final int border, final int imageSize, final Buffer data) {
			if (GlMemory.ON) {
				GlMemory.compressedTexImage(target, level, internalformat, width, height, imageSize);
			}
			super.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data);
		}

		@Override
		public void glDeleteBuffer(final int buffer) {
			if (GlMemory.ON) {
				GlMemory.deleteBuffer(buffer);
			}
			if (!quiet()) {
				super.glDeleteBuffer(buffer);
			}
		}

		@Override
		public void glDeleteBuffers(final int n, final IntBuffer buffers) {
			if (GlMemory.ON) {
				// Absolute reads leave the buffer position unchanged for the call below.
				for (int i = 0; i < n; i++) {
					GlMemory.deleteBuffer(buffers.get(buffers.position() + i));
				}
			}
			if (!quiet()) {
				super.glDeleteBuffers(n, buffers);
			}
		}

		@Override
		public void glDeleteFramebuffer(final int framebuffer) {
			if (!quiet()) {
				super.glDeleteFramebuffer(framebuffer);
			}
		}

		@Override
		public void glDeleteFramebuffers(final int n, final IntBuffer framebuffers) {
			if (!quiet()) {
				super.glDeleteFramebuffers(n, framebuffers);
			}
		}

		@Override
		public void glDeleteProgram(final int program) {
			if (!quiet()) {
				super.glDeleteProgram(program);
			}
		}

		@Override
		public void glDeleteQueries(final int n, final int[] queries, final int offset) {
			if (!quiet()) {
				super.glDeleteQueries(n, queries, offset);
			}
		}

		@Override
		public void glDeleteQueries(final int n, final IntBuffer queries) {
			if (!quiet()) {
				super.glDeleteQueries(n, queries);
			}
		}

		@Override
		public void glDeleteRenderbuffer(final int renderbuffer) {
			if (GlMemory.ON) {
				GlMemory.deleteRenderbuffer(renderbuffer);
			}
			if (!quiet()) {
				super.glDeleteRenderbuffer(renderbuffer);
			}
		}

		@Override
		public void glDeleteRenderbuffers(final int n, final IntBuffer renderbuffers) {
			if (GlMemory.ON) {
				for (int i = 0; i < n; i++) {
					GlMemory.deleteRenderbuffer(renderbuffers.get(renderbuffers.position() + i));
				}
			}
			if (!quiet()) {
				super.glDeleteRenderbuffers(n, renderbuffers);
			}
		}

		@Override
		public void glDeleteSamplers(final int n, final int[] samplers, final int offset) {
			if (!quiet()) {
				super.glDeleteSamplers(n, samplers, offset);
			}
		}

		@Override
		public void glDeleteSamplers(final int n, final IntBuffer samplers) {
			if (!quiet()) {
				super.glDeleteSamplers(n, samplers);
			}
		}

		@Override
		public void glDeleteShader(final int shader) {
			if (!quiet()) {
				super.glDeleteShader(shader);
			}
		}

		@Override
		public void glDeleteTexture(final int texture) {
			if (GlMemory.ON) {
				GlMemory.deleteTexture(texture);
			}

			// Only names this wrapper made are deleted. Removing the name also stops a second
			// delete of it from being passed on.
			if (!quiet() && this.textures.remove(texture)) {
				super.glDeleteTexture(texture);
			}
		}

		@Override
		public void glDeleteTextures(final int n, final IntBuffer textures) {
			// One by one, so that each goes through glDeleteTexture
			for (int i = 0; i < n; i++) {
				// Going name by name keeps both the ledger and the set check for each texture.
				glDeleteTexture(textures.get(textures.position() + i));
			}
		}

		@Override
		public void glDeleteTransformFeedbacks(final int n, final int[] ids, final int offset) {
			if (!quiet()) {
				super.glDeleteTransformFeedbacks(n, ids, offset);
			}
		}

		@Override
		public void glDeleteTransformFeedbacks(final int n, final IntBuffer ids) {
			if (!quiet()) {
				super.glDeleteTransformFeedbacks(n, ids);
			}
		}

		@Override
		public void glDeleteVertexArrays(final int n, final int[] arrays, final int offset) {
			if (!quiet()) {
				super.glDeleteVertexArrays(n, arrays, offset);
			}
		}

		@Override
		public void glDeleteVertexArrays(final int n, final IntBuffer arrays) {
			if (!quiet()) {
				super.glDeleteVertexArrays(n, arrays);
			}
		}

		@Override
		public int glGenTexture() {
			final int texture = super.glGenTexture();
			made(texture);
			return texture;
		}

		@Override
		public void glGenTextures(final int n, final IntBuffer textures) {
			super.glGenTextures(n, textures);
			for (int i = 0; i < n; i++) {
				// Absolute reads, so all n new names are recorded without moving the buffer
				// position.
				made(textures.get(textures.position() + i));
			}
		}

		@Override
		public void glGenerateMipmap(final int target) {
			if (GlMemory.ON) {
				GlMemory.generateMipmap(target);
			}
			super.glGenerateMipmap(target);
		}

		@Override
		public void glRenderbufferStorage(final int target, final int internalformat, final int width,
				final int height) {
			if (GlMemory.ON) {
				// A sample count of 1 is an ordinary single-sampled renderbuffer.
				GlMemory.renderbufferStorage(internalformat, width, height, 1);
			}
			super.glRenderbufferStorage(target, internalformat, width, height);
		}

		@Override
		public void glRenderbufferStorageMultisample(final int target, final int samples, final int internalformat,
				final int width, final int height) {
			if (GlMemory.ON) {
				GlMemory.renderbufferStorage(internalformat, width, height, samples);
			}
			super.glRenderbufferStorageMultisample(target, samples, internalformat, width, height);
		}

		@Override
		public void glTexImage2D(final int target, final int level, final int internalformat, final int width,
				final int height, final int border, final int format, final int type, final Buffer pixels) {
			if (GlMemory.ON) {
				// A depth of 1 counts a 2D image as one layer.
				GlMemory.texImage(target, level, internalformat, width, height, 1, format, type);
			}
			super.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
		}

		@Override
		public void glTexImage2D(final int target, final int level, final int internalformat, final int width,
				final int height, final int border, final int format, final int type, final int offset) {
			if (GlMemory.ON) {
				GlMemory.texImage(target, level, internalformat, width, height, 1, format, type);
			}
			super.glTexImage2D(target, level, internalformat, width, height, border, format, type, offset);
		}

		@Override
		public void glTexImage3D(final int target, final int level, final int internalformat, final int width,
				final int height, final int depth, final int border, final int format, final int type,
				final Buffer pixels) {
			if (GlMemory.ON) {
				GlMemory.texImage(target, level, internalformat, width, height, depth, format, type);
			}
			super.glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, pixels);
		}

		@Override
		public void glTexImage3D(final int target, final int level, final int internalformat, final int width,
				final int height, final int depth, final int border, final int format, final int type,
				final int offset) {
			if (GlMemory.ON) {
				GlMemory.texImage(target, level, internalformat, width, height, depth, format, type);
			}
			super.glTexImage3D(target, level, internalformat, width, height, depth, border, format, type, offset);
		}
	}
}
