package com.normerel.zalsalix.viewer5;

/**
 * Gates the in-flight streamed downloads by count and by the expected bytes,
 * estimated from the average size of the files read so far.
 */
final class ModelPrepareBudget {
	static final int MAX_UNREAD = 8;
	private static final int PARSED_FACTOR = 4;
	static final long MIN_FILE_BYTES = 4L << 20;
	static final long MAX_FILE_BYTES = 8L << 20;
	// Share of the maximum heap kept out of the free memory counted as available.
	private static final int RESERVE_SHARE = 8;
	private long readBytes;
	private long readFiles;

	public static long fileBytesLimit() {
		final Runtime runtime = Runtime.getRuntime();
		final long maxMemory = runtime.maxMemory();
		final long used = runtime.totalMemory() - runtime.freeMemory();
		// Example: a 1024 MiB max heap with 512 MiB used gives (1024 - 512 - 128) / 4 = 96 MiB,
		// which is clamped to the 8 MiB ceiling.
		return Math.max(MIN_FILE_BYTES, Math.min(MAX_FILE_BYTES,
				(maxMemory - used - maxMemory / RESERVE_SHARE) / PARSED_FACTOR));
	}

	public boolean admits(final int unread, final long unreadBytes) {
		// With nothing in flight, any file is admitted, even one above the limit.
		if (unread == 0 && unreadBytes == 0) {
			return true;
		}
		return unread < MAX_UNREAD && (unread * averageFileBytes()) + unreadBytes < fileBytesLimit();
	}

	public long averageFileBytes() {
		// Zero until the first read, so early checks count only unreadBytes.
		return this.readFiles == 0 ? 0 : this.readBytes / this.readFiles;
	}

	public void read(final long fileBytes) {
		this.readFiles++;
		this.readBytes += fileBytes;
	}
}
