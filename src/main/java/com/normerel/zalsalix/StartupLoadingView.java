package com.normerel.zalsalix;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.normerel.zalsalix.datasources.DataSource;
import com.normerel.zalsalix.util.ImageUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.ReforgedLoadingBar;

/**
 * Owns everything the launcher draws while the engine loads: a black full-screen plate with the
 * Warcraft III loading bar (the Reforged bar when the game data has one, otherwise the classic
 * WC3 bar textures, or a plain drawn bar if neither is found) laid over it.
 */
final class StartupLoadingView {
	private static final String BAR = "UI\\Glues\\Loading\\LoadBar\\Loading-Bar";
	/** The bar's width divided by its height. */
	private static final float BAR_ASPECT = 8.008f;
	/** The bar's bottom edge as a fraction of the screen height. */
	private static final float BAR_BOTTOM_OF_HEIGHT = 0.0548f;
	/** The bar's width as a fraction of the widest 4:3 area that fits the screen. */
	private static final float BAR_WIDTH_OF_4_3 = 0.5726f;
	private static final String MODEL_TEXTURES = "Textures\\Loading-Bar";

	/**
	 * Insets (left, right, bottom, top) of the bar's channel, as fractions of the bar rect; the
	 * background and fill pieces are drawn into this area.
	 */
	private static final float[] CHANNEL = {0.0593f, 0.0642f, 0.2692f, 0.2710f};
	/** Insets (left, right, bottom, top) of the glass piece, as fractions of the bar rect. */
	private static final float[] GLASS = {0.0699f, 0.0685f, 0.5175f, 0.3409f};

	private final SpriteBatch batch = new SpriteBatch();
	private final ShapeRenderer shapes = new ShapeRenderer();
	private ReforgedLoadingBar reforgedBar;
	private Texture barBackground;
	private Texture barFill;
	private Texture barGlass;
	private Texture barBorder;

	/** Loads the game's loading-bar art from the merged data sources, if the game has any. */
	void loadGameTextures(final DataSource dataSource, final boolean reforged) {
		if (reforged) {
			this.reforgedBar = ReforgedLoadingBar.load(dataSource);
			// When the Reforged bar loads, the classic textures stay null and render takes the
			// Reforged path.
			if (this.reforgedBar != null) {
				return;
			}
		}
		// Background and glass are tried under Textures\ first, then under
		// UI\Glues\Loading\LoadBar\, with any extension.
		this.barBackground = loadEither(dataSource, MODEL_TEXTURES + "Background.blp",
				BAR + "Background.blp");
		// The fill and border are only looked up under UI\Glues\Loading\LoadBar\.
		this.barFill = load(dataSource, BAR + "Fill.blp");
		this.barGlass = loadEither(dataSource, MODEL_TEXTURES + "Glass.blp", BAR + "Glass.blp");
		this.barBorder = load(dataSource, BAR + "Border.blp");
	}

	private static Texture loadEither(final DataSource dataSource, final String reforgedPath,
			final String wc3Path) {
		final Texture texture = load(dataSource, reforgedPath);
		return texture != null ? texture : load(dataSource, wc3Path);
	}

	private static Texture load(final DataSource dataSource, final String path) {
		try {
			return ImageUtils.getAnyExtensionTexture(dataSource, path);
		}
		catch (final RuntimeException exc) {
			return null; // the game simply has no such piece
		}
	}

	/**
	 * Draws one frame: the black plate and the bar, filled to {@code progress} (0..1). The fill
	 * grows left to right like a WC3 loading bar.
	 */
	void render(final float progress, final boolean showBar) {
		final int width = Gdx.graphics.getWidth();
		final int height = Gdx.graphics.getHeight();
		Gdx.gl.glViewport(0, 0, width, height);
		// clear the whole screen, whatever scissor rect may be left over
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

		// y-up pixel space covering the whole screen
		this.batch.getProjectionMatrix().setToOrtho2D(0, 0, width, height);
		// The shapes use the batch's matrix, so this must follow setToOrtho2D each frame to track
		// a resized window.
		this.shapes.setProjectionMatrix(this.batch.getProjectionMatrix());

		// The black plate is still cleared when the bar is hidden.
		if (!showBar) {
			return;
		}
		// Clamping keeps the fill width between zero and the full channel, so a stray progress
		// value never draws a negative or overlong fill.
		final float fill = Math.max(0f, Math.min(1f, progress));

		if (this.reforgedBar != null) {
			// scale the bar with the screen, centred horizontally near the bottom
			final float scale = Math.min(height / 1080f, width / 1210f);
			final float x = (width - scale * 1100f) / 2f;
			final float y = scale * 80f;
			this.batch.begin();
			this.batch.setColor(Color.WHITE);
			this.reforgedBar.draw(this.batch, x, y, scale, fill);
			this.batch.end();
			return;
		}

		// The bar is sized from the widest 4:3 area, so widescreens don't stretch it. At
		// 1920x1080: 1440 * 0.5726 ≈ 824.5 wide, ≈ 103 high, x ≈ 547.7, y ≈ 59.2.
		final float barWidth = Math.min(width, height * 4f / 3f) * BAR_WIDTH_OF_4_3;
		final float barHeight = barWidth / BAR_ASPECT;
		final float barX = (width - barWidth) / 2f;
		final float barY = BAR_BOTTOM_OF_HEIGHT * height;

		this.batch.begin();
		this.batch.setColor(Color.WHITE);
		// Background and fill are both required for the textured bar; glass and border are
		// optional overlays.
		final boolean textured = this.barBackground != null && this.barFill != null;
		if (textured) {
			drawPart(this.barBackground, barX, barY, barWidth, barHeight, CHANNEL, 1f);
			drawPart(this.barFill, barX, barY, barWidth, barHeight, CHANNEL, fill);
			if (this.barGlass != null) {
				drawPart(this.barGlass, barX, barY, barWidth, barHeight, GLASS, 1f);
			}
			if (this.barBorder != null) {
				this.batch.draw(this.barBorder, barX, barY, barWidth, barHeight);
			}
		}
		this.batch.end();

		// Shapes are drawn only after batch.end(), so the two renderers are never active at once.
		if (!textured) {
			// the game's loading-bar art found nothing: draw a plain bar
			Gdx.gl.glEnable(GL20.GL_BLEND);
			this.shapes.begin(ShapeRenderer.ShapeType.Filled);
			this.shapes.setColor(0.05f, 0.06f, 0.09f, 1f);
			this.shapes.rect(barX, barY, barWidth, barHeight);
			this.shapes.setColor(0.22f, 0.45f, 0.78f, 1f);
			// At least 2 px inset keeps the fill inside the outline on very small bars.
			final float inset = Math.max(2f, barHeight * 0.12f);
			this.shapes.rect(barX + inset, barY + inset, (barWidth - 2f * inset) * fill,
					barHeight - 2f * inset);
			this.shapes.end();
			this.shapes.begin(ShapeRenderer.ShapeType.Line);
			this.shapes.setColor(0.79f, 0.64f, 0.29f, 1f);
			this.shapes.rect(barX, barY, barWidth, barHeight);
			this.shapes.end();
		}
	}

	/**
	 * Draws one bar piece into the part of the bar rect left by the given inset fractions,
	 * showing only the leftmost {@code shownFraction} of its width.
	 */
	private void drawPart(final Texture texture, final float barX, final float barY,
			final float barWidth, final float barHeight, final float[] fractions,
			final float shownFraction) {
		final float modelX = barX + fractions[0] * barWidth;
		final float modelY = barY + fractions[2] * barHeight;
		// For CHANNEL the piece spans 1 - 0.0593 - 0.0642 = 0.8765 of the bar width.
		final float modelWidth = (1f - fractions[0] - fractions[1]) * barWidth;
		final float modelHeight = (1f - fractions[2] - fractions[3]) * barHeight;
		// Both the drawn width and the source region are cut by the same fraction, so the fill is
		// cropped, not squashed. At fill 0.5 on a 256-px texture, only texels 0..128 are drawn.
		this.batch.draw(texture, modelX, modelY, modelWidth * shownFraction, modelHeight,
				0, 0, Math.round(texture.getWidth() * shownFraction), texture.getHeight(), false, false);
	}

	void dispose() {
		this.batch.dispose();
		this.shapes.dispose();
		// Pieces that were never loaded are null and skipped.
		for (final Texture texture : new Texture[] {this.barBackground, this.barFill, this.barGlass,
				this.barBorder}) {
			if (texture != null) {
				texture.dispose();
			}
		}
		if (this.reforgedBar != null) {
			this.reforgedBar.dispose();
		}
	}
}
