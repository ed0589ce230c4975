/*
 * Keeps a terrain splat in step with a CImage. Each update first checks whether the image is
 * destroyed; if so, it drops the splat and returns false. Otherwise it rebuilds the splat under
 * this object's own key whenever position, water flag, type or constant-height settings differ
 * from those last laid. It then copies the image's packed RGBA color into the splat model.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.rendersim;

import com.normerel.zalsalix.viewer5.handlers.w3x.SplatModel;
import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CImage;

/**
 * Live visual for a {@link CImage}: a terrain splat covering the image's footprint, tinted by the
 * image's color and layered by its image type.
 */
public final class RenderImage {
	private static final float LOWEST_LAYER = 2.0f;
	private static final float LAYER_STEP = 0.5f;

	/**
	 * Counter that gives each RenderImage its own splat key, such as image#0 or image#1.
	 */
	private static int nextKey;

	private final War3MapViewer viewer;
	private final CImage image;
	private final String modelKey;

	private SplatModel model;
	private SplatModel.SplatMover mover;

	/**
	 * NaN compares unequal to every value, so these fields can never match before the first lay.
	 */
	private float laidX = Float.NaN;
	private float laidY = Float.NaN;
	private boolean laidAboveWater;
	private int laidType;
	private boolean laidConstantHeight;
	private float laidHeight;

	public RenderImage(final War3MapViewer viewer, final CImage image) {
		this.viewer = viewer;
		this.image = image;
		this.modelKey = "image#" + (nextKey++);
	}

	private static float layer(final int imageType) {
		// Image type clamped to 1..4; lower types are drawn in higher layers.
		return LOWEST_LAYER + ((4 - Math.max(1, Math.min(4, imageType))) * LAYER_STEP);
	}

	private void remove() {
		if (this.model != null) {
			this.viewer.terrain.removeSingleUberSplat(this.modelKey, this.model);
			this.model = null;
			this.mover = null;
		}
	}

	/** @return false once the image is destroyed. */
	public boolean update() {
		if (this.image.isDestroyed()) {
			remove();
			return false;
		}
		final float minX = this.image.getMinX();
		final float minY = this.image.getMinY();
		// Height is compared only when constant height was laid, since otherwise the laid height
		// is not applied.
		final boolean rebuild = (this.model == null) || (minX != this.laidX) || (minY != this.laidY)
				|| (this.image.isAboveWater() != this.laidAboveWater)
				|| (this.image.getImageType() != this.laidType)
				|| (this.image.isConstantHeight() != this.laidConstantHeight)
				|| (this.laidConstantHeight && (this.image.getHeight() != this.laidHeight));
		if (rebuild) {
			remove();
			this.laidX = minX;
			this.laidY = minY;
			this.laidAboveWater = this.image.isAboveWater();
			this.laidType = this.image.getImageType();
			this.mover = this.viewer.terrain.addImageSplat(this.modelKey, this.image.getFile(), minX, minY,
					minX + this.image.getSizeX(), minY + this.image.getSizeY(), this.laidAboveWater,
					layer(this.laidType));
			// The model is looked up by key after adding, because color writes below go to the
			// model rather than the mover.
			this.model = this.viewer.terrain.getSplatModel(this.modelKey);
			this.laidConstantHeight = this.image.isConstantHeight();
			this.laidHeight = this.image.getHeight();
			if ((this.mover != null) && this.laidConstantHeight) {
				this.mover.setHeightAbsolute(true, this.laidHeight);
			}
		}
		final int rgba = this.image.getColor();
		// Red sits in the top byte. For example, 0xFF8000FF gives red 1, green ≈ 0.502, blue 0 and
		// alpha 1.
		this.model.color[0] = ((rgba >>> 24) & 0xFF) / 255.0f;
		this.model.color[1] = ((rgba >>> 16) & 0xFF) / 255.0f;
		this.model.color[2] = ((rgba >>> 8) & 0xFF) / 255.0f;
		// An undrawn image keeps its splat but with alpha 0, so toggling drawing needs no rebuild.
		this.model.color[3] = this.image.isDrawn() ? ((rgba & 0xFF) / 255.0f) : 0f;
		return true;
	}
}
