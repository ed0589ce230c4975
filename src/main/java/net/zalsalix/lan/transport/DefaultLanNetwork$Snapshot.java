package net.zalsalix.lan.transport;

import java.util.ArrayList;

/**
 * One enumeration of this device's interfaces, dated so that a stale one can be told from an
 * absent one.
 */
public final class DefaultLanNetwork$Snapshot {
	public final ArrayList local = new ArrayList<>();
	public final ArrayList broadcast = new ArrayList<>();
	/**
	 * Comparable only with other System.nanoTime readings, never with wall-clock time.
	 */
	public final long taken = System.nanoTime();
}
