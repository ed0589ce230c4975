/*
 * Supplies integer sort keys for dialogs, score entries and players through one ToIntFunction
 * type; classId picks both the expected argument type and which key is read.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;

import java.util.function.ToIntFunction;

/**
 * Shared int function for several sort keys; classId selects which one runs.
 */
public final class MeleeUIOrderFunction implements ToIntFunction {

	public final byte classId;

	public MeleeUIOrderFunction(final byte kind) {
		this.classId = kind;
	}

	@Override
	public final int applyAsInt(final Object value) {
		// The argument is cast per case, so passing, say, a CPlayer to kind 1 throws
		// ClassCastException.
		switch (this.classId) {
		case 0: {
			final CScriptDialog dialog = (CScriptDialog) value;
			return dialog.getShownOrder();
		}
		case 1: {
			final MeleeScoreScreen.ScoreEntry entry = (MeleeScoreScreen.ScoreEntry) value;
			return MeleeScoreScreen.getScoreRank(entry);
		}
		case 2: {
			final MeleeScoreScreen.ScoreEntry entry2 = (MeleeScoreScreen.ScoreEntry) value;
			return MeleeScoreScreen.getScoreName(entry2);
		}
		case 3: {
			final CPlayer player = (CPlayer) value;
			return player.getId();
		}
		// Kind 4 and any other unlisted value return the player's team.
		default: {
			final CPlayer player2 = (CPlayer) value;
			return player2.getTeam();
		}
		}
	}

}
