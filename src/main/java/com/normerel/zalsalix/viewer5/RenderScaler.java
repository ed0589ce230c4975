package com.normerel.zalsalix.viewer5;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.math.Rectangle;
import com.normerel.zalsalix.util.Log;

/**
 * Draws the scene into a scaled off-screen target and stretches it over the
 * viewport at the end of the frame.
 */
public final class RenderScaler {
	/** The framebuffer the scene is being drawn INTO, or 0 for the window. */
	private static int currentTarget;

	public static int currentTarget() {
		return currentTarget;
	}

	private int framebuffer;
	private int colorBuffer;
	private int depthBuffer;
	private int width;
	private int height;
	private boolean failed;

	/**
	 * Binds the off-screen target at the scaled size, or reports that drawing at full
	 * size is the better outcome. A target that will not build logs once and then gets
	 * out of the way.
	 */
	public boolean begin(final int baseWidth, final int baseHeight, final float scale) {
		if (this.failed) {
			return false;
		}
		// Rounded up, never below 1. 1001 at 0.5 gives 501, and a scale of 0 gives 1.
		final int scaledWidth = Math.max(1, (int) Math.ceil(baseWidth * scale));
		final int scaledHeight = Math.max(1, (int) Math.ceil(baseHeight * scale));
		final GL30 gl = Gdx.gl30;

		// The target is rebuilt only when the scaled size changes.
		if (this.framebuffer == 0 || scaledWidth != this.width || scaledHeight != this.height) {
			// The old target is freed first, which also resets currentTarget if it pointed here.
			dispose();

			this.framebuffer = gl.glGenFramebuffer();
			this.colorBuffer = gl.glGenRenderbuffer();
			this.depthBuffer = gl.glGenRenderbuffer();

			gl.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.colorBuffer);
			gl.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_RGBA8, scaledWidth, scaledHeight);

			gl.glBindRenderbuffer(GL30.GL_RENDERBUFFER, this.depthBuffer);
			gl.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_DEPTH_COMPONENT24, scaledWidth, scaledHeight);
			gl.glBindRenderbuffer(GL30.GL_RENDERBUFFER, 0);

			gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebuffer);
			gl.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_RENDERBUFFER,
					this.colorBuffer);
			gl.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT, GL30.GL_RENDERBUFFER,
					this.depthBuffer);

			final int status = gl.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
			// Back to the default framebuffer before acting on the status.
			gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

			if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
				Log.error("The render scale target is incomplete (" + status + "); drawing at full size");
				// This never resets, so every later begin returns false at once.
				this.failed = true;
				dispose();
				return false;
			}

			this.width = scaledWidth;
			this.height = scaledHeight;
		}

		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, this.framebuffer);
		// currentTarget is static and shared by every scaler.
		currentTarget = this.framebuffer;
		return true;
	}

	public void dispose() {
		// The current target must not point at a framebuffer that no longer exists.
		if (currentTarget == this.framebuffer) {
			currentTarget = 0;
		}
		if (this.framebuffer != 0) {
			Gdx.gl30.glDeleteFramebuffer(this.framebuffer);
			Gdx.gl30.glDeleteRenderbuffer(this.colorBuffer);
			Gdx.gl30.glDeleteRenderbuffer(this.depthBuffer);
		}
		this.framebuffer = 0;
		this.colorBuffer = 0;
		this.depthBuffer = 0;
		this.width = 0;
		this.height = 0;
	}

	/**
	 * Scales the already-drawn target back into the viewport rectangle of the
	 * window.
	 */
	public void end(final Rectangle viewportRectangle, final float scale) {
		final GL30 gl = Gdx.gl30;
		currentTarget = 0;
		gl.glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);

		// The source is the viewport scaled into the target. The destination is the unscaled
		// viewport in the window.
		final int viewportX = Scene.scaled(viewportRectangle.x, scale);
		final int viewportY = Scene.scaled(viewportRectangle.y, scale);
		final int viewportWidth = Math.max(1, Scene.scaled(viewportRectangle.width, scale));
		final int viewportHeight = Math.max(1, Scene.scaled(viewportRectangle.height, scale));

		final int dstX0 = (int) viewportRectangle.x;
		final int dstY0 = (int) viewportRectangle.y;
		final int dstX1 = dstX0 + (int) viewportRectangle.width;
		final int dstY1 = dstY0 + (int) viewportRectangle.height;

		gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.framebuffer);
		gl.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, 0);
		// The scissor test also clips blits. It is re-enabled afterwards whatever its earlier
		// state was.
		gl.glDisable(GL20.GL_SCISSOR_TEST);
		// The blit writes every colour channel.
		gl.glColorMask(true, true, true, true);
		// Only colour is copied; depth stays in the off-screen target.
		gl.glBlitFramebuffer(viewportX, viewportY, viewportX + viewportWidth, viewportY + viewportHeight, dstX0, dstY0,
				dstX1, dstY1, GL20.GL_COLOR_BUFFER_BIT, GL20.GL_LINEAR);

		gl.glEnable(GL20.GL_SCISSOR_TEST);
		// Leave no read framebuffer bound for later passes.
		gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
	}
}
