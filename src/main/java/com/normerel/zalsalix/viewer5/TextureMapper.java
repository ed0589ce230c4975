/*
 * Pairs a model with a map from arbitrary header keys to textures; get returns null for any key
 * without an entry.
 */
package com.normerel.zalsalix.viewer5;

import java.util.HashMap;
import java.util.Map;

public class TextureMapper {
	public final Model model;
	public final Map<Object, Texture> textures;

	public TextureMapper(final Model model) {
		this.model = model;
		this.textures = new HashMap<>();
	}

	public TextureMapper(final Model model, final Map<Object, Texture> textures) {
		this.model = model;
		// Copies the given map into a new HashMap, so later changes to the caller's map do not
		// reach this one.
		this.textures = new HashMap<>(textures);
	}

	public Texture get(final Object header) { return this.textures.get(header); }
}
