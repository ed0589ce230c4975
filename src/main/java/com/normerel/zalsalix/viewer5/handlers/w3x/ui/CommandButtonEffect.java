/*
 * Records what a command button triggers, which is an ability with an order id, an upgrade, or a
 * learn entry, built through the three factory methods. matches then decides whether an incoming
 * trigger id and order id refer to it.
 */
package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

public final class CommandButtonEffect {
	private static final int RAW_CODE_MIN = 0x01000000;

	public enum Kind {
		ABILITY, UPGRADE, LEARN
	}

	private final Kind kind;
	private final int id;
	private final int orderId;

	private CommandButtonEffect(final Kind kind, final int id, final int orderId) {
		this.kind = kind;
		this.id = id;
		this.orderId = orderId;
	}

	public static CommandButtonEffect ability(final int id, final int orderId) {
		return new CommandButtonEffect(Kind.ABILITY, id, orderId);
	}

	public static CommandButtonEffect learn(final int id) {
		return new CommandButtonEffect(Kind.LEARN, id, 0);
	}

	public static CommandButtonEffect upgrade(final int id) {
		return new CommandButtonEffect(Kind.UPGRADE, id, 0);
	}

	public int getId() {
		return this.id;
	}

	public Kind getKind() {
		return this.kind;
	}

	/**
	 * An ability with order id 0 matches on trigger id alone. An order id at or above 0x01000000
	 * is compared by itself, and any other order id needs both ids to match. Upgrade and learn
	 * compare the given order id with the stored id, and order id 0 never matches them.
	 */
	public boolean matches(final int triggerId, final int orderId) {
		return switch (this.kind) {
		case ABILITY -> switch (this.orderId) {
		case 0 -> triggerId == this.id;
		default -> (this.orderId >= RAW_CODE_MIN) ? orderId == this.orderId
				: ((triggerId == this.id) && (orderId == this.orderId));
		};
		case LEARN, UPGRADE -> (orderId != 0) && (orderId == this.id);
		default -> false;
		};
	}
}
