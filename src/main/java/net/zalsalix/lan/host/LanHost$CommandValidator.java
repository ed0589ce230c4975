package net.zalsalix.lan.host;

/**
 * Checks a command payload from the given slot; {@code false} rejects it.
 */
public interface LanHost$CommandValidator {
	boolean accept(int slot, byte[] payload);
}
