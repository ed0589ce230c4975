/*
 * Lets one object serve as scroll bar, list box selection, menu click and UI sound lookup listener
 * for several owners. Each interface method casts owner to the type it expects, so an instance
 * only works for the callbacks matching what it was built with; onChange is the only method that
 * reads classId.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.badlogic.gdx.utils.viewport.Viewport;
import com.normerel.zalsalix.parsers.fdf.GameUI;
import com.normerel.zalsalix.parsers.fdf.frames.ListBoxFrame;
import com.normerel.zalsalix.parsers.fdf.frames.MenuFrame;
import com.normerel.zalsalix.parsers.fdf.frames.ScrollBarFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.UnitSound;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.util.UiSoundLookup;

/**
 * Shared listener for several UI callbacks; classId selects which scroll bar
 * handler onChange() runs.
 */
public final class MeleeUIListener implements ScrollBarFrame.ScrollBarChangeListener, UiSoundLookup,
		ListBoxFrame.ListBoxSelelectionListener, MenuFrame.MenuClickListener {

	public final byte classId;
	public final Object owner;

	public MeleeUIListener(final Object value, final byte kind) {
		this.classId = kind;
		this.owner = value;
	}

	@Override
	public final UnitSound getSound(String soundKey) {
		// Sound lookups ignore classId and require owner to be a MeleeUIMessages.
		return ((MeleeUIMessages) this.owner).getUiSoundForError(soundKey);
	}

	@Override
	public final void onChange(GameUI ui, Viewport viewport, int value) {
		final Object effectiveOwner = this.owner;
		// Kinds 1 and 4 go to the quest dialog types; every other kind, 0 included, goes to
		// MeleeScoreScreen.
		switch (this.classId) {
		case 1: {
			final MeleeQuestDialog.QuestList list = (MeleeQuestDialog.QuestList) effectiveOwner;
			list.handleChange(ui, viewport, value);
			break;
		}
		case 4: {
			final MeleeQuestDialog meleeQuestDialog = (MeleeQuestDialog) effectiveOwner;
			meleeQuestDialog.handleChange(ui, viewport, value);
			break;
		}
		default: {
			final MeleeScoreScreen scoreScreen2 = (MeleeScoreScreen) effectiveOwner;
			scoreScreen2.handleChange(ui, viewport, value);
			break;
		}
		}
	}

	/**
	 * Clicks forward index and modifiers to a MeleeChat owner.
	 */
	@Override
	public final void onClick(int index, int modifiers) {
		((MeleeChat) this.owner).handleClick(index, modifiers);
	}

	/**
	 * Selection changes require a MenuProfiles owner.
	 */
	@Override
	public final void onSelectionChanged(int index, String value) {
		((MenuProfiles) this.owner).handleSelection(index, value);
	}

}
