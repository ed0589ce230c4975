/*
 * Keeps a two-way table between order strings and order ids, filled once in a static block through
 * order, which writes both maps together so each direction mirrors the other. getOrderId trims and
 * lower-cases the string in a fixed locale before the lookup, and returns 0 for null or unknown
 * input. getStringFromOrderId returns null for any id not listed.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The order strings that scripts, ability data and the computer players name orders by, and the
 * order ids that units are given. Only the orders that the game names by string are listed; an
 * order without a name has only its number.
 */
public final class OrderIdUtils {
	private static final Map<String, Integer> ORDER_IDS = new HashMap<>();
	private static final Map<Integer, String> ORDER_STRINGS = new HashMap<>();

	static {
		order("smart", 851971);
		order("stop", 851972);
		order("stunned", 851973);
		order("cancel", 851976);
		order("attack", 851983);
		order("move", 851986);
		order("patrol", 851990);
		order("holdposition", 851993);
		order("itemuse00", 852008);
		order("itemuse01", 852009);
		order("itemuse02", 852010);
		order("itemuse03", 852011);
		order("itemuse04", 852012);
		order("itemuse05", 852013);
		order("harvest", 852018);
		order("returnresources", 852020);
		order("repair", 852024);
		order("load", 852046);
		order("unloadall", 852048);
		order("entangle", 852106);
		order("entangleinstant", 852107);
		order("unsummon", 852210);
		order("carrionswarm", 852218);
		order("decouple", 852509);
	}

	private OrderIdUtils() {
	}

	/**
	 * Writes both maps in one step. A string must be lower-case to be found, since getOrderId
	 * lower-cases its input, and registering the same string or id again overwrites the earlier
	 * entry in that map.
	 */
	private static void order(final String orderString, final int orderId) {
		ORDER_IDS.put(orderString, orderId);
		ORDER_STRINGS.put(orderId, orderString);
	}

	/**
	 * The order id of the order string, whatever its case; 0 for a null or unknown string.
	 */
	public static int getOrderId(final String orderString) {
		if (orderString == null) {
			return 0;
		}
		// Locale.US keeps lower-casing the same whatever the default locale is; for example, "
		// Stop " becomes "stop" and gives 851972.
		final Integer orderId = ORDER_IDS.get(orderString.trim().toLowerCase(Locale.US));
		return (orderId == null) ? 0 : orderId;
	}

	/**
	 * The order string of the order id; null for an order without a name.
	 */
	public static String getStringFromOrderId(final int orderId) {
		return ORDER_STRINGS.get(orderId);
	}
}
