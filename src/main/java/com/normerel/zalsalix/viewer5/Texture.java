/*
 * Base for texture resources: subclasses do the GL binding, sizing and wrapping. This class only
 * stores two flags, pending and fallback, which callers set and read; the setters change nothing
 * else. WebGL.bindTexture makes the unit active before calling internalBind, so internalBind binds
 * to whatever unit is active.
 */
package com.normerel.zalsalix.viewer5;

import com.normerel.zalsalix.viewer5.handlers.ResourceHandler;

/**
 * A texture resource: bound to a texture unit for drawing, and pending while
 * its pixels are still being prepared.
 */
public abstract class Texture extends HandlerResource<ResourceHandler> implements ViewerTextureRenderable {
	/**
	 * Starts false and changes only through setPending.
	 */
	private boolean pending;
	/**
	 * Starts false and changes only through setFallback.
	 */
	private boolean fallback;

	public Texture(final ModelViewer viewer, final String extension, final PathSolver pathSolver,
			final String fetchUrl, final ResourceHandler handler) {
		super(viewer, extension, pathSolver, fetchUrl, handler);
	}

	/**
	 * Binds this texture to the given texture unit.
	 */
	public abstract void bind(int unit);

	/**
	 * Binds this texture to the active unit.
	 */
	public abstract void internalBind();

	public abstract void dispose();

	/**
	 * Notes that the texture was drawn this frame.
	 */
	public abstract void markDrawn();

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void setWrapS(boolean wrapS);

	public abstract void setWrapT(boolean wrapT);

	/**
	 * True while the pixels are not uploaded yet (deferred decoding, or a reload
	 * without anything to show meanwhile).
	 */
	public boolean isPending() {
		return this.pending;
	}

	public void setPending(final boolean pending) {
		this.pending = pending;
	}

	/**
	 * True when a neutral colour stands in for a file that could not be shown.
	 */
	public boolean isFallback() {
		return this.fallback;
	}

	public void setFallback(final boolean fallback) {
		this.fallback = fallback;
	}
}
