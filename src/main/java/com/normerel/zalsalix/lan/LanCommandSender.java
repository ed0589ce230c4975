/*
 * Turns local player actions into encoded command frames and forwards them, either to a
 * caller-supplied byte consumer or to a LAN client. Each order callback writes its arguments into
 * one shared encoder, then send() takes the finished frame and decides whether to pass it on.
 * Watchers have every frame dropped except pause changes from a referee. Frames are also withheld
 * while the client is catching up. Watcher chat skips the encoder and goes to the client as a chat
 * message.
 */
package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import java.util.function.Consumer;

import net.zalsalix.lan.client.LanClient;
import net.zalsalix.lan.protocol.LanMessages;

public final class LanCommandSender implements CPlayerUnitOrderListener {
    /**
     * Shared by every callback: each call encodes exactly one command and the matching send()
     * takes it, so encode and send must stay paired one to one.
     */
    private final CPlayerCommandCodec.Encoder encoder = new CPlayerCommandCodec.Encoder();
    private final LanClient client;
    /**
     * Destination for every frame that passes the checks in send(); with a client this is
     * client::sendCommand.
     */
    private final Consumer<byte[]> output;
    private final boolean watcher;
    private final boolean referee;

    /**
     * Without a client the sender is never a watcher, never withholds frames for catching up, and
     * leaveGame does nothing.
     */
    public LanCommandSender(final Consumer<byte[]> output) {
        this.client = null;
        this.output = output;
        this.watcher = false;
        this.referee = false;
    }

    public LanCommandSender(final LanClient client, final boolean watcher, final boolean referee) {
        this.client = client;
        this.output = client::sendCommand;
        this.watcher = watcher;
        this.referee = referee;
    }

    /** Truncates to at most maxLength chars without splitting a surrogate pair. */
    public static String clip(final String text, final int maxLength) {
        // A null text is returned as null, and text already within the limit is returned
        // unchanged.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        int end = maxLength;
        // Example: maxLength 3 and text "ab" followed by a surrogate pair. The char at index 2 is
        // the high half, so end becomes 2 and "ab" is returned. A low half at that position is
        // kept, because its partner lies inside the kept range.
        if (Character.isHighSurrogate(text.charAt(maxLength - 1))) {
            end = maxLength - 1;
        }
        return text.substring(0, end);
    }

    /**
     * Ordinary commands are never sent by watchers, referee or not.
     */
    private void send() {
        send(false);
    }

    /**
     * @param alwaysSendAllowed whether a referee watcher may send this command
     */
    private void send(final boolean alwaysSendAllowed) {
        // The frame is taken before the checks, so a dropped frame still empties the encoder and
        // cannot leak into the next command.
        final byte[] frame = this.encoder.take();
        // Non-watchers always pass. A watcher passes only when the caller allows it and the
        // watcher is a referee; only setGamePaused passes true.
        if (!this.watcher || (alwaysSendAllowed && this.referee)) {
            // Nothing is sent while the client is catching up.
            if ((this.client == null) || !this.client.catchingUp) {
                this.output.accept(frame);
            }
        }
    }

    @Override
    public void leaveGame() {
        // The leave request goes straight to the client rather than as an encoded command.
        if (this.client != null) {
            this.client.leave(1);
        }
    }

    @Override
    public void saveGame(final String saveName) {
    }

    @Override
    public void chatMessage(final int toPlayersFlag, final int fromPlayer, final String message) {
        // 255 matches the host validator's chat limit, which counts chars, so clipped messages are
        // never refused for length.
        final String clipped = clip(message, 255);
        if (this.watcher) {
            if (this.client != null) {
                // Watchers chat through the client; only a referee's flag-0 message uses scope 0.
                final int scope = ((toPlayersFlag == 0) && this.referee) ? 0 : 2;
                // This path uses neither the encoder nor the catching-up check; fromPlayer is not
                // sent and 0 goes in its place.
                this.client.send(new LanMessages.Chat(scope, 0, clipped));
            }
            return;
        }
        this.encoder.chatMessage(toPlayersFlag, fromPlayer, clipped);
        send();
    }

    @Override
    public void cheat(final String cheatCode) {
    }

    @Override
    public void clickDialogButton(final int buttonObjectId, final int dialogObjectId) {
        // Like every order callback below, this encodes and sends at once; for a watcher the frame
        // is built and then discarded.
        this.encoder.clickDialogButton(buttonObjectId, dialogObjectId);
        send();
    }

    @Override
    public void fireGameEvent(final int eventObjectId) {
        this.encoder.fireGameEvent(eventObjectId);
        send();
    }

    @Override
    public void frameEvent(final int frameHandleId, final int event, final float value, final String text) {
        this.encoder.frameEvent(frameHandleId, event, value, text);
        send();
    }

    @Override
    public void issueDropItemAtPointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
            final int itemHandleId, final float pointX, final float pointY, final boolean queue) {
        this.encoder.issueDropItemAtPointOrder(unitHandleId, abilityHandleId, orderId, itemHandleId, pointX, pointY,
                queue);
        send();
    }

    @Override
    public void issueDropItemAtTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
            final int itemHandleId, final int targetHandleId, final boolean queue) {
        this.encoder.issueDropItemAtTargetOrder(unitHandleId, abilityHandleId, orderId, itemHandleId, targetHandleId,
                queue);
        send();
    }

    @Override
    public void issueGroupPointOrder(final int[] units, final int[] itemCodes, final int orderId,
            final float[] targetsX, final float[] targetsY, final boolean empty) {
        // The arrays go to the encoder as given; the host refuses more than 1024 units or any
        // non-finite coordinate.
        this.encoder.issueGroupPointOrder(units, itemCodes, orderId, targetsX, targetsY, empty);
        send();
    }

    @Override
    public void issueGuiPlayerEvent(final int orderId) {
        this.encoder.issueGuiPlayerEvent(orderId);
        send();
    }

    @Override
    public void issueImmediateOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
            final boolean queue) {
        this.encoder.issueImmediateOrder(unitHandleId, abilityHandleId, orderId, queue);
        send();
    }

    @Override
    public void issuePointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
            final float pointX, final float pointY, final boolean queue) {
        this.encoder.issuePointOrder(unitHandleId, abilityHandleId, orderId, pointX, pointY, queue);
        send();
    }

    @Override
    public void issueTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
            final int targetHandleId, final boolean queue) {
        this.encoder.issueTargetOrder(unitHandleId, abilityHandleId, orderId, targetHandleId, queue);
        send();
    }

    @Override
    public void keyEvent(final int objectId, final int dialogObjectId, final boolean shouldDraw) {
        this.encoder.keyEvent(objectId, dialogObjectId, shouldDraw);
        send();
    }

    @Override
    public void minimapSignal(final float renderX, final float renderY) {
        this.encoder.minimapSignal(renderX, renderY);
        send();
    }

    @Override
    public void mouseEvent(final int objectId, final float x, final float y, final int mouseButtonType) {
        this.encoder.mouseEvent(objectId, x, y, mouseButtonType);
        send();
    }

    @Override
    public void selectUnits(final int[] unitIds, final int[] unitTypeIds) {
        this.encoder.selectUnits(unitIds, unitTypeIds);
        send();
    }

    @Override
    public void setAlliance(final int buildingOwnerId, final int targetPlayerId, final boolean teamUpDown) {
        this.encoder.setAlliance(buildingOwnerId, targetPlayerId, teamUpDown);
        send();
    }

    @Override
    public void setGamePaused(final boolean gameTickEnabled) {
        this.encoder.setGamePaused(gameTickEnabled);
        // A referee watcher may pause and resume the game.
        send(true);
    }

    @Override
    public void syncData(final String dataParameter, final String dataValue) {
        this.encoder.syncData(dataParameter, dataValue);
        send();
    }

    @Override
    public void trackableEvent(final int eventObjectId, final boolean rgb) {
        this.encoder.trackableEvent(eventObjectId, rgb);
        send();
    }

    @Override
    public void transferResources(final int playerIdTransferTo, final int goldTransfer, final int lumberTransfer) {
        this.encoder.transferResources(playerIdTransferTo, goldTransfer, lumberTransfer);
        send();
    }

    @Override
    public void unitCancelTrainingItem(final int buildingHandleId, final int itemId) {
        this.encoder.unitCancelTrainingItem(buildingHandleId, itemId);
        send();
    }
}
