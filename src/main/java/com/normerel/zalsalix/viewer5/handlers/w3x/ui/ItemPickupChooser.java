package com.normerel.zalsalix.viewer5.handlers.w3x.ui;

import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CItem;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CSimulation;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CPrimaryAttribute;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.CAbilityType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.types.impl.CAbilityTypeItemStatBonusLevelData;

import java.util.List;

/**
 * Decides which candidate unit receives an item.
 *
 * <p>Among the candidates whose inventory has room:
 *
 * <ol>
 *   <li>a hero whose primary-attribute bonus from the item is greater than
 *       zero outranks
 *   <li>a hero whose primary-attribute bonus is zero or less, which outranks
 *   <li>a non-hero unit
 * </ol>
 *
 * <p>Within the same rank the larger bonus wins, then the smaller distance.
 * When no candidate has room, the nearest candidate is chosen.
 */
public final class ItemPickupChooser {

	private ItemPickupChooser() {
	}

	/**
	 * Maps a primary attribute to an index of the stats array from itemStats: agility reads [1]
	 * and intelligence reads [2]. Any other attribute, including strength, reads [0]. A null
	 * attribute counts as no bonus.
	 */
	private static int bonusFor(final int[] stats, final CPrimaryAttribute attribute) {
		if (attribute == null) {
			return 0;
		}
		switch (attribute) {
		case AGILITY:
			return stats[1];
		case INTELLIGENCE:
			return stats[2];
		default:
			return stats[0];
		}
	}

	/**
	 * @return index into {@code candidates} of the chosen recipient, or -1 when
	 *         the list is empty. When no candidate has room, the nearest one is
	 *         chosen
	 */
	public static int choose(final int[] stats, final List<Candidate> candidates) {
		final int roomWinner = chooseWithRoom(stats, candidates);
		if (roomWinner != -1) {
			return roomWinner;
		}
		int best = -1;
		for (int i = 0; i < candidates.size(); i++) {
			// Strict comparison keeps the earliest of equally near candidates. An empty list
			// leaves best at -1.
			if ((best == -1) || (candidates.get(i).distanceSquared < candidates.get(best).distanceSquared)) {
				best = i;
			}
		}
		return best;
	}

	/**
	 * Tier-ranked pick among the candidates whose inventory has room; -1 when
	 * none has room.
	 */
	private static int chooseWithRoom(final int[] stats, final List<Candidate> candidates) {
		int best = -1;
		int bestTier = -1;
		// Only read once best is set. The first candidate with room always wins and overwrites
		// this, so the starting 0 never decides a comparison.
		int bestBonus = 0;
		for (int i = 0; i < candidates.size(); i++) {
			final Candidate candidate = candidates.get(i);
			if (!candidate.hasRoom) {
				continue;
			}
			final int bonus = candidate.hero ? bonusFor(stats, candidate.primaryAttribute) : 0;
			// Non-heroes get tier 0, heroes with a bonus of zero or less get tier 1, and heroes
			// with a positive bonus get tier 2. Example: for stats {0, 3, 0}, an agility hero gets
			// bonus 3 and tier 2, while a strength hero gets bonus 0 and tier 1.
			final int tier = !candidate.hero ? 0 : ((bonus > 0) ? 2 : 1);

			boolean better;
			if (best == -1) {
				better = true;
			}
			else if (tier != bestTier) {
				better = tier > bestTier;
			}
			else if (bonus != bestBonus) {
				better = bonus > bestBonus;
			}
			else {
				// The comparison is strict, so of two candidates at equal distance the earlier
				// index is kept.
				better = candidate.distanceSquared < candidates.get(best).distanceSquared;
			}
			if (better) {
				best = i;
				bestTier = tier;
				bestBonus = bonus;
			}
		}
		return best;
	}

	/**
	 * The strength/agility/intelligence bonus an item grants, summed over its
	 * abilities' item stat bonus data. {@code [0]=strength, [1]=agility,
	 * [2]=intelligence}.
	 */
	public static int[] itemStats(final CSimulation game, final CItem item) {
		final int[] stats = new int[3];
		for (final War3ID abilityId : item.getAbilityIds()) {
			final CAbilityTypeItemStatBonusLevelData bonus = item(game.getAbilityData().getAbilityType(abilityId));
			if (bonus != null) {
				stats[0] += bonus.getStrength();
				stats[1] += bonus.getAgility();
				stats[2] += bonus.getIntelligence();
			}
		}
		return stats;
	}

	private static CAbilityTypeItemStatBonusLevelData item(final CAbilityType type) {
		// An ability id without type data, or a type without item stat bonus data, adds nothing to
		// the sums.
		return (type == null) ? null : type.getItemStatBonus();
	}

	/**
	 * One unit that could receive the item.
	 *
	 * @param hero             whether the unit is a hero
	 * @param primaryAttribute the hero's primary attribute, used to pick the
	 *                         item's matching stat bonus
	 * @param hasRoom          whether the unit's inventory has a free slot
	 * @param distanceSquared  squared distance of the unit to the item
	 */
	public static final class Candidate {
		final boolean hero;
		final CPrimaryAttribute primaryAttribute;
		final boolean hasRoom;
		final double distanceSquared;

		public Candidate(final boolean hero, final CPrimaryAttribute primaryAttribute, final boolean hasRoom,
				final double distanceSquared) {
			this.hero = hero;
			this.primaryAttribute = primaryAttribute;
			this.hasRoom = hasRoom;
			this.distanceSquared = distanceSquared;
		}
	}
}
