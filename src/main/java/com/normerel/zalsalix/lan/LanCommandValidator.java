/*
 * Checks every command frame a player sends to the host before the host accepts it. accept()
 * decodes the bytes and replays the command into a Check listener, whose callbacks inspect the
 * arguments instead of acting on them. A Check starts out valid and any failed test clears the
 * flag, so one bad value refuses the whole frame. Players numbered 32 and above get a Check that
 * refuses most commands. Malformed bytes that make decoding throw are refused as well.
 */
package com.normerel.zalsalix.lan;

import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.campaign.CGameCacheSync;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerCommandCodec;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayerUnitOrderListener;

import java.nio.charset.StandardCharsets;

import net.zalsalix.lan.host.LanHost;

/**
 * Host-side validation of player commands. A command is refused when it does not decode, carries
 * out-of-range values, or a watcher sends something only a player may send.
 */
public final class LanCommandValidator implements LanHost.CommandValidator {
    /** Most units one command may name. */
    private static final int MAX_UNITS = 1024;

    /** Value limit for game cache syncs; other sync texts use MAX_SYNC_BYTES. */
    private static final int MAX_CACHE_SYNC_TEXT = 512;
    /**
     * Also serves as the chat limit, where it is compared with the char count rather than the byte
     * count.
     */
    private static final int MAX_SYNC_BYTES = 255;

    /**
     * Counts encoded bytes, not chars: "é" is one char but 2 bytes, so 200 such chars measure 400.
     */
    private static int utf8Length(final String text) {
        return text.getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public boolean accept(int player, final byte[] command) {
        // Empty frames are refused before decoding.
        if (command.length == 0) {
            return false;
        }
        // Players numbered 32 and above are watchers.
        final Check check = new Check(player >= 32);
        try {
            // Decoding calls the matching Check callback with the decoded arguments.
            CPlayerCommandCodec.decode(command, check);
        }
        catch (IllegalArgumentException | NegativeArraySizeException badBytes) {
            return false;
        }
        return check.valid;
    }

    private static final class Check implements CPlayerUnitOrderListener {
        /**
         * Set only to false and never back to true, so tests from several callbacks combine as a
         * logical AND.
         */
        boolean valid = true;
        private final boolean referee;

        public Check(final boolean referee) {
            this.referee = referee;
        }

        private void notForReferee() {
            if (this.referee) {
                this.valid = false;
            }
        }

        /**
         * Any finite value passes, whatever its size; NaN and both infinities fail.
         */
        private void number(final float value) {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                this.valid = false;
            }
        }

        private void units(final int count) {
            // The limit itself is allowed: 1024 units pass and 1025 fail.
            if (count > MAX_UNITS) {
                this.valid = false;
            }
        }

        @Override
        public void chatMessage(final int toPlayersFlag, final int fromPlayer, final String message) {
            notForReferee();
            // Flags 0 to 3 pass. The length is counted in chars, so a 255-char message passes and
            // a 256-char one fails.
            if ((toPlayersFlag < 0) || (toPlayersFlag > 3) || (message == null)
                    || message.length() > MAX_SYNC_BYTES) {
                this.valid = false;
            }
        }

        @Override
        public void cheat(final String cheatCode) {
            // Cheats are refused from everyone, players and watchers alike.
            this.valid = false;
        }

        @Override
        public void clickDialogButton(final int buttonObjectId, final int dialogObjectId) {
            notForReferee();
        }

        @Override
        public void fireGameEvent(final int eventObjectId) {
            notForReferee();
        }

        @Override
        public void frameEvent(final int frameHandleId, final int event, final float value, final String text) {
            notForReferee();
            number(value);
            if ((frameHandleId < 0) || (event < 0)) {
                this.valid = false;
            }
        }

        @Override
        public void issueDropItemAtPointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
                                              final int itemHandleId, final float pointX, final float pointY, final boolean queue) {
            notForReferee();
            number(pointX);
            number(pointY);
        }

        @Override
        public void issueDropItemAtTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
                                               final int itemHandleId, final int targetHandleId, final boolean queue) {
            notForReferee();
        }

        @Override
        public void issueGroupPointOrder(final int[] units, final int[] itemCodes, final int orderId,
                                         final float[] targetsX, final float[] targetsY, final boolean empty) {
            notForReferee();
            units(units.length);
            // Every target coordinate is tested, so a single NaN anywhere refuses the whole group
            // order.
            for (final float x : targetsX) {
                number(x);
            }
            for (final float y : targetsY) {
                number(y);
            }
        }

        @Override
        public void issueGuiPlayerEvent(final int orderId) {
            notForReferee();
        }

        @Override
        public void issueImmediateOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
                                        final boolean queue) {
            notForReferee();
        }

        @Override
        public void issuePointOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
                                    final float pointX, final float pointY, final boolean queue) {
            notForReferee();
            number(pointX);
            number(pointY);
        }

        @Override
        public void issueTargetOrder(final int unitHandleId, final int abilityHandleId, final int orderId,
                                     final int targetHandleId, final boolean queue) {
            notForReferee();
        }

        @Override
        public void keyEvent(final int objectId, final int dialogObjectId, final boolean shouldDraw) {
            notForReferee();
        }

        @Override
        public void leaveGame() {
            // Leaving goes through the client, never as a command.
            this.valid = false;
        }

        @Override
        public void minimapSignal(final float renderX, final float renderY) {
            notForReferee();
            number(renderX);
            number(renderY);
        }

        @Override
        public void mouseEvent(final int objectId, final float x, final float y, final int mouseButtonType) {
            notForReferee();
            number(x);
            number(y);
        }

        @Override
        public void saveGame(final String saveName) {
            // Saving is refused from everyone, like cheats and leaving.
            this.valid = false;
        }

        @Override
        public void selectUnits(final int[] unitIds, final int[] unitTypeIds) {
            notForReferee();
            // Each array is limited on its own, not by their combined length.
            units(unitIds.length);
            units(unitTypeIds.length);
        }

        @Override
        public void setAlliance(final int buildingOwnerId, final int targetPlayerId, final boolean teamUpDown) {
            notForReferee();
        }

        @Override
        public void setGamePaused(final boolean gameTickEnabled) {
        }

        @Override
        public void syncData(final String dataParameter, final String dataValue) {
            notForReferee();
            // Game cache syncs may carry values of up to 512 bytes; every other sync value, and
            // every parameter name, is limited to 255 bytes.
            final int cap = CGameCacheSync.isCacheSync(dataParameter) ? MAX_CACHE_SYNC_TEXT : MAX_SYNC_BYTES;
            // Example: a 300-byte value passes only when the parameter is a cache sync, while a
            // 256-byte parameter name always fails.
            if ((dataParameter == null) || dataParameter.isEmpty()
                    || (utf8Length(dataParameter) > MAX_SYNC_BYTES)
                    || (dataValue == null) || (utf8Length(dataValue) > cap)) {
                this.valid = false;
            }
        }

        @Override
        public void trackableEvent(final int eventObjectId, final boolean rgb) {
            notForReferee();
        }

        @Override
        public void transferResources(final int playerIdTransferTo, final int goldTransfer, final int lumberTransfer) {
            notForReferee();
            // Amounts may not be negative.
            if ((goldTransfer < 0) || (lumberTransfer < 0)) {
                // Zero amounts still pass.
                this.valid = false;
            }
        }

        @Override
        public void unitCancelTrainingItem(final int buildingHandleId, final int itemId) {
            notForReferee();
        }
    }
}
