/*
 * Owns at most one MdxComplexInstance. setModel replaces it, and each later setter forwards its
 * value to the instance when one exists. Colour and alpha are kept in fields and pushed through
 * applyColor, so they survive a change of model. Layout stores the viewport, and each render moves
 * the instance to the frame's current corner, applies the scale and shows the instance. Sequence
 * calls do nothing until a model is set.
 */
package com.normerel.zalsalix.parsers.fdf.frames;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;

/**
 * A frame that shows a model (the FDF type SPRITE): its instance lives in the interface's scene
 * and plays the sequences that the interface names. Without a model it shows nothing, and its
 * sequences count as ended. The model stands at the frame's bottom left corner, in the units of the
 * design screen (0.8 by 0.6) and at the frame's depth, tinted by the frame's vertex color; the
 * scene draws it while the frame was drawn on screen the frame before.
 */
public class SpriteFrame extends AbstractUIFrame {
	private Scene scene;
	private MdxComplexInstance instance;
	private float zDepth;
	private final Color vertexColor = new Color(1, 1, 1, 1);
	private float modelAlpha = 1;
	private float modelScale = 1;
	private Viewport viewport;

	/**
	 * @param scene the scene that the model's instance lives in, or null for none
	 */
	public SpriteFrame(final String name, final UIFrame parent, final Scene scene) {
		super(name, parent);
		this.scene = scene;
	}

	/** Shows the model from its first sequence, or no model for null. */
	public void setModel(final MdxModel model) {
		// The old instance is detached first, so a replaced model no longer stays in the scene.
		if (this.instance != null) {
			this.instance.detach();
			this.instance = null;
		}
		if (model != null) {
			this.instance = (MdxComplexInstance) model.addInstance(0);
			// New instances loop according to MODEL_LOOP.
			this.instance.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
			// With no scene, the instance stays out of every scene until setScene gives it one.
			if (this.scene != null) {
				this.instance.setScene(this.scene);
			}
			this.instance.setSequence(0);
			// Reapplies the stored tint and alpha, so a colour set before the model carries over
			// to it.
			applyColor();
		}
	}

	/** Moves the model into another scene. */
	public void setScene(final Scene scene) {
		this.scene = scene;
		if (this.instance != null) {
			this.instance.setScene(scene);
		}
	}

	public void setVertexColor(final Color color) {
		this.vertexColor.set(color);
		applyColor();
	}

	/** The opacity of the model, over that of its vertex color. */
	public void setModelAlpha(final float modelAlpha) {
		this.modelAlpha = modelAlpha;
		applyColor();
	}

	/** Plays the model's sequence at that speed; 0 holds it at its frame. */
	public void setAnimationSpeed(final float animationSpeed) {
		if (this.instance != null) {
			this.instance.setAnimationSpeed(animationSpeed);
		}
	}

	/**
	 * Stored only; it reaches the instance at the next render.
	 */
	public void setModelScale(final float modelScale) {
		this.modelScale = modelScale;
	}

	private void applyColor() {
		if (this.instance != null) {
			// The alpha is the product of the two alphas, so a vertex alpha of 0.5 and a model
			// alpha of 0.4 give 0.2.
			this.instance.setVertexColor(this.vertexColor.r, this.vertexColor.g, this.vertexColor.b,
					this.vertexColor.a * this.modelAlpha);
		}
	}

	/** Hides the model until the frame is drawn again. */
	public void hideModel() {
		if (this.instance != null) {
			this.instance.hide();
		}
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		// Kept for internalRender, which places nothing until a first layout has stored a
		// viewport.
		this.viewport = viewport;
		super.innerPositionBounds(gameUI, viewport);
	}

	/**
	 * Places and shows the model where the frame lies.
	 */
	@Override
	protected void internalRender(final SpriteBatch batch, final BitmapFont baseFont, final GlyphLayout glyphLayout) {
		if ((this.instance != null) && (this.viewport != null)) {
			// The bottom left corner of the render bounds is turned back from viewport coordinates
			// into the units that the instance is placed in. zDepth is used as its third
			// coordinate.
			this.instance.setLocation(GameUI.unconvertX(this.viewport, this.renderBounds.x),
					GameUI.unconvertY(this.viewport, this.renderBounds.y), this.zDepth);
			this.instance.setUniformScale(this.modelScale);
			// Showing on every render is what undoes hideModel once the frame is drawn again.
			this.instance.show();
		}
		super.internalRender(batch, baseFont, glyphLayout);
	}

	public MdxComplexInstance getInstance() {
		return this.instance;
	}

	public void setSequence(final int index) {
		if (this.instance != null) {
			this.instance.setSequence(index);
		}
	}

	/** Plays the model's sequence of that name, in any case; a name it lacks plays none. */
	public void setSequence(final String name) {
		if (this.instance != null) {
			final IndexedSequence sequence = SequenceUtils.selectSequenceByName(name,
					this.instance.model.getSequences(), true, Math::random);
			// When no sequence matches the name, -1 is passed, so isSequenceEnded then reports
			// true.
			this.instance.setSequence(sequence == null ? -1 : sequence.index);
		}
	}

	/** Whether the sequence has played out; always so without a model or a sequence. */
	public boolean isSequenceEnded() {
		// Sequence -1 counts as ended, so callers that wait for the end never wait on a model
		// without a sequence.
		return (this.instance == null) || (this.instance.sequence == -1) || this.instance.sequenceEnded;
	}

	/** Holds the sequence at the frame that lies at the ratio of its length, as a bar's fill. */
	public void setFrameByRatio(final float ratio) {
		if ((this.instance != null) && (this.instance.sequence != -1)) {
			final long[] interval = this.instance.model.getSequences().get(this.instance.sequence).getInterval();
			// The frame is interpolated between the interval's start and end, then truncated to
			// int. An interval of 1000 to 2000 at ratio 0.25 gives frame 1250. The ratio is not
			// clamped, so values outside 0 to 1 give frames outside the interval.
			this.instance.setFrame((int) (interval[0] + (ratio * (interval[1] - interval[0]))));
		}
	}

	public void setZDepth(final float zDepth) {
		this.zDepth = zDepth;
	}

	public float getZDepth() {
		return this.zDepth;
	}
}
