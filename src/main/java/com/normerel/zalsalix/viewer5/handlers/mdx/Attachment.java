/*
 * Wraps a model's attachment point as a generic object with a visibility track. At construction it
 * asks the viewer to load the model the point names, if any, from the same path solver.
 */
package com.normerel.zalsalix.viewer5.handlers.mdx;

import com.normerel.zalsalix.util.War3ID;
import com.zalribex.rms.parsers.mdlx.AnimationMap;
import com.zalribex.rms.parsers.mdlx.MdlxAttachment;

import java.util.Locale;

/**
 * An attachment point; when it names a model, that model is loaded and shown
 * there while the point is visible.
 */
public class Attachment extends GenericObject {
	private static final War3ID KATV = AnimationMap.KATV.getWar3id();
	/**
	 * Without a visibility track the point counts as fully visible.
	 */
	private static final float[] VISIBLE = { 1 };
	public final String path;
	public final int attachmentId;
	public final MdxModel internalModel;

	public Attachment(final MdxModel model, final MdlxAttachment attachment, final int index) {
		super(model, attachment, index);
		this.path = attachment.path;
		this.attachmentId = attachment.attachmentId;
		// Models named with the text extension are read in their binary form.
		final String path = attachment.path.toLowerCase(Locale.ROOT).replace(".mdl", ".mdx");
		// Example: "Foo.MDL" lowercases to "foo.mdx", so the last four characters are cut and
		// "Foo.mdx" is loaded. Paths not ending in a model extension, including empty ones, leave
		// internalModel null.
		this.internalModel = path.endsWith(".mdx")
				? (MdxModel) model.viewer.load(attachment.path.substring(0, path.length() - 4) + ".mdx",
						model.pathSolver, null)
				: null;
	}

	@Override
	public int getVisibility(final float[] out, final int sequence, final int frame, final int counter) {
		return getFloatValue(out, KATV, sequence, frame, counter, VISIBLE);
	}
}
