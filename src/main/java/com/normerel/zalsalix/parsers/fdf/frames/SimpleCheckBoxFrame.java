package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;

/**
 * A check box of the game screen (FDF type SIMPLECHECKBOX): a simple button whose click turns
 * its check on or off before the click action runs; the checked texture is drawn while checked.
 */
public class SimpleCheckBoxFrame extends SimpleButtonFrame {
	private UIFrame checkedTexture;
	private boolean checked;

	public SimpleCheckBoxFrame(final String name, final UIFrame parent) {
		super(name, parent);
	}

	public void setCheckedTexture(final UIFrame checkedTexture) {
		this.checkedTexture = checkedTexture;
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
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont,
			final GlyphLayout glyphLayout) {
		super.internalRender(batch, baseFont, glyphLayout);
		if (this.checked && (this.checkedTexture != null)) {
			this.checkedTexture.render(batch, baseFont, glyphLayout);
		}
	}
}
