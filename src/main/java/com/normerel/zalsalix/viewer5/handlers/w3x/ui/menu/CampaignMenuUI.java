/*
 * Lays out campaign menu entries as a single column. addButton and addGap append children of fixed
 * height. Each layout pass then anchors every visible child below the previous visible one and
 * stretches it to the menu's width.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui.menu;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.datamodel.FramePoint;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractUIFrame;
import com.normerel.zalsalix.parsers.fdf.frames.SetPoint;
import com.normerel.zalsalix.parsers.fdf.frames.SimpleFrame;
import com.normerel.zalsalix.parsers.fdf.frames.UIFrame;

/**
 * A campaign menu: its entries (campaigns, or the missions of one) one under another, gaps
 * between groups; an entry that is hidden takes no room.
 */
public class CampaignMenuUI extends AbstractUIFrame {
	private final GameUI rootFrame;
	private final Viewport uiViewport;

	public CampaignMenuUI(final String name, final UIFrame parent, final GameUI rootFrame, final Viewport uiViewport) {
		super(name, parent);
		this.rootFrame = rootFrame;
		this.uiViewport = uiViewport;
	}

	/** An empty place of one entry's height between entries. */
	public void addGap() {
		// The gap frame has no name and no content; it only takes up height in the column.
		final SimpleFrame gap = new SimpleFrame(null, this);
		gap.setHeight(GameUI.convertY(this.uiViewport, CampaignButtonUI.HEIGHT));
		add(gap);
	}

	/** An entry under the others that runs the action when clicked. */
	public CampaignButtonUI addButton(final String header, final String name, final Runnable onClick) {
		// Suffixing the current child count keeps the frame names unique even when two entries
		// share a name, for example "Act1Button0" and "Act1Button3".
		final CampaignButtonUI button = new CampaignButtonUI(name + "Button" + getChildFrames().size(), this,
				this.rootFrame, header, name, onClick);
		button.setHeight(GameUI.convertY(this.uiViewport, CampaignButtonUI.HEIGHT));
		add(button);
		return button;
	}

	@Override
	protected void innerPositionBounds(final GameUI gameUI, final Viewport viewport) {
		UIFrame above = null;
		for (final UIFrame entry : getChildFrames()) {
			final AbstractUIFrame placed = (AbstractUIFrame) entry;
			if (!placed.isVisible()) {
				continue;
			}
			// Old anchors are cleared so each pass anchors from scratch. Because hidden entries
			// were skipped above, the next visible entry anchors to the last visible one, and a
			// hidden entry takes no room.
			placed.clearFramePointAssignments();
			placed.setWidth(this.renderBounds.width);
			placed.addSetPoint(above == null ? new SetPoint(FramePoint.TOPLEFT, this, FramePoint.TOPLEFT, 0, 0)
					: new SetPoint(FramePoint.TOPLEFT, above, FramePoint.BOTTOMLEFT, 0, 0));
			above = placed;
		}
		// The superclass pass runs last, after every visible child has its new width and anchor.
		super.innerPositionBounds(gameUI, viewport);
	}
}
