/*
 * Keeps text, colours, shadow settings, justification and font in fields. Every measurement or
 * draw lays the text out again into one reused ColorCodedText with the current font, line spacing
 * and wrap width. Layout only fits the frame's height to the text when no height was assigned.
 * Rendering aligns the laid-out block inside the render bounds, then draws an optional shadow and
 * then the text, both faded by the frame's render alpha.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.TextJustify;

/**
 * A frame that shows text in its font and colour, with |c colour codes and line breaks,
 * wrapped at the frame's width and aligned by its two justifications.
 */
public class StringFrame extends AbstractRenderableFrame {
	/**
	 * Read through getWrapWidth, which subclasses may override to ignore it.
	 */
	private boolean wrapToAnchors = true;
	/** The distance from one line to the next, NaN for the font's. */
	private float lineSpacing = Float.NaN;
	private String text = "";
	private final Color color;
	/**
	 * A copy of the starting colour, which setColor and setAlpha never change.
	 */
	private final Color fontOriginalColor;
	private Color fontDisabledColor = Color.GRAY;
	private Color fontShadowColor;
	private float fontShadowOffsetX;
	private float fontShadowOffsetY;
	private TextJustify justifyH;
	private TextJustify justifyV;
	private BitmapFont frameFont;
	/**
	 * Reused by every layout call, so its size always reflects the most recent call.
	 */
	private final ColorCodedText layout = new ColorCodedText();
	private final GlyphLayout measureLayout = new GlyphLayout();
	/**
	 * Scratch colour filled on each draw, so rendering creates no new Color objects.
	 */
	private final Color drawColor = new Color();

	public StringFrame(final String name, final UIFrame parent, final Color color, final TextJustify justifyH,
			final TextJustify justifyV, final BitmapFont frameFont) {
		super(name, parent);
		// Copied so that the caller's Color is never changed by setColor or setAlpha. A null
		// colour becomes white.
		this.color = new Color(color == null ? Color.WHITE : color);
		this.fontOriginalColor = new Color(this.color);
		this.justifyH = justifyH;
		this.justifyV = justifyV;
		this.frameFont = frameFont;
	}

	public String getText() {
		return this.text;
	}

	/**
	 * Sets the text as shown; null shows nothing.
	 */
	public void setText(final String text) {
		this.text = text == null ? "" : text;
	}

	public Color getColor() {
		return this.color;
	}

	/**
	 * Sets the colour of the text that has no colour code.
	 */
	public void setColor(final Color color) {
		// Copies the components into the frame's own Color; the argument is not kept.
		this.color.set(color);
	}

	public void setAlpha(final float alpha) {
		this.color.a = alpha;
	}

	/**
	 * The colour the frame was made with.
	 */
	public Color getFontOriginalColor() {
		return this.fontOriginalColor;
	}

	public Color getFontDisabledColor() {
		return this.fontDisabledColor;
	}

	public void setFontDisabledColor(final Color fontDisabledColor) {
		this.fontDisabledColor = fontDisabledColor;
	}

	/**
	 * The distance from one line to the next: the one set, else the font's, 0 without a font.
	 */
	public float getLineSpacing() {
		if (!Float.isNaN(this.lineSpacing)) {
			return this.lineSpacing;
		}
		// A set spacing wins, even 0. Only NaN falls back to the font's line height.
		return this.frameFont == null ? 0 : this.frameFont.getLineHeight();
	}

	/** Sets the distance from one line to the next, in place of the font's. */
	public void setLineSpacing(final float lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	public void setFontShadowColor(final Color fontShadowColor) {
		this.fontShadowColor = fontShadowColor;
	}

	public void setFontShadowOffsetX(final float fontShadowOffsetX) {
		this.fontShadowOffsetX = fontShadowOffsetX;
	}

	public void setFontShadowOffsetY(final float fontShadowOffsetY) {
		this.fontShadowOffsetY = fontShadowOffsetY;
	}

	public TextJustify getJustifyH() {
		return this.justifyH;
	}

	public void setJustifyH(final TextJustify justifyH) {
		this.justifyH = justifyH;
	}

	public TextJustify getJustifyV() {
		return this.justifyV;
	}

	public void setJustifyV(final TextJustify justifyV) {
		this.justifyV = justifyV;
	}

	public BitmapFont getFrameFont() {
		return this.frameFont;
	}

	public void setFrameFont(final BitmapFont frameFont) {
		this.frameFont = frameFont;
	}

	/**
	 * The width at which the text wraps; 0 for none.
	 */
	protected float getWrapWidth() {
		// The width comes from the last layout, so wrapping follows the frame's current size.
		return this.wrapToAnchors ? this.renderBounds.width : 0;
	}

	/** Whether the text wraps at the width that the frame's points give it, or runs on. */
	public void setWrapToAnchors(final boolean wrapToAnchors) {
		this.wrapToAnchors = wrapToAnchors;
	}

	/**
	 * Lays the text out in the frame's font, unless the frame has no font.
	 */
	private boolean layoutText() {
		// Without a font nothing is laid out, and the callers fall back to 0 or draw nothing.
		if (this.frameFont == null) {
			return false;
		}
		// The layout is recomputed on every call, so changes to text, font or width take effect at
		// the next measurement or render.
		this.layout.set(this.text, this.frameFont, this.measureLayout, getLineSpacing(),
				getWrapWidth());
		return true;
	}

	/**
	 * The height the text takes at the frame's width, 0 without a font.
	 */
	public float getPredictedViewportHeight() {
		return layoutText() ? this.layout.getHeight() : 0;
	}

	/**
	 * The width the text takes, wrapped at the frame's width, 0 without a font.
	 */
	public float getPredictedViewportWidth() {
		return layoutText() ? this.layout.getWidth() : 0;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// A frame without a set height takes that of its text.
		if ((this.assignedHeight <= 0) && layoutText()) {
			// fitHeight receives the laid-out height of the text at the current wrap width.
			fitHeight(this.layout.getHeight());
		}
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		// Empty text returns before any layout work.
		if (this.text.isEmpty() || !layoutText()) {
			return;
		}
		float x = this.renderBounds.x;
		if (this.justifyH == TextJustify.CENTER) {
			// The block's width is centred in the frame, so a 0.12 wide text in a 0.2 wide frame
			// starts 0.04 in from the left.
			x += (this.renderBounds.width - this.layout.getWidth()) / 2;
		}
		else if (this.justifyH == TextJustify.RIGHT) {
			x += this.renderBounds.width - this.layout.getWidth();
		}
		// The font draws downwards from the top of its capitals.
		float y = this.renderBounds.y + this.renderBounds.height;
		if (this.justifyV == TextJustify.MIDDLE) {
			// Moves down by half the spare height, so a 0.03 tall text in a 0.1 tall frame starts
			// 0.035 below the top.
			y -= (this.renderBounds.height - this.layout.getHeight()) / 2;
		}
		else if (this.justifyV == TextJustify.BOTTOM) {
			y -= this.renderBounds.height - this.layout.getHeight();
		}
		if (this.fontShadowColor != null) {
			this.drawColor.set(this.fontShadowColor);
			// The shadow's own alpha is multiplied by the text's alpha and by the render alpha, so
			// fading the text fades its shadow too.
			this.drawColor.a *= this.color.a * getRenderAlpha();
			// The shadow is drawn first, at the offsets, so the text lands on top of it.
			this.layout.drawInColor(batch, x + this.fontShadowOffsetX, y + this.fontShadowOffsetY, this.drawColor);
		}
		this.drawColor.set(this.color);
		this.drawColor.a *= getRenderAlpha();
		this.layout.draw(batch, x, y, this.drawColor);
	}
}
