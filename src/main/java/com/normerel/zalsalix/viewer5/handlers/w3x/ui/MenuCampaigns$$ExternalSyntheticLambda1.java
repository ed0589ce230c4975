/*
 * Routes menu-click and list-selection callbacks to a handler object held in captured0. The
 * constructor stores up to three captured objects and a classId. onClick chooses its target by
 * classId, while onSelectionChanged always passes to SavedGameDialog. Each captured value must
 * have the type its branch casts it to, or the call throws ClassCastException.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.PopupMenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.StringFrame;

// Shared listener: classId selects which captured owner handles the click.
public final class MenuCampaigns$$ExternalSyntheticLambda1 implements MenuFrame.MenuClickListener, ListBoxFrame.ListBoxSelelectionListener {
    /**
     * 0 sends a click to MenuCampaigns; any other value sends it to GameOptionsDialog.
     */
    public final byte classId;
    public final Object captured0;
    public final Object captured1;
    public final Object captured2;
    public MenuCampaigns$$ExternalSyntheticLambda1(Object captured0, Object captured1, Object captured2, byte classId) {
        this.classId = classId;
        this.captured0 = captured0;
        this.captured1 = captured1;
        this.captured2 = captured2;
    }
    @Override
    @SuppressWarnings({"all","unchecked","rawtypes"})
    public final void onClick(int arg0, int arg1) {
        byte classId = this.classId;
        Object captured2 = this.captured2;
        Object captured1 = this.captured1;
        Object captured0 = this.captured0;
        switch (classId) {
            case 0:
            ((MenuCampaigns)captured0).onDifficultyClicked(
                (GameUI)captured1, (StringFrame)captured2, (int)arg0, (int)arg1);
            return;
            // Any classId other than 0 lands here, so the captured values must be a
            // GameOptionsDialog, an IndexListener and a PopupMenuFrame.
            default:
            ((GameOptionsDialog)captured0).lambda$activateOptions$1(
                (GameOptionsDialog.IndexListener)captured1, (PopupMenuFrame)captured2, (int)arg0, (int)arg1);
            return;
        }
    }
    @Override
    @SuppressWarnings({"all","unchecked","rawtypes"})
    public final void onSelectionChanged(int arg0, java.lang.String arg1) {
        ((SavedGameDialog)captured0).lambda$new$0(
            (GameUI)captured1, (Viewport)captured2, (int)arg0, (java.lang.String)arg1);
    }
}
