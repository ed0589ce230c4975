/*
 * Static helpers turn AI script production requests into orders for the controller's player. They
 * count owned, in-progress and queued units, check costs and tech requirements, pick ready
 * producers, and issue train, upgrade, revive, research, merge, transform and unsummon orders.
 * Unit counts are cached per game tick in the controller's countCache. getUnitCount refills that
 * cache on a new tick, and the ordering paths clear it after a successful order so later queries
 * in the same tick see the new work. updateHeroSkills runs the controller's hero-levels script
 * function once per unspent skill point and spends the result.
 */
package com.normerel.zalsalix.parsers.jass.ai;

import com.normerel.interpreter.ast.execution.JassThread;
import com.normerel.interpreter.ast.scope.TriggerExecutionScope;
import com.normerel.interpreter.ast.value.IntegerJassValue;
import com.normerel.interpreter.ast.value.JassValue;
import com.normerel.interpreter.ast.value.visitor.IntegerJassValueVisitor;
import com.normerel.zalsalix.util.War3ID;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnit;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUnitType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.CUpgradeType;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.hero.CAbilityHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityQueue;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.queue.CAbilityReviveHero;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.abilities.upgrade.CAbilityUpgrade;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.orders.OrderIdUtils;
import com.normerel.zalsalix.viewer5.handlers.w3x.simulation.players.CPlayer;

import java.util.ArrayList;
import java.util.List;

final class AIProduction {
   private static final int MAX_QUEUED_PER_PRODUCER = 1;

   private AIProduction() {
   }

   /**
    * Only gold and lumber are compared; food supply is not part of this check.
    */
   public static boolean canAfford(final AIController c, final CUnitType type) {
      return c.player.getGold() >= type.getGoldCost() && c.player.getLumber() >= type.getLumberCost();
   }

   /**
    * Each army unit of the given type is offered the "sphinxform" order, and a unit counts only
    * when its order call returns true. Once count units have accepted, the remaining units are
    * passed over without being ordered. The method returns true if at least one unit accepted.
    */
   public static boolean convertUnits(final AIController c, final int count, final int subID) {
      final War3ID sub = new War3ID(subID);
      int affected = 0;
      for (final CUnit u : c.simulation.getUnits()) {
         if (affected < count && c.isArmyUnit(u) && u.getTypeId().equals(sub)
            && u.order(c.simulation, OrderIdUtils.getOrderId("sphinxform"), null)) {
            affected++;
         }
      }
      return affected > 0;
   }

   /**
    * Counts live units of the given player whose type matches sub, limited to one town index
    * unless town is -1. When completedOnly is false, queued trains, queued revives of heroes of
    * that type and, for our own player, build jobs not yet laid down are added. For example, a
    * hall upgrading into a keep counts as a keep when completedOnly is false and as a hall when it
    * is true.
    */
   public static int countUnits(final AIController c, final int player, final War3ID sub, final boolean completedOnly, final int town) {
      int rVal = 0;
      for (final CUnit u : c.simulation.getUnits()) {
         if (u.getPlayerIndex() == player && !u.isDead() && (town == -1 || AITowns.townOf(c, u.getX(), u.getY()) == town)) {
            // An upgrading unit is matched on its current type for completed counts and on its
            // target type otherwise. A non-upgrading unit under construction is left out of
            // completed counts.
            if (u.isUpgrading() ? completedOnly ? sub.equals(u.getTypeId()) : sub.equals(u.getUpgradeIdType())
               : sub.equals(u.getTypeId()) && (!completedOnly || !u.isConstructing())) {
               rVal++;
            }
            if (!completedOnly) {
               final War3ID[] buildQueue = u.getBuildQueue();
               final CUnit.QueueItemType[] buildQueueTypes = u.getBuildQueueTypes();
               for (int j = 0; j < buildQueue.length; j++) {
                  // A revive entry stores the dead hero's handle in the queue slot, so the hero is
                  // looked up to compare its unit type.
                  if (buildQueue[j] != null && (buildQueueTypes[j] == CUnit.QueueItemType.UNIT && sub.equals(buildQueue[j])
                     || buildQueueTypes[j] == CUnit.QueueItemType.HERO_REVIVE && (c.simulation.getUnit(buildQueue[j].getValue()) != null && (sub.equals(c.simulation.getUnit(buildQueue[j].getValue()).getTypeId()))))) {
                     rVal++;
                  }
               }
            }
         }
      }
      // Build jobs are held only for the controller's own player, so other players' counts never
      // include them.
      if (!completedOnly && player == c.playerIndex) {
         for (final AIBuildJob job : c.buildJobs) {
            if (sub.equals(job.getTypeId())) {
               // A job adds one only until AIConstruction reports it as laid down.
               if ((town == -1 || job.getTown() == town) && !AIConstruction.isLaidDown(c, job)) {
                  rVal++;
               }
            }
         }
      }
      return rVal;
   }

   /**
    * Both counts for a type are computed together on the first request in a tick and reused until
    * the tick changes or an order clears the cache. For example, two calls for the same type in
    * tick 100 run countUnits only on the first call. They always count the controller's player
    * across all towns.
    */
   public static int getUnitCount(final AIController c, final int pt, final boolean completedOnly) {
      if (c.countCacheTick != c.simulation.getGameTurnTick()) {
         c.countCacheTick = c.simulation.getGameTurnTick();
         c.countCache.clear();
      }
      final War3ID sub = new War3ID(pt);
      int[] cached = c.countCache.get(sub);
      if (cached == null) {
         // Slot 0 includes queued and in-progress work; slot 1 holds completed units only.
         cached = new int[] { countUnits(c, c.playerIndex, sub, false, -1), countUnits(c, c.playerIndex, sub, true, -1) };
         c.countCache.put(sub, cached);
      }
      return completedOnly ? cached[1] : cached[0];
   }

   /**
    * The cost getter receives the number of levels already unlocked, so with one level researched
    * it returns the cost for that index. An unknown upgrade costs 0.
    */
   public static int getUpgradeGoldCost(final AIController c, final int techID) {
      final War3ID sub = new War3ID(techID);
      final CUpgradeType upgradeType = c.simulation.getUpgradeData().getType(sub);
      if (upgradeType == null) {
         return 0;
      }
      return upgradeType.getGoldCost(c.player.getTechtreeUnlocked(sub));
   }

   /**
    * Research in progress counts toward the level, so an upgrade being researched already reads as
    * reached.
    */
   public static int getUpgradeLevel(final AIController c, final int techID) {
      final War3ID sub = new War3ID(techID);
      return c.player.getTechtreeUnlocked(sub) + c.player.getTechtreeInProgress(sub);
   }

   public static int getUpgradeWoodCost(final AIController c, final int techID) {
      final War3ID sub = new War3ID(techID);
      final CUpgradeType upgradeType = c.simulation.getUpgradeData().getType(sub);
      if (upgradeType == null) {
         return 0;
      }
      return upgradeType.getLumberCost(c.player.getTechtreeUnlocked(sub));
   }

   /**
    * Returns true with no order when enough merged units already exist, counting queued and
    * in-progress ones. Otherwise it takes the first idle army unit of each type that is not in the
    * attack group. Because of the else-if, equal first and second types still yield two distinct
    * units. The first unit is ordered to couple onto the second, and the reverse is tried if that
    * fails.
    */
   public static boolean mergeUnits(final AIController c, final int count, final int firstTypeID,
         final int secondTypeID, final int mergedTypeID) {
      if (getUnitCount(c, mergedTypeID, false) >= count) {
         return true;
      }
      final War3ID first = new War3ID(firstTypeID);
      final War3ID second = new War3ID(secondTypeID);
      CUnit u1 = null;
      CUnit u2 = null;
      for (final CUnit u : c.simulation.getUnits()) {
         if (c.isArmyUnit(u) && AIUnits.isIdle(u) && !c.attackCaptain.isMember(u)) {
            if (u1 == null && u.getTypeId().equals(first)) {
               u1 = u;
            } else if (u2 == null && u.getTypeId().equals(second)) {
               u2 = u;
            }
         }
      }
      if (u1 == null || u2 == null) {
         return false;
      }
      return (u2.order(c.simulation, OrderIdUtils.getOrderId("coupletarget"), u1)
         || u1.order(c.simulation, OrderIdUtils.getOrderId("coupletarget"), u2));
   }

   /**
    * Reviving a dead hero of this type takes priority over training a new one. Training happens
    * only when no such hero is waiting, newHeroes is set, a ready trainer exists and the
    * requirements hold.
    */
   private static boolean produceHero(final AIController c, final CUnitType type) {
      final List<CUnit> queuers = new ArrayList<>();
      CUnit dead = null;
      CUnit reviver = null;
      for (final CUnit u : c.simulation.getUnits()) {
         if (u.getPlayerIndex() != c.playerIndex) {
            continue;
         }
         if (u.isDead()) {
            final CAbilityHero ah = u.getHeroData();
            // If several dead heroes qualify, the last one found in the unit scan is chosen.
            if (ah != null && u.getTypeId().equals(type.getTypeId()) && ah.isAwaitingRevive() && !ah.isReviving()) {
               dead = u;
            }
         } else if (AIUnits.isReady(u)) {
            if (reviver == null && u.getFirstAbilityOfType(CAbilityReviveHero.class) != null
               && AIUnits.queueLength(u) < 1) {
               reviver = u;
            }
            final CAbilityQueue aq = u.getFirstAbilityOfType(CAbilityQueue.class);
            if (aq != null && aq.getUnitsTrained().contains(type.getTypeId())) {
               queuers.add(u);
            }
         }
      }
      if (dead != null) {
         if (reviver == null) {
            return false;
         }
         // The revive order id is the dead hero's handle id.
         if (reviver.order(c.simulation, dead.getHandleId(), null)) {
            c.countCache.clear();
         }
         // True is returned even when the revive order is rejected, so no second hero of the type
         // is trained while one awaits revival.
         return true;
      }
      return c.newHeroes && !queuers.isEmpty() && requirementsMet(c, type)
         && train(c, queuers, type.getTypeId().getValue(), 1) > 0;
   }

   /**
    * Heroes also need room under the hero cap and the requirements of the tier indexed by the
    * player's current hero count.
    */
   public static boolean requirementsMet(final AIController c, final CUnitType type) {
      final CPlayer p = c.player;
      if (!p.isTechtreeAllowedByMax(type.getTypeId())) {
         return false;
      }
      if (!AIUnits.requirementsUnlocked(p, type.getRequirements())) {
         return false;
      }
      if (type.isHero()) {
         if (!p.isHeroCountAllowedByMax(c.simulation)) {
            return false;
         }
         if (!AIUnits.requirementsUnlocked(p,
            type.getRequirementsTier(p.getHeroCount(c.simulation, true)))) {
            return false;
         }
      }
      return true;
   }

   /**
    * Returns false for an unknown type or a non-positive count. Heroes go to produceHero, which
    * ignores count and town. Structures our builders can make go to AIConstruction. Other types
    * are produced by in-place upgrade or by training, using our units in claim order inside the
    * town.
    */
   public static boolean setProduce(final AIController c, final int count, final int producedTypeID, final int town) {
      final War3ID sub = new War3ID(producedTypeID);
      final CUnitType ut = c.simulation.getUnitData().getUnitType(sub);
      if (ut == null) {
         return false;
      }
      if (count <= 0) {
         return false;
      }
      if (ut.isHero()) {
         return produceHero(c, ut);
      }
      if (AIConstruction.canBeBuiltByUs(c, ut)) {
         return AIConstruction.buildStructures(c, count, ut, town);
      }
      final List<CUnit> upgraders = new ArrayList<>();
      final List<CUnit> queuers = new ArrayList<>();
      boolean buildable = false;
      for (final CUnit u : AIUnits.inClaimOrder(c)) {
         if (!c.isOurs(u) || town != -1 && AITowns.townOf(c, u.getX(), u.getY()) != town) {
            continue;
         }
         final CAbilityUpgrade aup = u.getFirstAbilityOfType(CAbilityUpgrade.class);
         // Any unit able to upgrade into the type marks it buildable, even while busy. The request
         // then takes the upgrade path and fails when no ready upgrader accepts an order.
         if (aup != null && aup.getUpgradesTo().contains(sub)) {
            if (AIUnits.isReady(u)) {
               upgraders.add(u);
            }
            buildable = true;
         }
         final CAbilityQueue aq = u.getFirstAbilityOfType(CAbilityQueue.class);
         if (aq != null && aq.getUnitsTrained().contains(sub)) {
            if (AIUnits.isReady(u)) {
               queuers.add(u);
            }
         }
      }
      if (buildable) {
         if (!requirementsMet(c, ut)) {
            return false;
         }
         int upgradesOrdered = 0;
         for (final CUnit u : upgraders) {
            if (upgradesOrdered >= count) {
               break;
            }
            // Only an upgrader whose first build-queue slot is empty is ordered.
            if (u.getBuildQueue()[0] == null && u.order(c.simulation, producedTypeID, null)) {
               upgradesOrdered++;
            }
         }
         if (upgradesOrdered > 0) {
            c.countCache.clear();
            return true;
         }
         return false;
      }
      // When trainers exist but the tech-tree maximum is reached, control reaches the final return
      // true without ordering anything.
      if (queuers.isEmpty() || c.player.isTechtreeAllowedByMax(sub)) {
         if (queuers.isEmpty() || !requirementsMet(c, ut)) {
            return false;
         }
         // When the cost can't be paid, the result is true only if some trainer has an empty
         // queue.
         if (!canAfford(c, ut)) {
            for (final CUnit u : queuers) {
               if (AIUnits.queueLength(u) < 1) {
                  return true;
               }
            }
            return false;
         }
         return train(c, queuers, producedTypeID, count) > 0;
      }
      return true;
   }

   /**
    * Returns true at once while research of this upgrade is already running. Otherwise it looks up
    * the next level, which is null once all levels are unlocked. Among our ready units offering
    * the research, the one with the shortest queue is chosen. The order is issued only if that
    * queue is empty.
    */
   public static boolean setUpgrade(final AIController c, final int upgradeID) {
      final War3ID sub = new War3ID(upgradeID);
      final CUpgradeType upgradeType = c.simulation.getUpgradeData().getType(sub);
      if (upgradeType == null) {
         return false;
      }
      if (c.player.getTechtreeInProgress(sub) > 0) {
         return true;
      }
      final CUpgradeType.UpgradeLevel level = upgradeType.getLevel(c.player.getTechtreeUnlocked(sub));
      if (level == null || !AIUnits.requirementsUnlocked(c.player, level.getRequirements())) {
         return false;
      }
      CUnit bestQueuer = null;
      for (final CUnit u : c.simulation.getUnits()) {
         if (c.isOurs(u) && AIUnits.isReady(u)) {
            final CAbilityQueue aq = u.getFirstAbilityOfType(CAbilityQueue.class);
            if (aq != null && aq.getResearchesAvailable().contains(sub)) {
               if (bestQueuer == null || AIUnits.queueLength(u) < AIUnits.queueLength(bestQueuer)) {
                  bestQueuer = u;
               }
            }
         }
      }
      if (bestQueuer == null || AIUnits.queueLength(bestQueuer) >= 1) {
         return false;
      }
      return bestQueuer.order(c.simulation, upgradeID, null);
   }

   /**
    * Each pass picks the first producer whose queue length is below the starting bound of 1, so
    * only empty queues qualify. Training stops at the first rejected order or when no empty
    * producer remains. If each accepted order lengthens a queue, a count of 3 with two idle
    * producers yields 2.
    */
   private static int train(final AIController c, final List<CUnit> producers, final int produceTypeId,
         final int count) {
      int rVal = 0;
      for (int i = 0; i < count; i++) {
         int minLen = 1;
         CUnit minCand = null;
         for (final CUnit u : producers) {
            final int len = AIUnits.queueLength(u);
            if (len < minLen) {
               minCand = u;
               minLen = len;
            }
         }
         if (minCand != null) {
            if (minCand.order(c.simulation, produceTypeId, null)) {
               rVal++;
            } else {
               break;
            }
         } else {
            break;
         }
      }
      // Clearing the cache makes the next getUnitCount include the newly queued units.
      if (rVal > 0) {
         c.countCache.clear();
      }
      return rVal;
   }

   /**
    * Each of our visible units is offered the "unsummon" order on the target, and the scan stops
    * at the first one that accepts.
    */
   public static void unsummon(final AIController c, final CUnit kamikaze) {
      if (kamikaze == null || !c.isOurs(kamikaze)) {
         return;
      }
      final int oid = OrderIdUtils.getOrderId("unsummon");
      for (final CUnit u : c.simulation.getUnits()) {
         if (c.isOurs(u) && !u.isHidden() && u.order(c.simulation, oid, kamikaze)) {
            return;
         }
      }
   }

   /**
    * For each of our heroes with skill points, up to four rounds are run. levelingHero and
    * levelingHeroLevel are set so the script can read them while it runs. The level is the one at
    * which the oldest unspent point was gained, clamped to 1; a level-5 hero with 2 points gives
    * 4. A returned ability id of 0 means no choice.
    */
   public static void updateHeroSkills(final AIController c) {
      if (c.heroLevelsFunction == null) {
         return;
      }
      for (final CUnit hero : c.simulation.getUnits()) {
         if (!c.isOurs(hero)) {
            continue;
         }
         final CAbilityHero ah = hero.getHeroData();
         if (ah == null) {
            continue;
         }
         for (int tries = 0; tries < 4 && ah.getSkillPoints() > 0; tries++) {
            final int sp = ah.getSkillPoints();
            c.levelingHero = hero;
            c.levelingHeroLevel = Math.max(1, ah.getHeroLevel() - sp + 1);
            int skill;
            try {
               final JassThread t = c.globalScope.createThreadCapturingReturnValue(c.heroLevelsFunction,
                  TriggerExecutionScope.EMPTY);
               final JassValue rv = c.globalScope.runThreadUntilCompletionAndReadReturnValue(t, "SetHeroLevels",
                  IntegerJassValue.ZERO);
               skill = (rv == null) ? 0 : rv.visit(IntegerJassValueVisitor.getInstance()).intValue();
            } finally {
               c.levelingHero = null;
            }
            if (skill != 0) {
               ah.selectHeroSkill(c.simulation, hero, new War3ID(skill));
               c.trace().heroSkill(c.simulation.getGameTurnTick(), hero.getHandleId(), skill, ah.getSkillPoints() != sp);
            }
            // If the script's pick did not spend a point, the hero's abilities are tried in list
            // order until one spends it.
            if (ah.getSkillPoints() == sp) {
               outer:
                  for (final War3ID abil : hero.getUnitType().getHeroAbilityList()) {
                     ah.selectHeroSkill(c.simulation, hero, abil);
                     if (ah.getSkillPoints() != sp) {
                        c.trace().heroSkill(c.simulation.getGameTurnTick(), hero.getHandleId(), abil.getValue(), true);
                        break outer;
                     }
                  }
            }
            // If no ability spent a point this round, further rounds for this hero would make no
            // progress.
            if (ah.getSkillPoints() == sp) {
               break;
            }
         }
      }
   }
}
