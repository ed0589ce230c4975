/*
 * Bridges popup menu clicks and scroll bar changes to static FrameNatives handlers by capturing
 * the natives, the frame and an index. One class serves both listener interfaces, and each
 * callback casts the stored frame to the type its handler expects before forwarding the event's
 * values.
 */
package com.normerel.zalsalix.parsers.jass;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.AbstractRenderableFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;

public final class FrameNativesListeners implements MenuFrame.MenuClickListener, ScrollBarFrame.ScrollBarChangeListener {
    public final FrameNatives natives;
    public final AbstractRenderableFrame frame;
    public final int index;

    public FrameNativesListeners(FrameNatives frameNatives, AbstractRenderableFrame abstractRenderableFrame, int i) {
        this.natives = frameNatives;
        this.frame = abstractRenderableFrame;
        this.index = i;
    }

    @Override
    public final void onClick(int i, int i2) {
        // The frame must be a PopupMenuFrame whenever this instance receives clicks, otherwise the
        // cast throws ClassCastException.
        FrameNatives.onPopupMenuClick(this.natives, (PopupMenuFrame) this.frame, this.index, i, i2);
    }

    @Override
    public final void onChange(GameUI gameUI, Viewport viewport, int i) {
        // Here the frame must be a ScrollBarFrame; the game UI, viewport and new value follow the
        // captured index unchanged.
        FrameNatives.onScrollBarChange(this.natives, (ScrollBarFrame) this.frame, this.index, gameUI, viewport, i);
    }
}
