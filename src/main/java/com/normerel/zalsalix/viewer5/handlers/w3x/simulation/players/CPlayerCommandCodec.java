/*
 * Turns each CPlayerUnitOrderListener call into a compact byte record and back again. The nested
 * Encoder implements the listener and appends a type byte plus the call's arguments to a growing
 * buffer until take hands the bytes out. decode walks such bytes and makes the matching call on
 * another listener. Both sides must agree field by field, so a change to one method's writes needs
 * the same change, in the same order, to the matching case in decodeOne. Several records can sit
 * back to back in one array, and decode applies them in sequence.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Binary codec for the player commands of a {@link CPlayerUnitOrderListener}.
 * Each listener method has its own command type, and the {@link Encoder} turns a
 * call into bytes that {@link #decode} turns back into the same call.
 *
 * <p>The format is deliberately dumb and obvious: a one byte type, then each
 * field written straight down - booleans as a byte, numbers big-endian, lists
 * prefixed with a 16 bit count, strings length prefixed UTF-8.  There is no
 * versioning and no self description.
 */
public final class CPlayerCommandCodec {
	/**
	 * Type codes are the first byte of each record. decodeOne switches on them, and
	 * CPlayerCommandLog.isAction reads them from byte 0 too, so renumbering one changes how bytes
	 * already stored are read.
	 */
	public static final byte TARGET_ORDER = 1;
	public static final byte POINT_ORDER = 2;
	public static final byte GROUP_POINT_ORDER = 3;
	public static final byte DROP_ITEM_AT_POINT_ORDER = 4;
	public static final byte DROP_ITEM_AT_TARGET_ORDER = 5;
	public static final byte IMMEDIATE_ORDER = 6;
	public static final byte CANCEL_TRAINING = 7;
	public static final byte GUI_PLAYER_EVENT = 8;
	public static final byte SELECT_UNITS = 9;
	public static final byte CHAT_MESSAGE = 10;
	public static final byte CLICK_DIALOG_BUTTON = 11;
	public static final byte SET_ALLIANCE = 12;
	public static final byte TRANSFER_RESOURCES = 13;
	public static final byte GAME_EVENT = 14;
	public static final byte SAVE_GAME = 15;
	public static final byte LEAVE_GAME = 16;
	public static final byte CHEAT = 17;
	public static final byte SET_GAME_PAUSED = 18;
	public static final byte MINIMAP_SIGNAL = 19;
	public static final byte TRACKABLE_EVENT = 20;
	public static final byte MOUSE_EVENT = 21;
	public static final byte SYNC_DATA = 22;
	public static final byte KEY_EVENT = 23;
	public static final byte FRAME_EVENT = 24;

	/** Upper bound for a single encoded string. */
	public static final int MAX_STRING_BYTES = 512;

	private CPlayerCommandCodec() {
		// Utility class.
	}

	/**
	 * Applies every command encoded in the given bytes to the given listener.
	 */
	public static void decode(final byte[] command, final CPlayerUnitOrderListener listener) {
		// Wrapping reads the caller's array in place without copying it. The byte order is set
		// explicitly to match the Encoder, which also writes big-endian.
		final ByteBuffer in = ByteBuffer.wrap(command).order(ByteOrder.BIG_ENDIAN);
		try {
			// Records are read until the array is used up, so an empty array makes no calls at
			// all.
			while (in.hasRemaining()) {
				decodeOne(in, listener);
			}
		}
		catch (final BufferUnderflowException e) {
			// Any read past the end surfaces here. Records that were complete earlier in the same
			// array have already been applied to the listener by then. The truncated record never
			// reaches the listener, because all of its arguments are read before its call is made.
			throw new IllegalArgumentException("Truncated player command", e);
		}
	}

	private static void decodeOne(final ByteBuffer in, final CPlayerUnitOrderListener listener) {
		// get() advances past the type byte, so each case below starts reading at the record's
		// first field.
		final byte type = in.get();
		switch (type) {
		case TARGET_ORDER: {
			// Java evaluates arguments left to right, so these reads take the fields in the order
			// the Encoder wrote them. Reordering the arguments here, or in any case below, reads
			// the wrong fields.
			listener.issueTargetOrder(in.getInt(), in.getInt(), in.getInt(), in.getInt(), getBoolean(in));
			break;
		}
		case POINT_ORDER: {
			listener.issuePointOrder(in.getInt(), in.getInt(), in.getInt(), in.getFloat(), in.getFloat(),
					getBoolean(in));
			break;
		}
		case GROUP_POINT_ORDER: {
			final int[] unitIds = getInts(in);
			final int[] targetIds = getInts(in);
			final int orderId = in.getInt();
			final float[] xs = getFloats(in);
			final float[] ys = getFloats(in);
			final boolean isDirectedPlayerOrder = getBoolean(in);
			// The lists are read first because each length is only known from its own count
			// prefix. A mismatch, say 3 units but 2 targets, rejects the whole record before the
			// listener is called.
			if ((targetIds.length != unitIds.length) || (xs.length != unitIds.length) || (ys.length != unitIds.length)) {
				throw new IllegalArgumentException("Group order with uneven lists");
			}
			listener.issueGroupPointOrder(unitIds, targetIds, orderId, xs, ys, isDirectedPlayerOrder);
			break;
		}
		case DROP_ITEM_AT_POINT_ORDER: {
			listener.issueDropItemAtPointOrder(in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getFloat(),
					in.getFloat(), getBoolean(in));
			break;
		}
		case DROP_ITEM_AT_TARGET_ORDER: {
			listener.issueDropItemAtTargetOrder(in.getInt(), in.getInt(), in.getInt(), in.getInt(), in.getInt(),
					getBoolean(in));
			break;
		}
		case IMMEDIATE_ORDER: {
			listener.issueImmediateOrder(in.getInt(), in.getInt(), in.getInt(), getBoolean(in));
			break;
		}
		case CANCEL_TRAINING: {
			listener.unitCancelTrainingItem(in.getInt(), in.getInt());
			break;
		}
		case GUI_PLAYER_EVENT: {
			listener.issueGuiPlayerEvent(in.getInt());
			break;
		}
		case SELECT_UNITS: {
			// The deselected list is read first, then the selected list, matching the encoder.
			listener.selectUnits(getInts(in), getInts(in));
			break;
		}
		case CHAT_MESSAGE: {
			listener.chatMessage(in.getInt(), in.getInt(), getString(in));
			break;
		}
		case CLICK_DIALOG_BUTTON: {
			listener.clickDialogButton(in.getInt(), in.getInt());
			break;
		}
		case SET_ALLIANCE: {
			listener.setAlliance(in.getInt(), in.getInt(), getBoolean(in));
			break;
		}
		case TRANSFER_RESOURCES: {
			listener.transferResources(in.getInt(), in.getInt(), in.getInt());
			break;
		}
		case GAME_EVENT: {
			listener.fireGameEvent(in.getInt());
			break;
		}
		case SAVE_GAME: {
			listener.saveGame(getString(in));
			break;
		}
		case LEAVE_GAME: {
			listener.leaveGame();
			break;
		}
		case CHEAT: {
			listener.cheat(getString(in));
			break;
		}
		case SET_GAME_PAUSED: {
			listener.setGamePaused(getBoolean(in));
			break;
		}
		case MINIMAP_SIGNAL: {
			listener.minimapSignal(in.getFloat(), in.getFloat());
			break;
		}
		case TRACKABLE_EVENT: {
			listener.trackableEvent(in.getInt(), getBoolean(in));
			break;
		}
		case MOUSE_EVENT: {
			listener.mouseEvent(in.getInt(), in.getFloat(), in.getFloat(), in.getInt());
			break;
		}
		case SYNC_DATA: {
			listener.syncData(getString(in), getString(in));
			break;
		}
		case KEY_EVENT: {
			listener.keyEvent(in.getInt(), in.getInt(), getBoolean(in));
			break;
		}
		case FRAME_EVENT: {
			listener.frameEvent(in.getInt(), in.getInt(), in.getFloat(), getString(in));
			break;
		}
		default: {
			// An unknown type ends the decode. Records carry no length of their own, so the rest
			// of the array could not be skipped anyway.
			throw new IllegalArgumentException("Unknown player command " + type);
		}
		}
	}

	private static boolean getBoolean(final ByteBuffer in) {
		// Any nonzero byte reads as true, though the Encoder only ever writes 0 or 1.
		return in.get() != 0;
	}

	private static int[] getInts(final ByteBuffer in) {
		// The 16 bit count is read unsigned: a count written as 0xFFFF comes back as 65535, not
		// -1. This matches the 0 to 65535 range that putShortCount allows.
		final int count = in.getShort() & 0xFFFF;
		final int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.getInt();
		}
		return values;
	}

	private static float[] getFloats(final ByteBuffer in) {
		final int count = in.getShort() & 0xFFFF;
		final float[] values = new float[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.getFloat();
		}
		return values;
	}

	private static String getString(final ByteBuffer in) {
		final int length = in.getShort() & 0xFFFF;
		// The length is checked before allocating, so a bad prefix can ask for at most 512 bytes.
		// The Encoder truncates to the same limit, so its own output always passes this check.
		if (length > MAX_STRING_BYTES) {
			throw new IllegalArgumentException("Player command text too long: " + length);
		}
		final byte[] bytes = new byte[length];
		// If fewer than length bytes remain, this read throws BufferUnderflowException, which
		// decode turns into the truncation error.
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Accumulates the encoding of successive commands.  The buffer grows on
	 * demand and is reused between commands.
	 */
	public static final class Encoder implements CPlayerUnitOrderListener {
		/**
		 * Holds the bytes of the command being built, from 0 up to position. It starts at 64
		 * bytes, and room replaces it with a larger buffer when needed.
		 */
		private ByteBuffer buffer = ByteBuffer.allocate(64).order(ByteOrder.BIG_ENDIAN);

		/**
		 * Returns the command encoded since the last call, as fresh, exactly sized
		 * bytes, and starts a new command.
		 */
		public byte[] take() {
			// Only the bytes up to the write position are copied, so the result is exactly sized
			// and does not share the reused backing array.
			final byte[] result = Arrays.copyOf(buffer.array(), buffer.position());
			// clear resets the position to 0 so the next command overwrites the old bytes. Any
			// capacity gained by growing is kept.
			buffer.clear();
			return result;
		}

		private void type(final byte type) {
			room(1).put(type);
		}

		private void putBoolean(final boolean value) {
			room(1).put(value ? (byte) 1 : (byte) 0);
		}

		private void putInt(final int value) {
			room(4).putInt(value);
		}

		private void putFloat(final float value) {
			room(4).putFloat(value);
		}

		private void putShortCount(final int count) {
			// The count must fit the unsigned 16 bit prefix the decoder reads, so 65536 values or
			// more are rejected before the count is written.
			if ((count < 0) || (count > 0xFFFF)) {
				throw new IllegalArgumentException("Too many values for a player command: " + count);
			}
			room(2).putShort((short) count);
		}

		private void putInts(final int[] values) {
			putShortCount(values.length);
			// Room for the whole list is reserved once, so the loop can write into the returned
			// buffer without further checks. For example, 3 ints take a 2 byte count and then 12
			// bytes.
			final ByteBuffer buf = room(values.length * 4);
			for (final int value : values) {
				buf.putInt(value);
			}
		}

		private void putFloats(final float[] values) {
			putShortCount(values.length);
			final ByteBuffer buf = room(values.length * 4);
			for (final float value : values) {
				buf.putFloat(value);
			}
		}

		private void putString(final String text) {
			// Null is written as a zero length string, so the decoder hands the listener an empty
			// string rather than null.
			byte[] bytes = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			// The limit is counted in UTF-8 bytes, not characters. For example, 200 three-byte
			// characters (600 bytes) are cut to their first 512 bytes.
			if (bytes.length > MAX_STRING_BYTES) {
				// Truncate to the length the decoder accepts.
				bytes = Arrays.copyOf(bytes, MAX_STRING_BYTES);
			}
			putShortCount(bytes.length);
			room(bytes.length).put(bytes);
		}

		private ByteBuffer room(final int size) {
			// The buffer grows only when the next write would not fit, which keeps every put that
			// follows within capacity.
			if (buffer.remaining() < size) {
				// The new capacity is the larger of double the old one and exactly what is needed.
				// At capacity 64 with 60 bytes written, a 10 byte request gives max(128, 70) =
				// 128, while a 300 byte list gives max(128, 360) = 360.
				final ByteBuffer grown = ByteBuffer
						.allocate(Math.max(buffer.capacity() << 1, buffer.position() + size))
						.order(ByteOrder.BIG_ENDIAN);
				// flip sets the limit to the bytes written so far and rewinds to 0. put then
				// copies exactly those bytes and leaves the new buffer positioned after them,
				// ready for the pending write.
				buffer.flip();
				grown.put(buffer);
				buffer = grown;
			}
			return buffer;
		}

		@Override
		public void issueTargetOrder(final int unitHandleId, final int orderId, final int targetHandleId,
				final int orderTargetId, final boolean isDirectedPlayerOrder) {
			// Each listener method writes its type code and then its arguments in parameter order,
			// which is the order the matching decode case reads them.
			type(TARGET_ORDER);
			putInt(unitHandleId);
			putInt(orderId);
			putInt(targetHandleId);
			putInt(orderTargetId);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void issuePointOrder(final int unitHandleId, final int orderId, final int orderXHandleId,
				final float orderX, final float orderY, final boolean isDirectedPlayerOrder) {
			type(POINT_ORDER);
			putInt(unitHandleId);
			putInt(orderId);
			putInt(orderXHandleId);
			putFloat(orderX);
			putFloat(orderY);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void issueGroupPointOrder(final int[] unitHandleIds, final int[] orderXHandleIds, final int orderId,
				final float[] orderX, final float[] orderY, final boolean isDirectedPlayerOrder) {
			// The list lengths are not compared here; the decoder rejects the record if the four
			// lists differ in length.
			type(GROUP_POINT_ORDER);
			putInts(unitHandleIds);
			putInts(orderXHandleIds);
			putInt(orderId);
			putFloats(orderX);
			putFloats(orderY);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void issueDropItemAtPointOrder(final int targetItemHandleId, final int unitHandleId,
				final int orderId, final int orderXHandleId, final float orderX, final float orderY,
				final boolean isDirectedPlayerOrder) {
			type(DROP_ITEM_AT_POINT_ORDER);
			putInt(targetItemHandleId);
			putInt(unitHandleId);
			putInt(orderId);
			putInt(orderXHandleId);
			putFloat(orderX);
			putFloat(orderY);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void issueDropItemAtTargetOrder(final int targetItemHandleId, final int unitHandleId,
				final int orderId, final int orderTargetHandleId, final int orderTargetId,
				final boolean isDirectedPlayerOrder) {
			type(DROP_ITEM_AT_TARGET_ORDER);
			putInt(targetItemHandleId);
			putInt(unitHandleId);
			putInt(orderId);
			putInt(orderTargetHandleId);
			putInt(orderTargetId);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void issueImmediateOrder(final int targetItemHandleId, final int unitHandleId, final int orderId,
				final boolean isDirectedPlayerOrder) {
			type(IMMEDIATE_ORDER);
			putInt(targetItemHandleId);
			putInt(unitHandleId);
			putInt(orderId);
			putBoolean(isDirectedPlayerOrder);
		}

		@Override
		public void unitCancelTrainingItem(final int unitHandleId, final int itemHandleId) {
			type(CANCEL_TRAINING);
			putInt(unitHandleId);
			putInt(itemHandleId);
		}

		@Override
		public void issueGuiPlayerEvent(final int guiPlayerEventID) {
			type(GUI_PLAYER_EVENT);
			putInt(guiPlayerEventID);
		}

		@Override
		public void selectUnits(final int[] deselectedUnitIds, final int[] selectedUnitIds) {
			type(SELECT_UNITS);
			putInts(deselectedUnitIds);
			putInts(selectedUnitIds);
		}

		@Override
		public void chatMessage(final int type, final int recipientPlayerMask, final String message) {
			type(CHAT_MESSAGE);
			putInt(type);
			putInt(recipientPlayerMask);
			putString(message);
		}

		@Override
		public void clickDialogButton(final int dialogButtonId, final int dialogId) {
			type(CLICK_DIALOG_BUTTON);
			putInt(dialogButtonId);
			putInt(dialogId);
		}

		@Override
		public void setAlliance(final int playerColorId, final int otherPlayerColorId, final boolean alliance) {
			type(SET_ALLIANCE);
			putInt(playerColorId);
			putInt(otherPlayerColorId);
			putBoolean(alliance);
		}

		@Override
		public void transferResources(final int fromPlayerId, final int toPlayerId, final int resourceTypeId) {
			type(TRANSFER_RESOURCES);
			putInt(fromPlayerId);
			putInt(toPlayerId);
			putInt(resourceTypeId);
		}

		@Override
		public void fireGameEvent(final int eventId) {
			type(GAME_EVENT);
			putInt(eventId);
		}

		@Override
		public void saveGame(final String filename) {
			type(SAVE_GAME);
			putString(filename);
		}

		@Override
		public void leaveGame() {
			// Leaving carries no fields, so its record is the type byte alone.
			type(LEAVE_GAME);
		}

		@Override
		public void cheat(final String cheatCode) {
			type(CHEAT);
			putString(cheatCode);
		}

		@Override
		public void setGamePaused(final boolean isPaused) {
			type(SET_GAME_PAUSED);
			putBoolean(isPaused);
		}

		@Override
		public void minimapSignal(final float x, final float y) {
			type(MINIMAP_SIGNAL);
			putFloat(x);
			putFloat(y);
		}

		@Override
		public void trackableEvent(final int trackableHandleId, final boolean isMouseOver) {
			type(TRACKABLE_EVENT);
			putInt(trackableHandleId);
			putBoolean(isMouseOver);
		}

		@Override
		public void keyEvent(final int keyCode, final int unknown, final boolean isKeyDown) {
			type(KEY_EVENT);
			putInt(keyCode);
			putInt(unknown);
			putBoolean(isKeyDown);
		}

		@Override
		public void syncData(final String prefix, final String data) {
			type(SYNC_DATA);
			putString(prefix);
			putString(data);
		}

		@Override
		public void mouseEvent(final int mouseEventType, final float x, final float y, final int isMouseButtonDown) {
			type(MOUSE_EVENT);
			putInt(mouseEventType);
			putFloat(x);
			putFloat(y);
			putInt(isMouseButtonDown);
		}

		@Override
		public void frameEvent(final int frameHandleId, final int eventType, final float value, final String string) {
			type(FRAME_EVENT);
			putInt(frameHandleId);
			putInt(eventType);
			putFloat(value);
			putString(string);
		}
	}
}
