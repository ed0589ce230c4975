/*
 * Decodes one ground tile set image into the layers of a shared GroundBanks slot and records
 * whether it is buildable. The slot is taken first, so with no free slot (-1) the image is still
 * decoded but never uploaded.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.environment;

import com.badlogic.gdx.graphics.GL30;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.units.Element;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.util.SafeParse;

/**
 * A single ground tile set, uploaded into a slot of the shared {@link GroundBanks}.
 */
public class GroundTexture {
	public final int slot;
	public boolean extended;
	private int tileSize;
	private String tileId;
	private boolean buildable;

	public GroundTexture(final String path, Element extraRow, final DataSource dataSource, final GL30 gl,
						 final int maxResolution, GroundBanks banks) {
		this.slot = banks.allocateSlot();
		if (extraRow != null) {
			tileId = extraRow.getId();
			final String buildableStr = extraRow.getField("buildable");
			// Buildable only when the field is non-empty and parses to exactly 1.
			buildable = !buildableStr.isEmpty() && SafeParse.parseInt(buildableStr) == 1;
		} else {
			buildable = true;
		}

		// Loads only when the path or its .dds sibling exists, treating the last four characters
		// as the extension.
		if (dataSource.findFirst(path,
				path.substring(0, path.length() - 4) + ".dds") != null) {
			final ImageUtils.RgbaImage image = ImageUtils.getAnyExtensionRgbaImage(dataSource, path,
					"ground texture: " + tileId, true, maxResolution);

			if (this.slot >= 0) {
				loadImage(gl, image, banks);
			}
		}
	}

	private void loadImage(final GL30 gl, final ImageUtils.RgbaImage image, final GroundBanks banks) {
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		// The atlas is four tiles tall, so a 256-pixel-high image gives 64-pixel tiles, and being
		// wider than tall marks the eight-column extended atlas.
		tileSize = (int) (imageHeight * 0.25);
		this.extended = imageWidth > imageHeight;

		banks.upload(gl, this.slot, image, tileSize, this.extended);
	}

	public boolean isBuildable() {
		return buildable;
	}
}
