package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;

/**
 * A check box of the game screen (FDF type SIMPLECHECKBOX): a simple button whose click turns
 * its check on or off before the click action runs; the checked texture is drawn while checked.
 */
public class SimpleCheckBoxFrame extends SimpleButtonFrame {
	private UIFrame checkedTexture;
	private boolean checked;
	private UIFrame touchArea;
	private float touchSize;

	public SimpleCheckBoxFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public void setCheckedTexture(final UIFrame checkedTexture) {
		this.checkedTexture = checkedTexture;
	}

	/**
	 * Lets the box also take clicks on the frame (such as its label) and within a square of that
	 * size around its middle, for a finger.
	 */
	public void setTouchArea(final UIFrame touchArea, final float touchSize) {
		this.touchArea = touchArea;
		this.touchSize = touchSize;
	}

	private boolean inTouchArea(final float screenX, final float screenY) {
		if ((this.touchArea != null) && this.touchArea.getRenderBounds().contains(screenX, screenY)) {
			return true;
		}
		final float half = this.touchSize / 2;
		return (Math.abs(screenX - (this.renderBounds.x + (this.renderBounds.width / 2))) <= half)
				&& (Math.abs(screenY - (this.renderBounds.y + (this.renderBounds.height / 2))) <= half);
	}

	@Override
	public UIFrame touchDown(final float screenX, final float screenY, final int button) {
		final UIFrame hit = super.touchDown(screenX, screenY, button);
		return (hit == null) && this.visible && !isScriptHidden() && isEnabled() && inTouchArea(screenX, screenY) ? this : hit;
	}

	@Override
	public UIFrame touchUp(final float screenX, final float screenY, final int button) {
		final UIFrame hit = super.touchUp(screenX, screenY, button);
		return (hit == null) && this.visible && !isScriptHidden() && isEnabled() && inTouchArea(screenX, screenY) ? this : hit;
	}

	public boolean isChecked() {
		return this.checked;
	}

	public void setChecked(final boolean checked) {
		this.checked = checked;
	}

	@Override
	public void onClick(final int button) {
		if (isEnabled()) {
			this.checked = !this.checked;
		}
		super.onClick(button);
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		if (this.checkedTexture != null) {
			this.checkedTexture.positionBounds(gameUI, viewport);
		}
		super.innerPositionBounds(gameUI, viewport);
	}

	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		super.internalRender(batch, baseFont, glyphLayout);
		if (this.checked && (this.checkedTexture != null)) {
			this.checkedTexture.render(batch, baseFont, glyphLayout);
		}
	}
}
