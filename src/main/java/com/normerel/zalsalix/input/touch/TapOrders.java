/*
 * Picks a tap's order from the kind of point tapped and a bit set of selection flags. choose
 * covers normal play, and chooseArena changes the ground, enemy and item cases and passes every
 * other kind on to choose.
 */
package com.normerel.zalsalix.input.touch;

/**
 * Decides what a tap does from the kind of point tapped and the flags of the selection.
 */
public final class TapOrders {
	/**
	 * Chooses the action for a tap on a point of the given kind.
	 */
	public static Action choose(final PointKind kind, final boolean multiselect, final int modifiers) {
		// modifiers combines MOVABLE, ARMY and WORKER. Example: 3 (MOVABLE and ARMY) on GROUND
		// gives ATTACK_MOVE, 5 (MOVABLE and WORKER) gives SMART, and 0 always gives SELECT.
		if ((modifiers & MOVABLE) == 0) {
			return Action.SELECT; // nothing that can move
		}
		switch (kind) {
		case GROUND:
			if ((modifiers & ARMY) != 0) {
				return Action.ATTACK_MOVE;
			}
			return Action.SMART;
		case ENEMY:
		case ITEM:
			return Action.SMART;
		case RESOURCE:
			// Only a worker is ordered onto a resource.
			if ((modifiers & WORKER) != 0) {
				return Action.SMART;
			}
			return Action.SELECT;
		case OTHER:
			if (multiselect) {
				return Action.SMART;
			}
			return Action.SELECT;
		default:
			return Action.SELECT;
		}
	}

	private TapOrders() {
	}

	/** Like {@link #choose}, but a ground tap gives no order and enemies and items go to the hero. */
	public static Action chooseArena(final PointKind kind, final boolean allowedOrder, final int modifiers) {
		// allowedOrder is passed to choose as its multiselect flag.
		switch (kind) {
		case GROUND:
			return Action.NONE;
		case ENEMY:
		case ITEM:
			// Example: modifiers 0 on ENEMY gives HERO_SMART, where choose would give SELECT.
			if ((modifiers & MOVABLE) == 0) {
				return Action.HERO_SMART;
			}
			return Action.SMART;
		default:
			return choose(kind, allowedOrder, modifiers);
		}
	}

	public static final int MOVABLE = 1;

	public static final int ARMY = 2;
	public static final int WORKER = 4;

	public enum Action {
		SELECT,
		SMART,
		ATTACK_MOVE,
		HERO_SMART,
		/** No order for this tap. */
		NONE
	}
}
