/*
 * Turns player commands from the simulation into effects on the wrapped MeleeUI. Chat is relayed,
 * and a dialog button click is matched by handle and run through the UI's simulation-driven
 * runner. Minimap pings are shown only when they come from another player who holds a passive
 * alliance toward the local player. Pause requests go to the viewer's player pause source. In
 * network games, pauses by playing players are counted in the UI's pausesUsed map and capped at
 * three, and each pause and resume is logged.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.viewer5.handlers.w3x.War3MapViewer;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CAllianceType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandHost;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.trigger.enumtypes.CPlayerSlotState;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialog;
import com.normerel.zalsalix.viewer5.handlers.w3x.ui.dialog.CScriptDialogButton;

import java.util.Locale;

class MeleeUICommandHost implements CPlayerCommandHost {
    final MeleeUI ui;

    public MeleeUICommandHost(final MeleeUI meleeUI) {
        this.ui = meleeUI;
    }

    @Override
    public void chatMessage(final int playerIndex, final int recipient, final int privatePlayerIndex, final String message) {
        this.ui.receivedChat(playerIndex, recipient, privatePlayerIndex, message);
    }

    @Override
    public void clickDialogButton(final int playerIndex, final int dialogHandle, final int buttonHandle) {
        // This is a linear search by handle id, and an unknown dialog or button handle does
        // nothing.
        for (final CScriptDialog dialog : this.ui.scriptDialogs) {
            if (dialog.getHandleId() == dialogHandle) {
                for (final CScriptDialogButton button : dialog.getButtons()) {
                    if (button.getHandleId() == buttonHandle) {
                        // The click is deferred through the UI's runner instead of being made
                        // here, and the lambda captures the button and dialog that were found.
                        this.ui.runSimulationDriven(() -> clickDialogButtonAction(button, dialog));
                        return;
                    }
                }
                // Only the first dialog with a matching handle is searched
                return;
            }
        }
    }

    @Override
    public void minimapSignal(final int localPlayerIndex, final float x, final float y) {
        // A signal whose index is the viewer's local player is skipped, and an index without a
        // PASSIVE alliance toward the local player is dropped, so an enemy's ping is not shown.
        if (localPlayerIndex != this.ui.war3MapViewer.getLocalPlayerIndex() &&
            this.ui.war3MapViewer.simulation.getPlayer(localPlayerIndex).hasAlliance(this.ui.war3MapViewer.getLocalPlayerIndex(), CAllianceType.PASSIVE)) {
            this.ui.minimapPanel.showMinimapSignal(localPlayerIndex, x, y);
        }
    }

    @Override
    public void setGamePaused(final int localPlayerIndex, final boolean paused) {
        final War3MapViewer viewer = this.ui.war3MapViewer;
        final boolean lan = viewer.isNetworkGame();
        boolean isReferee = false;
        // In a network game, a player whose slot state is not PLAYING is named generically as a
        // referee and is not subject to the pause limit.
        if (lan && viewer.simulation.getPlayer(localPlayerIndex).getSlotState() != CPlayerSlotState.PLAYING) {
            isReferee = true;
        }
        final String playerName = isReferee ?
                this.ui.rootFrame.smashString("SMASH_A_REFEREE", "A referee") :
                viewer.simulation.getPlayer(localPlayerIndex).getName();
        // The value -1 means no limit applies, and it suppresses the remaining-pauses suffix
        // below.
        int pausesRemaining = -1;
        // Playing LAN players get at most 3 pauses
        if (lan && paused && !isReferee) {
            // A pause request made while a player pause is already active is dropped without using
            // up a pause.
            if (viewer.isGamePaused(War3MapViewer.PauseSource.PLAYER)) {
                return;
            }
            // merge starts at 1 when the player has no entry and otherwise adds one, returning the
            // new total: a first pause gives 1, so 2 remain, and a third gives 3, so 0 remain.
            final int used = this.ui.pausesUsed.merge(localPlayerIndex, 1, (a, b) -> a + b);
            if (used > 3) {
                // A fourth request yields 4, which is stored back as 3 so the count stays capped,
                // and the pause is refused; only the local player sees the refusal text.
                this.ui.pausesUsed.put(localPlayerIndex, 3);
                com.normerel.zalsalix.util.Log.warn("LAN: " + viewer.simulation.getPlayer(localPlayerIndex).getName() + " has no pauses left");
                if (localPlayerIndex == viewer.getLocalPlayerIndex()) {
                    this.ui.messages.displayTimedText(0, 0, 5, this.ui.rootFrame.smashString("SMASH_NO_PAUSES_LEFT", "You have no pauses left."));
                }
                return;
            }
            pausesRemaining = 3 - used;
        }
        viewer.setGamePaused(War3MapViewer.PauseSource.PLAYER, paused);
        if (paused) {
            // The template's %s is replaced by the player or referee name, and the suffix uses the
            // singular wording when exactly one pause is left.
            String message = this.ui.rootFrame.getTemplates().getDecoratedString("PAUSE_GAME_NOTIFY_NO_TIMEOUT").replace("%s",
                    playerName);
            if (pausesRemaining >= 0) {
                message += " (" + String.format(Locale.ROOT,
                    pausesRemaining == 1
                        ? this.ui.rootFrame.smashString("SMASH_PAUSE_REMAINING", "%d pause remaining")
                        : this.ui.rootFrame.smashString("SMASH_PAUSES_REMAINING", "%d pauses remaining"),
                    pausesRemaining) + ")";
                com.normerel.zalsalix.util.Log.warn("LAN: " + playerName + " paused the game, " + pausesRemaining + " pauses remaining");
            }
            this.ui.messages.displayTimedText(0, 0, 10, message);
        } else if (lan) {
            com.normerel.zalsalix.util.Log.warn("LAN: " + playerName + " resumed the game");
        }
    }

    private static void clickDialogButtonAction(final CScriptDialogButton button, final CScriptDialog dialog) {
        button.click(dialog);
    }
}
