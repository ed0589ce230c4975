package com.normerel.zalsalix.parsers.fdf.frames;

import com.normerel.zalsalix.viewer5.Scene;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxComplexInstance;
import com.normerel.zalsalix.viewer5.handlers.mdx.MdxModel;
import com.normerel.zalsalix.viewer5.handlers.mdx.SequenceLoopMode;
import com.normerel.zalsalix.viewer5.handlers.w3x.IndexedSequence;
import com.normerel.zalsalix.viewer5.handlers.w3x.SequenceUtils;

/**
 * A frame that shows a model (the FDF type SPRITE): its instance lives in the interface's scene
 * and plays the sequences that the interface names. Without a model it shows nothing, and its
 * sequences count as ended. Drawing the instance comes with the renderer.
 */
public class SpriteFrame extends AbstractUIFrame {
	private final Scene scene;
	private MdxComplexInstance instance;
	private float zDepth;

	/**
	 * @param scene the scene that the model's instance lives in, or null for none
	 */
	public SpriteFrame(final String name, final UIFrame parent, final Scene scene) {
		super(name, parent);
		this.scene = scene;
	}

	/** Shows the model from its first sequence, or no model for null. */
	public void setModel(final MdxModel model) {
		if (this.instance != null) {
			this.instance.detach();
			this.instance = null;
		}
		if (model != null) {
			this.instance = (MdxComplexInstance) model.addInstance(0);
			this.instance.setSequenceLoopMode(SequenceLoopMode.MODEL_LOOP);
			if (this.scene != null) {
				this.instance.setScene(this.scene);
			}
			this.instance.setSequence(0);
		}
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
			this.instance.setSequence(sequence == null ? -1 : sequence.index);
		}
	}

	/** Whether the sequence has played out; always so without a model or a sequence. */
	public boolean isSequenceEnded() {
		return (this.instance == null) || (this.instance.sequence == -1) || this.instance.sequenceEnded;
	}

	/** Holds the sequence at the frame that lies at the ratio of its length, as a bar's fill. */
	public void setFrameByRatio(final float ratio) {
		if ((this.instance != null) && (this.instance.sequence != -1)) {
			final long[] interval = this.instance.model.getSequences().get(this.instance.sequence).getInterval();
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
