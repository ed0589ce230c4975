/*
 * add and remove change the nested map from stat to stacking key to buffs, then recompute that one
 * stat's total, so getTotal reads a stored sum. Within a key, the value of the largest size wins,
 * with the first one kept on a tie; across keys, the winners add up.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.unit;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stat buffs on one unit, and what they come to per stat: for each stacking key the change of
 * the largest size, added up over the keys.
 */
public class NonStackingStatBuffs {
	private final Map<NonStackingStatBuffType, Map<String, List<NonStackingStatBuff>>> buffs = new EnumMap<>(
			NonStackingStatBuffType.class);
	private final Map<NonStackingStatBuffType, Float> totals = new EnumMap<>(NonStackingStatBuffType.class);

	public void add(final NonStackingStatBuff buff) {
		this.buffs.computeIfAbsent(buff.getBuffType(), type -> new LinkedHashMap<>())
				.computeIfAbsent(buff.getStackingKey(), key -> new ArrayList<>()).add(buff);
		recompute(buff.getBuffType());
	}

	public void remove(final NonStackingStatBuff buff) {
		final Map<String, List<NonStackingStatBuff>> byKey = this.buffs.get(buff.getBuffType());
		if (byKey != null) {
			final List<NonStackingStatBuff> list = byKey.get(buff.getStackingKey());
			// An emptied key is dropped, and a buff that was never added changes nothing, though
			// the total is still recomputed.
			if ((list != null) && list.remove(buff) && list.isEmpty()) {
				byKey.remove(buff.getStackingKey());
			}
		}
		recompute(buff.getBuffType());
	}

	/** What the buffs on the stat come to; 0 without any. */
	public float getTotal(final NonStackingStatBuffType type) {
		final Float total = this.totals.get(type);
		return total == null ? 0 : total;
	}

	private void recompute(final NonStackingStatBuffType type) {
		float total = 0;
		final Map<String, List<NonStackingStatBuff>> byKey = this.buffs.get(type);
		if (byKey != null) {
			for (final List<NonStackingStatBuff> list : byKey.values()) {
				float strongest = 0;
				for (final NonStackingStatBuff buff : list) {
					// Example: under key a, +0.2 and -0.3 give -0.3, and key b's +0.1 brings the
					// total to -0.2.
					if (Math.abs(buff.getValue()) > Math.abs(strongest)) {
						strongest = buff.getValue();
					}
				}
				total += strongest;
			}
		}
		// Stored even when it is 0, so a stat whose last buff has left reads 0.
		this.totals.put(type, total);
	}
}
