/*
 * Queues a no-argument refresh or handler call on one of ten UI objects; classId tells run() what
 * type owner is and which method to invoke. Most branches call an instance method on owner, while
 * cases 4 and 5 pass it to a static method on another class.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;

/**
 * Shared runnable for several callbacks; classId selects which one runs.
 */
public final class MeleeUIPanelTask implements Runnable {

	public final byte classId;
	/**
	 * Typed as Object because its class depends on classId; it must match the cast in the chosen
	 * case.
	 */
	public final Object owner;

	public MeleeUIPanelTask(final Object panel, final byte kind) {
		this.classId = kind;
		this.owner = panel;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final Object effectiveOwner = this.owner;
		switch (effectiveClassId) {
		case 0: {
			final MusicPlayer player = (MusicPlayer) effectiveOwner;
			player.optionsChanged();
			break;
		}
		case 1: {
			final MeleeAllianceDialog.Row row = (MeleeAllianceDialog.Row) effectiveOwner;
			row.refreshRow();
			break;
		}
		case 2: {
			final MeleeMessageLog messageLog = (MeleeMessageLog) effectiveOwner;
			messageLog.refreshLog();
			break;
		}
		case 3: {
			final MeleeQuestDialog.ListItem item2 = (MeleeQuestDialog.ListItem) effectiveOwner;
			item2.refreshItem();
			break;
		}
		// Case 4 hands the command card icon to a static refresh on MeleeUICommands rather than
		// calling the icon itself.
		case 4: {
			final CommandCardIcon commandCardIcon3 = (CommandCardIcon) effectiveOwner;
			MeleeUICommands.refreshIcon(commandCardIcon3);
			break;
		}
		case 5: {
			final GlueTextButtonFrame button2 = (GlueTextButtonFrame) effectiveOwner;
			MeleeUIMenus.handleButton(button2);
			break;
		}
		case 6: {
			final MeleeUIMessages messages2 = (MeleeUIMessages) effectiveOwner;
			messages2.handleMessages();
			break;
		}
		case 7: {
			final MeleeUIMinimapPanel target2 = (MeleeUIMinimapPanel) effectiveOwner;
			target2.beginMinimapSignal();
			break;
		}
		case 8: {
			final MeleeUIMultiboard multiboard4 = (MeleeUIMultiboard) effectiveOwner;
			multiboard4.refreshMultiboard();
			break;
		}
		// Kind 9 and every other unlisted value refresh a MeleeScoreScreen.
		default: {
			final MeleeScoreScreen target3 = (MeleeScoreScreen) effectiveOwner;
			target3.refreshScores();
			break;
		}
		}
	}

}
