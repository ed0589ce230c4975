/*
 * Carries two arguments into a Runnable so that one of sixteen UI callbacks can be queued and run
 * later; classId, fixed at construction, chooses the callback and therefore the types first and
 * second must have. Each branch casts both fields before calling, so a wrong pairing surfaces as
 * ClassCastException inside run() rather than at construction. Branches 7 to 13 route server
 * responses for a MenuBattleNetServerListener to its static handlers, each with a different reason
 * or message type.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.parsers.fdf.frames.GlueTextButtonFrame;
import com.normerel.zalsalix.viewer5.handlers.w3x.save.SavedInterfaceState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.mapsetup.MapListContainer;

import java.util.function.Supplier;

import net.zalsalix.uberserver.AccountCreationFailureReason;
import net.zalsalix.uberserver.GameCreationFailureReason;
import net.zalsalix.uberserver.HandshakeDeniedReason;
import net.zalsalix.uberserver.JoinGameFailureReason;
import net.zalsalix.uberserver.LoginFailureReason;
import net.zalsalix.uberserver.ServerErrorMessageType;

/**
 * Shared runnable for several two-argument callbacks; classId selects which one
 * runs.
 */
public final class MeleeUIPairTask implements Runnable {

	/**
	 * Selects the branch in run(); values 0 to 14 have their own case and anything else reaches
	 * the SavedGameDialog branch.
	 */
	public final byte classId;
	/**
	 * In every case this becomes the receiver or the first argument of the call.
	 */
	public final Object first;
	/**
	 * Becomes the second argument of the call, or the only argument when first is the receiver, as
	 * in cases 0 and 5.
	 */
	public final Object second;

	/**
	 * No argument is checked here; the types only matter once run() casts them.
	 */
	public MeleeUIPairTask(final Object first, final Object second, final byte kind) {
		this.classId = kind;
		this.first = first;
		this.second = second;
	}

	@Override
	public final void run() {
		final byte effectiveClassId = this.classId;
		final Object effectiveFirst = this.first;
		final Object effectiveSecond = this.second;
		switch (effectiveClassId) {
		case 0: {
			final MeleeUI ui = (MeleeUI) effectiveFirst;
			final SavedInterfaceState savedUiState = (SavedInterfaceState) effectiveSecond;
			ui.handleSavedState(savedUiState);
			break;
		}
		case 1: {
			final GameOptionsDialog dialog = (GameOptionsDialog) effectiveFirst;
			final GlueTextButtonFrame button = (GlueTextButtonFrame) effectiveSecond;
			GameOptionsDialog.handleButton(dialog, button);
			break;
		}
		case 2: {
			final CScriptDialogButton btn = (CScriptDialogButton) effectiveFirst;
			final CScriptDialog dialog2 = (CScriptDialog) effectiveSecond;
			MeleeUIScriptDialogListener.handleDialogButton(btn, dialog2);
			break;
		}
		case 3: {
			// Case 3 expects a raw Object array and an untyped Supplier, so no element or result
			// type is checked at this point.
			final Object[] singleInputButton = (Object[]) effectiveFirst;
			final Supplier validator = (Supplier) effectiveSecond;
			MeleeUIInput.handleInput(singleInputButton, validator);
			break;
		}
		case 4: {
			final MeleeUIMenus target = (MeleeUIMenus) effectiveFirst;
			final GlueTextButtonFrame button2 = (GlueTextButtonFrame) effectiveSecond;
			MeleeUIMenus.handleMenuButton(target, button2);
			break;
		}
		case 5: {
			final MeleeUIMessages messages = (MeleeUIMessages) effectiveFirst;
			final String message = (String) effectiveSecond;
			messages.handleMessage(message);
			break;
		}
		case 6: {
			final MeleeUIMultiboard multiboard = (MeleeUIMultiboard) effectiveFirst;
			// Case 6 carries another Runnable, which runOnBoard receives along with the
			// multiboard.
			final Runnable task = (Runnable) effectiveSecond;
			MeleeUIMultiboard.runOnBoard(multiboard, task);
			break;
		}
		case 7: {
			final MenuBattleNetServerListener listener = (MenuBattleNetServerListener) effectiveFirst;
			final GameCreationFailureReason reason = (GameCreationFailureReason) effectiveSecond;
			MenuBattleNetServerListener.onGameCreationFailed(listener, reason);
			break;
		}
		case 8: {
			final MenuBattleNetServerListener listener2 = (MenuBattleNetServerListener) effectiveFirst;
			final AccountCreationFailureReason reason2 = (AccountCreationFailureReason) effectiveSecond;
			MenuBattleNetServerListener.onAccountCreationFailed(listener2, reason2);
			break;
		}
		case 9: {
			final MenuBattleNetServerListener listener3 = (MenuBattleNetServerListener) effectiveFirst;
			final LoginFailureReason reason3 = (LoginFailureReason) effectiveSecond;
			MenuBattleNetServerListener.onLoginFailed(listener3, reason3);
			break;
		}
		case 10: {
			final MenuBattleNetServerListener listener4 = (MenuBattleNetServerListener) effectiveFirst;
			final JoinGameFailureReason reason4 = (JoinGameFailureReason) effectiveSecond;
			MenuBattleNetServerListener.onJoinGameFailed(listener4, reason4);
			break;
		}
		case 11: {
			// Case 11 carries a plain String message rather than a reason enum, as case 5 does for
			// MeleeUIMessages.
			final MenuBattleNetServerListener listener5 = (MenuBattleNetServerListener) effectiveFirst;
			final String message2 = (String) effectiveSecond;
			MenuBattleNetServerListener.onServerMessage(listener5, message2);
			break;
		}
		case 12: {
			final MenuBattleNetServerListener listener6 = (MenuBattleNetServerListener) effectiveFirst;
			// Case 12 takes a ServerErrorMessageType instead of a failure reason.
			final ServerErrorMessageType type = (ServerErrorMessageType) effectiveSecond;
			MenuBattleNetServerListener.onServerError(listener6, type);
			break;
		}
		case 13: {
			final MenuBattleNetServerListener listener7 = (MenuBattleNetServerListener) effectiveFirst;
			final HandshakeDeniedReason reason5 = (HandshakeDeniedReason) effectiveSecond;
			MenuBattleNetServerListener.onHandshakeDenied(listener7, reason5);
			break;
		}
		case 14: {
			final MenuSkirmish skirmish = (MenuSkirmish) effectiveFirst;
			final MapListContainer mapListContainer = (MapListContainer) effectiveSecond;
			MenuSkirmish.handleMapList(skirmish, mapListContainer);
			break;
		}
		// Kind 15 and any other unlisted value end here, so a mistyped kind is only noticed by the
		// casts below.
		default: {
			final SavedGameDialog dialog3 = (SavedGameDialog) effectiveFirst;
			final SavedGameDialog.Host savedGameHost = (SavedGameDialog.Host) effectiveSecond;
			SavedGameDialog.handleHost(dialog3, savedGameHost);
			break;
		}
		}
	}

}
