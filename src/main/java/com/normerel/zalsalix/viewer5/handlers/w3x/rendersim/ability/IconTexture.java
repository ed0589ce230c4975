/*
 * Loads an icon texture through GameUI on first request and caches the outcome, retrying once with
 * the version suffix stripped when the exact path yields null.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim.ability;

import com.badlogic.gdx.graphics.Texture;
import com.normerel.zalsalix.parsers.fdf.GameUI;

public final class IconTexture {
	private final GameUI gameUI;
	private final String path;
	private Texture texture;
	private boolean loaded;

	public IconTexture(final GameUI gameUI, final String path) {
		this.gameUI = gameUI;
		this.path = path;
	}

	/**
	 * Strips a V plus one digit right before the extension, e.g. Icons\BTNFooV2.blp gives
	 * Icons\BTNFoo.blp; without that pattern it returns null.
	 */
	public static String unversioned(final String path) {
		int dot = path.lastIndexOf('.');
		if (dot == -1) {
			dot = path.length();
		}
		if (dot >= 2) {
			if ((path.charAt(dot - 2) == 'V') && Character.isDigit(path.charAt(dot - 1))) {
				return path.substring(0, dot - 2) + path.substring(dot);
			}
		}
		return null;
	}

	public Texture get() {
		// The loaded flag makes this a single attempt: a null result stays cached and is never
		// retried, and an empty path skips loading altogether.
		if (!this.loaded) {
			this.texture = this.path.isEmpty() ? null : this.gameUI.loadTexture(this.path);
			if ((this.texture == null) && !this.path.isEmpty()) {
				final String unversioned = unversioned(this.path);
				if (unversioned != null) {
					this.texture = this.gameUI.loadTexture(unversioned);
				}
			}
			this.loaded = true;
		}
		return this.texture;
	}

	public String getPath() {
		return this.path;
	}
}
