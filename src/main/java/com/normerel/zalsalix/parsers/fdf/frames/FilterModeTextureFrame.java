/*
 * Texture frame that draws with a blend function taken from an MDLX layer filter mode.
 * setFilterMode stores the source and destination factors; internalRender swaps them into the
 * batch around the parent's render and then restores the batch's previous functions, so later
 * frames are unaffected.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.normerel.zalsalix.parsers.fdf.datamodel.Vector4Definition;
import com.normerel.zalsalix.viewer5.handlers.mdx.FilterMode;
import com.zalribex.rms.parsers.mdlx.MdlxLayer;

public class FilterModeTextureFrame extends TextureFrame {
	private int blendSrc, blendDst;

	public FilterModeTextureFrame(String name, UIFrame parent, boolean used, final Vector4Definition texCoord) {
		super(name, parent, used, texCoord);
	}

	@Override
	public void internalRender(SpriteBatch batch, BitmapFont baseFont, GlyphLayout glyphLayout) {
		int tmpBlendDst = batch.getBlendDstFunc();
		int tmpBlendSrc = batch.getBlendSrcFunc();
		batch.setBlendFunction(blendSrc, blendDst);
		super.internalRender(batch, baseFont, glyphLayout);
		batch.setBlendFunction(tmpBlendSrc, tmpBlendDst);
	}

	public void setFilterMode(MdlxLayer.FilterMode filterMode) {
		// The first element is used as the source factor, the second as the destination.
		int[] modes = FilterMode.layerFilterMode(filterMode);
		blendSrc = modes[0];
		blendDst = modes[1];
	}
}
