/*
 * Exposes a texture's GL object handle and binding target; the nested class reads both straight
 * from a wrapped libGDX texture.
 */
package com.normerel.zalsalix.viewer5;

public interface ViewerTextureRenderable {

	int getGlHandle();

	int getGlTarget();

	static class GdxViewerTextureRenderable implements ViewerTextureRenderable {
		private final com.badlogic.gdx.graphics.Texture gdxTexture;

		public GdxViewerTextureRenderable(final com.badlogic.gdx.graphics.Texture gdxTexture) {
			this.gdxTexture = gdxTexture;
		}

		@Override
		public int getGlHandle() {
			return this.gdxTexture.getTextureObjectHandle();
		}

		@Override
		public int getGlTarget() {
			// The target comes from libGDX's public final field, so it stays the same for the
			// texture's lifetime.
			return this.gdxTexture.glTarget;
		}
	}
}
