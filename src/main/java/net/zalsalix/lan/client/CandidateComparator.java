package net.zalsalix.lan.client;

import java.util.Comparator;

/** Orders {rank, participant id} pairs by rank, then by id. */
public final class CandidateComparator implements Comparator {
	/**
	 * Ascending by rank, then by id: {0, 5} before {0, 7} before {1, 2}.
	 */
	@Override
	public final int compare(Object o1, Object o2) {
		int[] a = (int[]) o1;
		int[] b = (int[]) o2;
		return (a[0] < b[0] || a[0] == b[0] && a[1] < b[1]) ? -1
			: a[0] == b[0] && a[1] == b[1] ? 0 : 1;
	}
}
