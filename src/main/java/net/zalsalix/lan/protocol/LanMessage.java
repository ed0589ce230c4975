package net.zalsalix.lan.protocol;

/**
 * One protocol message.
 */
public abstract class LanMessage {

	/**
	 * The {@code LanProtocol.*} message type.
	 */
	public abstract int type();

	/**
	 * Writes the body (everything after the frame's type byte) into {@code w}.
	 */
	public abstract void write(ByteWriter w) throws LanProtocolException;

	/**
	 * An estimate of the body size in bytes, used to pre-size the writer.
	 * {@code 0} (the default) means no hint.
	 */
	public int sizeHint() {
		// Only a sizing hint; a wrong value must not change what write() produces.
		return 0;
	}

}
